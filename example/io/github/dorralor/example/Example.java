/*
 * The one short example: it does the hosts' part on the stand-ins in stubs/. As the mod loader, it
 * reads fabric.mod.json and starts the main entrypoint; as the game client, it sets up a player,
 * a world and a camera, registers particle types, and drives one class_702.
 */
package io.github.dorralor.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.dorralor.util.ChangeableValue;
import io.github.dorralor.util.CommandUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;

import net.fabricmc.api.ModInitializer;
import net.minecraft.*;

public class Example {
   /** The loader's part: creates each class that fabric.mod.json names as a main entrypoint and starts it. */
   public static void startMods() throws Exception {
      try (Reader reader = new InputStreamReader(Example.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
         JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
         for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
         }
      }
   }

   public static void main(String[] args) throws Exception {
      startMods();

      class_310 client = class_310.method_1551();
      class_746 player = new class_746();
      client.field_1724 = player;
      client.field_1687 = new class_638();
      client.field_1690.method_41808().value = 70;
      class_11939 factories = new class_11939();
      class_2394 flame = type(factories, "flame", class_3999.field_62622);
      class_2394 smoke = type(factories, "smoke", class_3999.field_62623);
      class_2394 rain = type(factories, "rain", class_3999.field_62624);
      SodiumExtraClientMod.options().particleSettings.otherMap.put(class_2960.method_60655("minecraft", "rain"), false);

      class_702 manager = new class_702(client.field_1687, factories);
      for (int i = 0; i < 3; i++) {
         System.out.println("flame added: " + (manager.method_3056(flame, 0, 0, 2 + i, 0, 0.01, 0) != null));
      }
      System.out.println("smoke added: " + (manager.method_3056(smoke, 1, 0, 3, 0, 0.02, 0) != null));
      System.out.println("rain added (turned off in Sodium Extra): " + (manager.method_3056(rain, 0, 5, 0, 0, -1, 0) != null));
      manager.method_3061(player, smoke);

      System.out.println("particles before the ticks: " + manager.method_3052());
      for (int i = 0; i < 3; i++) {
         manager.method_3057();
      }
      System.out.println("particles after 3 ticks: " + manager.method_3052());

      class_11943 states = new class_11943();
      manager.method_74283(states, new class_4604(), client.field_1773.method_19418(), 1F);
      System.out.println("render states drawn: " + states.states);

      CommandUtil.sendClientCommand(player, "particle flame");
      System.out.println("command sent: " + player.field_3944.commands.get(0));

      ChangeableValue<Integer> limit = new ChangeableValue<>(100);
      limit.addLisener((now, before) -> System.out.println("value changed from " + before + " to " + now));
      limit.set(200);
   }

   /** Registers a particle type under minecraft:name with a factory that builds particles of the sheet. */
   private static class_2394 type(class_11939 factories, String name, class_3999 sheet) {
      class_2396<?> type = class_7923.field_41180.register(class_2960.method_60655("minecraft", name), new class_2396<>());
      factories.method_74292().put(class_7923.field_41180.method_10206(type), (options, world, x, y, z, vx, vy, vz, random) -> {
         class_703 particle = new class_703(x, y, z, vx, vy, vz);
         particle.sheet = sheet;
         return particle;
      });
      return () -> type;
   }
}
