// Stand-in for Sodium Extra's client mod: only its particle settings.
package me.flashyreese.mods.sodiumextra.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

public final class SodiumExtraClientMod {
   private static final Options OPTIONS = new Options();

   public static Options options() {
      return OPTIONS;
   }

   public static final class Options {
      public final ParticleSettings particleSettings = new ParticleSettings();
   }

   public static final class ParticleSettings {
      /** The master particle switch. */
      public boolean particles = true;
      /** Per particle type id: whether it is enabled. */
      public final Map<class_2960, Boolean> otherMap = new HashMap<>();
   }
}
