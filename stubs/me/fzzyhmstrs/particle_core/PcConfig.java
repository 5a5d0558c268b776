// Stand-in for particle_core's config: plain settings a caller can change.
package me.fzzyhmstrs.particle_core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2396;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PcConfig {
   public static final PcConfig INSTANCE = new PcConfig();
   private final Logger logger = LoggerFactory.getLogger("particle_core");
   private final Impl impl = new Impl();

   public Logger getLogger() {
      return logger;
   }

   public Impl getImpl() {
      return impl;
   }

   public static final class Impl {
      private final Setting<Boolean> disableParticles = new Setting<>(false);
      private final Setting<Boolean> asynchronousTicking = new Setting<>(false);
      private final Setting<Integer> maxParticlesPerSheet = new Setting<>(16384);
      /** Types whose particles are flagged for frustum blacklisting. */
      public final Set<class_2396<?>> blacklisted = new HashSet<>();
      /** Per-type chance, from 0 to 1, that a particle is spawned; a type not listed always is. */
      public final Map<class_2396<?>, Float> spawnChances = new HashMap<>();
      public int viewDistanceSetups;
      private final Random random = new Random();

      public boolean shouldBlacklistParticle(class_2396<?> type) {
         return blacklisted.contains(type);
      }

      public boolean shouldSpawnParticle(class_2396<?> type) {
         return random.nextFloat() < spawnChances.getOrDefault(type, 1F);
      }

      public Setting<Boolean> getDisableParticles() {
         return disableParticles;
      }

      public Setting<Boolean> getAsynchronousTicking() {
         return asynchronousTicking;
      }

      public Setting<Integer> getMaxParticlesPerSheet() {
         return maxParticlesPerSheet;
      }

      public void setupParticleViewDistance() {
         viewDistanceSetups++;
      }
   }

   public static final class Setting<T> {
      private volatile T value;

      Setting(T value) {
         this.value = value;
      }

      public T get() {
         return value;
      }

      /**
       * This stub stores any value unchecked, unlike the real setting, which validates a value
       * before storing it.
       */
      public void validateAndSet(T value) {
         this.value = value;
      }
   }
}
