package io.github.dorralor.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class CommandUtil {
    public static void sendClientCommand(class_746 player, String command) {
        // Sent as a command through the player's connection, so callers pass it without the slash.
        player.field_3944.method_45731(command);
    }
}
