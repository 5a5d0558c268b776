/*
 * Keeps the client's particles: each one is built from its options by a factory looked up in
 * field_62618, passes several config-driven filters, waits in field_3836, and is moved into a
 * per-sheet collection in field_3830 at the end of the next method_3057. Each tick replaces the
 * light cache, ticks every sheet collection, either on this thread or split across worker threads,
 * advances the field_3837 entries, drains the pending queue, and then trims the particle count to
 * SPConfig's limit using distance and view-cone scores. field_29072 counts particles per
 * class_5878 group, so method_34021 can refuse new ones once a group reaches its comp_4820 cap,
 * and removals done here lower that count again. method_74283 passes each sheet listed in
 * field_17820 to the render state, and method_3045 and method_48015 drop all state when the world
 * changes.
 */
package net.minecraft;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperationRuntime;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleRendererAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleRendererRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import sp.SPConfig;
import sp.mixin.SPAccessor;

@Environment(EnvType.CLIENT)
@Debug(export = true)
public class class_702 implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider {
   /**
    * Sheets drawn by method_74283, in this order. Class init replaces this immutable List.of with
    * an ArrayList, so the list returned by the static accessor can be changed.
    */
   @Final
   private static List<class_3999> field_17820 = List.of(class_3999.field_62622, class_3999.field_62623, class_3999.field_62624);
   /**
    * Passed to every factory call and to each new class_733. It is null after method_3045(null).
    */
   protected class_638 field_3834;
   /**
    * Sheet collections are created lazily by method_74281 when the first particle of a sheet is
    * drained. The constructor wraps the map in SynchronizedIdentityHashMap, so sheets are matched
    * by identity, and the async tick path also locks on this map instance.
    */
   @Final
   private final Map<class_3999, class_11938<?>> field_3830;
   /**
    * Entries are advanced once per method_3057 and removed once method_3086 returns false.
    */
   private final Queue<class_733> field_3837;
   /**
    * Particles accepted by method_3058 but not yet in any sheet collection. They move into
    * field_3830 only at the end of a tick, after that tick's particle update.
    */
   private final Queue<class_703> field_3836;
   /**
    * Per-group particle counts. A missing key reads as 0 through getInt, which is why
    * decrementGroupCount removes keys instead of storing zero.
    */
   private final Object2IntOpenHashMap<class_5878> field_29072;
   @Final
   public final class_11939 field_62618;
   /**
    * Random source handed to every factory call, in both the filtered and unfiltered create paths.
    */
   @Final
   private final class_5819 field_3832;
   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerCachedLightMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private volatile ConcurrentHashMap cachedLightMap;
   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerFrustumMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static class_4604 cachedFrustum;
   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerTypeMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private final class_6862<class_2396<?>> tag;
   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private class_703[] spHeapParticles;
   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private double[] spHeapScores;
   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private Set spKeep;
   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static final Object lock;
   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static final Set unsafeParticles;

   public class_702(class_638 world, class_11939 particleTypeRegistry) {
      // Starts with room for 64 entries. clearCache later resizes it to match the previous tick's
      // size.
      this.cachedLightMap = new ConcurrentHashMap(64, 0.75F);
      this.tag = class_6862.method_40092(class_7924.field_41210, class_2960.method_60655("particle_core", "excluded_particles"));
      // The plain IdentityHashMap is created through the bridge and then wrapped in
      // SynchronizedIdentityHashMap.
      this.field_3830 = this.wrapOperation$cob000$particle_core$setupSynchronizedParticleMap(class_702::mixinextras$bridge$newIdentityHashMap$47);
      this.field_3837 = Queues.newArrayDeque();
      this.field_3836 = Queues.newArrayDeque();
      this.field_29072 = new Object2IntOpenHashMap();
      this.field_3832 = class_5819.method_43047();
      this.field_3834 = world;
      this.field_62618 = particleTypeRegistry;
   }

   public void method_3061(class_1297 entity, class_2394 particleOptions) {
      // The entry is advanced starting from the next method_3057. It is not ticked here.
      this.field_3837.add(new class_733(this.field_3834, entity, particleOptions));
   }

   public void method_3051(class_1297 entity, class_2394 parameters, int maxAge) {
      this.field_3837.add(new class_733(this.field_3834, entity, parameters, maxAge));
   }

   /**
    * Returns null when the options handler refuses the type or when method_3055 yields nothing.
    * Otherwise it returns the queued particle, which becomes visible to sheet collections only
    * after the next tick drains field_3836.
    */
   @Nullable
   public class_703 method_3056(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
      // The options check runs before anything is built. Setting a return value cancels the call,
      // and the returned value is then the handler's null.
      CallbackInfoReturnable callbackInfo = new CallbackInfoReturnable("method_3056", true);
      this.handler$dej000$sodium_extra$addParticle(parameters, x, y, z, velocityX, velocityY, velocityZ, callbackInfo);
      if (callbackInfo.isCancelled()) {
         return (class_703)callbackInfo.getReturnValue();
      } else {
         class_703 particle = this.method_3055(parameters, x, y, z, velocityX, velocityY, velocityZ);
         if (particle != null) {
            // A null callback is passed because this handler only reads the options and the
            // particle. It flags the particle for frustum blacklisting before it is queued.
            this.handler$cod000$particle_core$setupBlacklistForParticle(parameters, x, y, z, velocityX, velocityY, velocityZ, null, particle);
            this.method_3058(particle);
            return particle;
         } else {
            return null;
         }
      }
   }

   private <T extends class_2394> @Nullable class_703 method_3055(T parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
      // The factory is found by the raw registry id of the options' particle type. An unregistered
      // id gives a null factory.
      class_707<T> particleFactory = (class_707)this.field_62618.method_74292().get(class_7923.field_41180.method_10206(parameters.method_10295()));
      if (particleFactory == null) {
         CallbackInfoReturnable callbackInfo = new CallbackInfoReturnable("method_3055", true, null);
         // The exclusion filter still runs when no factory exists. Both outcomes on this branch
         // return null.
         this.handler$cof000$particle_core$excludeAndChanceParticles(parameters, x, y, z, velocityX, velocityY, velocityZ, callbackInfo);
         if (callbackInfo.isCancelled()) {
            return (class_703)callbackInfo.getReturnValue();
         } else {
            return null;
         }
      } else {
         class_703 particle = particleFactory.method_3090(parameters, this.field_3834, x, y, z, velocityX, velocityY, velocityZ, this.field_3832);
         CallbackInfoReturnable callbackInfo = new CallbackInfoReturnable("method_3055", true, particle);
         // The filter runs after the factory has already built the particle, so a refused type is
         // still constructed and then discarded by returning the handler's null.
         this.handler$cof000$particle_core$excludeAndChanceParticles(parameters, x, y, z, velocityX, velocityY, velocityZ, callbackInfo);
         if (callbackInfo.isCancelled()) {
            return (class_703)callbackInfo.getReturnValue();
         } else {
            return particle;
         }
      }
   }

   /**
    * Particles in a group are queued only while that group is under its cap, and the count rises
    * by 1 only when the particle is accepted. Example: with cap 3 and count 3, method_34021 is
    * false and the particle is dropped without any signal. Particles without a group are always
    * queued.
    */
   public void method_3058(class_703 particle) {
      Optional<class_5878> optional = particle.method_34019();
      if (optional.isPresent()) {
         if (this.method_34021(optional.get())) {
            // The add goes through synchronizeParticleAdds, which holds the static lock so
            // concurrent callers do not corrupt the deque.
            this.wrapOperation$cob000$particle_core$synchronizeParticleAdds(this.field_3836, particle, class_702::mixinextras$bridge$add$48);
            this.method_34022(optional.get(), 1);
         }
      } else {
         this.wrapOperation$cob000$particle_core$synchronizeParticleAdds(this.field_3836, particle, class_702::mixinextras$bridge$add$49);
      }

   }

   public void method_3057() {
      // The light cache is replaced first, so every light lookup in this tick starts from an empty
      // map.
      this.handler$coc000$particle_core$clearCache(null);
      BiConsumer<class_3999, class_11938<?>> tickSheet = (type, collection) -> {
         class_10209.method_64146().method_15396(type.comp_3340());
         collection.method_74287();
         class_10209.method_64146().method_15407();
      };
      // Ticks every sheet collection, either through a plain forEach with tickSheet or through the
      // async path when PcConfig enables it.
      this.wrapOperation$cob000$particle_core$asyncParticleTicking(this.field_3830, tickSheet, class_702::mixinextras$bridge$forEach$50);
      if (!this.field_3837.isEmpty()) {
         List<class_733> list = Lists.newArrayList();
         // Entries that are finished are collected during iteration and removed together after the
         // loop ends.
         Iterator<class_733> iterator = this.field_3837.iterator();

         while(iterator.hasNext()) {
            class_733 emitter = iterator.next();
            emitter.method_3070();
            if (!emitter.method_3086()) {
               list.add(emitter);
            }
         }

         this.field_3837.removeAll(list);
      }

      // Draining happens after the sheet update, so particles added during this tick are first
      // updated on the next one.
      if (!this.field_3836.isEmpty()) {
         class_703 particle;
         // computeIfAbsent creates the sheet's collection through method_74281 the first time a
         // particle of that sheet appears.
         while((particle = this.field_3836.poll()) != null) {
            ((class_11938)this.field_3830.computeIfAbsent(particle.method_74274(), this::method_74281)).method_74285(particle);
         }
      }

      // The limit check runs last, so it counts the particles just drained from the queue.
      this.handler$dae000$smart_particles$smartparticles$enforceParticleLimit(null);
   }

   /**
    * Three built-in sheets get their own collection classes. Any other sheet is first offered to
    * the registry handler and otherwise falls back to class_11940. method_74283 draws only the
    * sheets listed in field_17820.
    */
   private class_11938<?> method_74281(class_3999 sheet) {
      if (sheet == class_3999.field_62623) {
         return new class_11934(this);
      } else if (sheet == class_3999.field_62624) {
         return new class_11931(this);
      } else if (sheet == class_3999.field_17832) {
         return new class_11937(this);
      } else {
         CallbackInfoReturnable callbackInfo = new CallbackInfoReturnable("method_74281", true);
         // If the registry supplies a factory, the handler sets the return value, which cancels
         // the default class_11940.
         this.handler$beo000$fabric_particles_v1$createParticleRenderer(sheet, callbackInfo);
         if (callbackInfo.isCancelled()) {
            return (class_11938)callbackInfo.getReturnValue();
         } else {
            return new class_11940(this, sheet);
         }
      }
   }

   protected void method_34022(class_5878 group, int amount) {
      // addTo adds the amount to the current count, starting from 0 for a missing group. Passing
      // -1 lowers the count, as finalizeParticles does.
      this.field_29072.addTo(group, amount);
   }

   public void method_74283(class_11943 states, class_4604 frustum, class_4184 camera, float tickDelta) {
      // The view-distance setup runs before any collection produces render state for this frame.
      this.handler$coe000$particle_core$setupViewDistance(states, frustum, camera, tickDelta, null);
      CallbackInfo callbackInfo = new CallbackInfo("method_74283", true);
      // With no sheet collections at all, the handler cancels and nothing is drawn.
      this.handler$zzb000$badoptimizations$onRender(callbackInfo);
      if (callbackInfo.isCancelled()) {
         return;
      }

      Iterator<class_3999> iterator = field_17820.iterator();

      while(iterator.hasNext()) {
         class_3999 sheet = iterator.next();
         class_11938<?> collection = this.field_3830.get(sheet);
         // Sheets with no collection, and collections for which method_74284 is true, add nothing
         // to the render state.
         if (collection != null && !collection.method_74284()) {
            states.method_74318(collection.method_74276(frustum, camera, tickDelta));
         }
      }

   }

   public void method_3045(@Nullable class_638 world) {
      // The world is set before clearing, so later factory calls use the new world. It may be
      // null.
      this.field_3834 = world;
      this.method_48015();
      this.field_3837.clear();
   }

   public String method_3052() {
      // Sums method_74289 over all sheet collections and returns the total as a string. Particles
      // still waiting in field_3836 are not counted.
      return String.valueOf(this.field_3830.values().stream().mapToInt(class_11938::method_74289).sum());
   }

   private boolean method_34021(class_5878 group) {
      // Strictly below the cap. Example: count 2 with cap 3 allows one more particle, and count 3
      // refuses.
      return this.field_29072.getInt(group) < group.comp_4820();
   }

   /**
    * Drops every collection, pending particle, field_3837 entry and group count. cachedLightMap
    * and the static frustum are left as they are.
    */
   public void method_48015() {
      this.field_3830.clear();
      this.field_3836.clear();
      this.field_3837.clear();
      this.field_29072.clear();
   }

   static {
      // The sheet list is copied into an ArrayList before anything else in class init.
      handler$beo000$fabric_particles_v1$classInit(null);
      // The lock is used only as the monitor in synchronizeParticleAdds.
      lock = new Object();
      unsafeParticles = ConcurrentHashMap.newKeySet();
   }

   @MixinMerged(
      mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static void handler$beo000$fabric_particles_v1$classInit(CallbackInfo ci) {
      // Copies the immutable list into an ArrayList. The static accessor returns this same mutable
      // instance.
      field_17820 = new ArrayList(field_17820);
   }

   @MixinMerged(
      mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$beo000$fabric_particles_v1$createParticleRenderer(class_3999 textureSheet, CallbackInfoReturnable cir) {
      // Looks up a collection factory registered for this sheet. If there is none, cir is left
      // untouched and the caller builds class_11940.
      Function<class_702, class_11938<?>> factory = ParticleRendererRegistryImpl.INSTANCE.getFactory(textureSheet);
      if (factory != null) {
         cir.setReturnValue(factory.apply(this));
      }

   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerCachedLightMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public ConcurrentHashMap particle_core_getCache() {
      return this.cachedLightMap;
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerCachedLightMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$coc000$particle_core$clearCache(CallbackInfo ci) {
      // The new map is sized to the previous tick's entry count. Threads still holding the old map
      // keep using it undisturbed.
      int size = this.cachedLightMap.size();
      this.cachedLightMap = new ConcurrentHashMap(size, 0.75F);
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerCreatorMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public class_703 particle_core_createSafe(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
      // Builds a particle with the same factory lookup as method_3055 but without any filter,
      // blacklist flag, group check or queueing. The caller must add the particle itself, and gets
      // null when no factory is registered.
      class_707 particleFactory = (class_707)this.field_62618.method_74292().get(class_7923.field_41180.method_10206(parameters.method_10295()));
      return particleFactory == null ? null : particleFactory.method_3090(parameters, this.field_3834, x, y, z, velocityX, velocityY, velocityZ, this.field_3832);
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerFrustumMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public void particle_core_setFrustum(class_4604 frustum) {
      // Writes a static field, so the value is shared by every instance.
      cachedFrustum = frustum;
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerFrustumMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public class_4604 particle_core_getFrustum() {
      return cachedFrustum;
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerFrustumMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$cod000$particle_core$setupBlacklistForParticle(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir, class_703 particle) {
      // Only the flag is set here. Whatever the flag changes happens inside the particle.
      if (PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.method_10295())) {
         ((FrustumBlacklisted)particle).particle_core_setBlacklisted();
      }

   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerTypeMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$cof000$particle_core$excludeAndChanceParticles(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir) {
      // Three independent checks: the global disable switch, the excluded_particles tag, and the
      // per-type spawn decision. Any one of them sets the result to null, and later checks still
      // run after an earlier one has refused.
      if (PcConfig.INSTANCE.getImpl().getDisableParticles().get()) {
         cir.setReturnValue(null);
      }

      if (class_7923.field_41180.method_47983(parameters.method_10295()).method_40220(this.tag)) {
         cir.setReturnValue(null);
      }

      if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.method_10295())) {
         cir.setReturnValue(null);
      }

   }

   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$dae000$smart_particles$smartparticles$enforceParticleLimit(CallbackInfo ci) {
      // Without a local player nothing is trimmed.
      class_310 mc = class_310.method_1551();
      class_746 player = mc.field_1724;
      if (player != null) {
         // A negative configured limit is clamped to 0, which then removes every particle.
         int limit = Math.max(0, SPConfig.instance.particleLimit);
         boolean smartCulling = SPConfig.instance.smartCameraCulling;
         class_638 world = mc.field_1687;
         // Squared radius around the player within which particles are never culled: 512, about
         // 22.6 blocks, when either world check is true, and 25, which is 5 blocks, otherwise.
         double protectionThresholdSq = world != null && (world.method_8419() || world.method_8546()) ? 512.0 : 25.0;
         // With smart culling off, nothing happens while the total is within the limit. With smart
         // culling on, the out-of-view pass runs every tick, even below the limit.
         if (!smartCulling) {
            int total = 0;
            for (class_11938 collection : this.field_3830.values()) {
               total += collection.method_74289();
            }

            if (total <= limit) {
               return;
            }
         }

         class_4184 camera = mc.field_1773.method_19418();
         class_243 camPos = camera.method_71156();
         class_243 camDir = class_243.method_1030(camera.method_19329(), camera.method_19330());
         double fov = mc.field_1690.method_41808().method_41753();
         // Cosine of half the field of view plus a 30-degree margin. Example: fov 70 gives
         // cos(65°) ≈ 0.423, so anything within 65° of the look direction counts as in view.
         double frustumThreshold = Math.cos(Math.toRadians(fov / 2.0 + 30.0));
         // Added to out-of-view scores when smart culling is off, so every in-view particle scores
         // lower than any out-of-view particle within 100,000 blocks.
         double frustumPenalty = 1.0E10;
         double px = player.method_23317();
         double py = player.method_23318();
         double pz = player.method_23321();
         // A limit of 0 removes every particle, ending each one with method_3085 and lowering its
         // group count.
         if (limit == 0) {
            for (class_11938 collection : this.field_3830.values()) {
               Queue<class_703> q = collection.method_74290();
               Iterator<class_703> it = q.iterator();

               while(it.hasNext()) {
                  class_703 p = it.next();
                  it.remove();
                  if (p != null) {
                     p.method_3085();
                     this.decrementGroupCount(p);
                  }
               }
            }
         } else {
            // Reallocated only when the limit grows. A smaller limit reuses the larger arrays and
            // clears the keep set.
            if (this.spHeapParticles == null || this.spHeapParticles.length < limit) {
               this.spHeapParticles = new class_703[limit];
               this.spHeapScores = new double[limit];
               this.spKeep = Collections.newSetFromMap(new IdentityHashMap(limit));
            } else {
               this.spKeep.clear();
            }

            // Max-heap on score: its root is the worst particle kept so far.
            class_703[] heapParticles = this.spHeapParticles;
            double[] heapScores = this.spHeapScores;
            int heapSize = 0;
            boolean dirty = false;
            if (limit > 0) {
               for (class_11938 collection : this.field_3830.values()) {
                  Queue<class_703> q = collection.method_74290();
                  Iterator<class_703> it = q.iterator();

                  while(it.hasNext()) {
                     class_703 p = it.next();
                     if (p == null) {
                        it.remove();
                     } else {
                        SPAccessor acc = (SPAccessor)p;
                        double dx = acc.smartparticles$getX() - px;
                        double dy = acc.smartparticles$getY() - py;
                        double dz = acc.smartparticles$getZ() - pz;
                        // Distance is measured from the player, while the view test below is
                        // measured from the camera.
                        double distSq = dx * dx + dy * dy + dz * dz;
                        boolean protectedParticle = distSq <= protectionThresholdSq;
                        boolean inFrustum = false;
                        if (!protectedParticle) {
                           double ex = acc.smartparticles$getX() - camPos.field_1352;
                           double ey = acc.smartparticles$getY() - camPos.field_1351;
                           double ez = acc.smartparticles$getZ() - camPos.field_1350;
                           // A positive dot product means the particle is in front of the camera.
                           // Comparing dot² with threshold²·|e|² tests cos(angle) > threshold
                           // without a square root. Example: e = (0,0,10) straight ahead gives 100
                           // > 0.179·100, so it is in view.
                           double dot = ex * camDir.field_1352 + ey * camDir.field_1351 + ez * camDir.field_1350;
                           if (dot > 0.0) {
                              double eDistSq = ex * ex + ey * ey + ez * ez;
                              if (dot * dot > frustumThreshold * frustumThreshold * eDistSq) {
                                 inFrustum = true;
                              }
                           }
                        }

                        // Smart culling removes every particle that is out of view and
                        // unprotected, whether or not the limit has been reached.
                        if (smartCulling && !inFrustum && !protectedParticle) {
                           it.remove();
                           p.method_3085();
                           this.decrementGroupCount(p);
                        } else {
                           double score = distSq;
                           if (!smartCulling && !inFrustum && !protectedParticle) {
                              score += frustumPenalty;
                           }

                           // Until the heap holds limit entries, every particle is kept.
                           if (heapSize < limit) {
                              heapParticles[heapSize] = p;
                              heapScores[heapSize] = score;
                              heapSiftUp(heapParticles, heapScores, heapSize);
                              ++heapSize;
                           } else if (score < heapScores[0]) {
                              heapParticles[0] = p;
                              heapScores[0] = score;
                              heapSiftDown(heapParticles, heapScores, heapSize, 0);
                              dirty = true;
                           } else {
                              // Scores no better than the current worst are removed right away.
                              it.remove();
                              p.method_3085();
                              this.decrementGroupCount(p);
                           }
                        }
                     }
                  }
               }
            }

            // If no root was replaced, every particle still queued is in the heap, so the second
            // pass is skipped.
            if (!dirty) {
               return;
            }

            // Particles pushed out of the heap are still queued; remove everything not kept.
            Set<class_703> keep = this.spKeep;

            // Builds the identity set of the at most limit particles held by the heap.
            for(int i = 0; i < heapSize; ++i) {
               keep.add(heapParticles[i]);
            }

            for (class_11938 collection : this.field_3830.values()) {
               Queue<class_703> q = collection.method_74290();
               Iterator<class_703> it = q.iterator();

               while(it.hasNext()) {
                  class_703 p = it.next();
                  if (p == null) {
                     it.remove();
                  } else if (!keep.contains(p)) {
                     it.remove();
                     p.method_3085();
                     this.decrementGroupCount(p);
                  }
               }
            }
         }
      }
   }

   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void decrementGroupCount(class_703 p) {
      // When the count would drop to 0, the key is removed instead. Particles without a group
      // change nothing.
      p.method_34019().ifPresent((group) -> {
         int count = this.field_29072.getInt(group);
         if (count <= 1) {
            this.field_29072.removeInt(group);
         } else {
            this.field_29072.put(group, count - 1);
         }

      });
   }

   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static void heapSiftUp(class_703[] ps, double[] ds, int idx) {
      // Moves the entry at idx up while its parent scores lower. Example: idx 4 has parent
      // (4-1)>>>1 = 1.
      while(idx > 0) {
         int parent = idx - 1 >>> 1;
         if (ds[parent] >= ds[idx]) {
            break;
         }

         swap(ps, ds, parent, idx);
         idx = parent;
      }

   }

   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static void heapSiftDown(class_703[] ps, double[] ds, int size, int idx) {
      // Moves the entry at idx down toward its larger-scored child, preferring the left child on
      // ties, and stops when no child scores higher or there is no child.
      while(true) {
         int left = (idx << 1) + 1;
         if (left < size) {
            int right = left + 1;
            int largest = left;
            if (right < size && ds[right] > ds[left]) {
               largest = right;
            }

            if (ds[idx] < ds[largest]) {
               swap(ps, ds, idx, largest);
               idx = largest;
               continue;
            }
         }

         return;
      }
   }

   @MixinMerged(
      mixin = "sp.mixin.ParticleManagerMixin",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private static void swap(class_703[] ps, double[] ds, int a, int b) {
      // Swaps in both arrays so each particle stays paired with its score.
      class_703 tp = ps[a];
      ps[a] = ps[b];
      ps[b] = tp;
      double td = ds[a];
      ds[a] = ds[b];
      ds[b] = td;
   }

   @MixinMerged(
      mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public void handler$dej000$sodium_extra$addParticle(class_2394 particleOptions, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir) {
      // With the master particle switch off, every particle is refused. Otherwise the per-type map
      // decides, and a type not yet in it is inserted as enabled.
      if (SodiumExtraClientMod.options().particleSettings.particles) {
         class_2960 particleTypeId = class_7923.field_41180.method_10221(particleOptions.method_10295());
         boolean enabled = SodiumExtraClientMod.options().particleSettings.otherMap.computeIfAbsent(particleTypeId, (key) -> {
            return true;
         });
         if (!enabled) {
            cir.setReturnValue(null);
         }
      } else {
         cir.setReturnValue(null);
      }

   }

   @MixinMerged(
      mixin = "fabric.me.thosea.badoptimizations.mixin.MixinParticleManager",
      priority = 1200,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$zzb000$badoptimizations$onRender(CallbackInfo ci) {
      if (this.field_3830.isEmpty()) {
         ci.cancel();
      }

   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private IdentityHashMap wrapOperation$cob000$particle_core$setupSynchronizedParticleMap(Operation original) {
      // The wrapper guards each call on the map, while the async path also holds the map's own
      // monitor for the whole tick.
      return new SynchronizedIdentityHashMap((IdentityHashMap)original.call(new Object[0]));
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private boolean wrapOperation$cob000$particle_core$synchronizeParticleAdds(Queue instance, Object e, Operation original) {
      // The lock is static, so adds from every instance are serialised. The result of Queue.add is
      // passed back unchanged.
      synchronized(lock) {
         return (Boolean)original.call(new Object[]{instance, e});
      }
   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void wrapOperation$cob000$particle_core$asyncParticleTicking(Map instance, BiConsumer v, Operation original) {
      // With the async setting off, the plain forEach with the profiler-wrapped tickSheet runs.
      if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
         original.call(new Object[]{instance, v});
      } else {
         try {
            Set<Map.Entry<class_3999, class_11938<?>>> entries = this.field_3830.entrySet();
            synchronized(this.field_3830) {
               List<CompletableFuture<TickResult.Results>> futures = new ArrayList(entries.size());
               // Sheets larger than 35% of the per-sheet maximum are ticked off-thread. Example: a
               // maximum of 10,000 gives a threshold of 3,500, so a sheet with 3,600 particles
               // goes to a future.
               float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35F;

               // Large sheets are ticked off-thread, the rest on this thread.
               for (Map.Entry<class_3999, class_11938<?>> entry : entries) {
                  class_10209.method_64146().method_15396(entry.getKey().toString());
                  // Only collections for which method_74284 is false and whose size is above the
                  // threshold get a future.
                  if (!entry.getValue().method_74284() && threshold < entry.getValue().method_74289()) {
                     futures.add(CompletableFuture.supplyAsync(() -> {
                        return this.asyncTickParticles(entry.getValue());
                     }));
                  }
               }

               // The opposite condition: these collections are ticked on the calling thread while
               // the futures run.
               for (Map.Entry<class_3999, class_11938<?>> entry : entries) {
                  if (entry.getValue().method_74284() || threshold >= entry.getValue().method_74289()) {
                     this.syncTickParticles(entry.getValue());
                     class_10209.method_64146().method_15407();
                  }
               }

               // Waits for every future before any results are finalised, so all removals happen
               // on this thread.
               CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

               // Results are finalised one by one on this thread, in the order the futures were
               // created.
               for (CompletableFuture<TickResult.Results> future : futures) {
                  this.finalizeParticles(future.join());
                  class_10209.method_64146().method_15407();
               }
            }
         } catch (Exception e) {
            // Any exception, including a rethrown class_148 coming out of join, turns the async
            // setting off, so later ticks use the plain path.
            PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
            PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
         }

      }
   }

   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void syncTickParticles(class_11938 particles) {
      // Same update as the plain path, without profiler sections.
      particles.method_74287();
   }

   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private TickResult.Results asyncTickParticles(class_11938 particleCollection) {
      // Ticks each particle on a parallel stream. Nothing is removed here; removal and group
      // counts are handled in finalizeParticles.
      Consumer<class_703> tick = ((ParticleRendererAccessor)particleCollection)::callTickParticle;
      List<TickResult> results = particleCollection.method_74290().parallelStream().map((p) -> {
         return this.tickParticleSafe(tick, (class_703)p);
      }).toList();
      return new TickResult.Results(results, particleCollection);
   }

   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private TickResult tickParticleSafe(Consumer tick, class_703 particle) {
      try {
         // Classes already known to fail are not ticked off-thread. They are reported as failures
         // and ticked in finalizeParticles.
         if (unsafeParticles.contains(particle.getClass())) {
            return new TickResult(true, particle);
         }

         tick.accept(particle);
      } catch (class_148 e) {
         // A class_148 is treated as a thread problem only when its cause carries one of the two
         // thread-check messages or fails checkStackTrace. The particle's class is then recorded,
         // and every later instance of it is skipped off-thread.
         if (e.getCause() != null) {
            String msg = e.getCause().getMessage();
            if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
               unsafeParticles.add(particle.getClass());
               return new TickResult(true, particle);
            }

            if (this.checkStackTrace(e.getCause())) {
               unsafeParticles.add(particle.getClass());
               return new TickResult(true, particle);
            }
         }

         // Other errors are rethrown. They reach the catch in asyncParticleTicking through join.
         throw e;
      }

      return new TickResult(false, particle);
   }

   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private boolean checkStackTrace(Throwable e) {
      // Only the top frame's class name is inspected. An empty stack trace counts as not
      // thread-related.
      StackTraceElement[] stacks = e.getStackTrace();
      if (stacks.length == 0) {
         return false;
      } else {
         String clazz = stacks[0].getClassName();
         return clazz.contains("ThreadingDetector") || clazz.contains("CheckedThreadLocalRandom");
      }
   }

   @Unique
   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerAsyncMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void finalizeParticles(TickResult.Results result) {
      // Failed particles are ticked again here, on the finalizing thread, and counted.
      int failures = 0;
      Iterator<TickResult> resultIterator = result.results().iterator();

      // Particles that failed off-thread are ticked again here.
      while(resultIterator.hasNext()) {
         TickResult tr = resultIterator.next();
         if (tr.failure()) {
            ++failures;
            ((ParticleRendererAccessor)result.originalCollection()).callTickParticle(tr.particle());
         }
      }

      // Integer arithmetic against the collection's current size. Example: 90 particles gives
      // 90*2/3 = 60, so 61 or more failures turn async ticking off.
      if (failures > result.originalCollection().method_74290().size() * 2 / 3) {
         PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
         PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
      }

      // Removes every particle whose method_3086 is false and lowers its group count by 1.
      Iterator<? extends class_703> iterator = result.originalCollection().method_74290().iterator();

      while(iterator.hasNext()) {
         class_703 particle = iterator.next();
         if (!particle.method_3086()) {
            particle.method_34019().ifPresent((group) -> {
               this.method_34022(group, -1);
            });
            iterator.remove();
         }
      }

   }

   @MixinMerged(
      mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleManagerRenderDistanceMixin",
      priority = 100000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   private void handler$coe000$particle_core$setupViewDistance(class_11943 states, class_4604 frustum, class_4184 camera, float tickDelta, CallbackInfo ci) {
      // Runs once per render call, before any sheet is drawn.
      PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
   }

   @Accessor(
      target = "field_17820:Ljava/util/List;",
      value = "field_17820"
   )
   @MixinMerged(
      mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor",
      priority = 1000,
      sessionId = "2997546c-ebdb-46ab-81f2-698391d71528"
   )
   public static List getParticleTextureSheets$fabric_particles_v1_$md$d71528$0() {
      // Returns the live ArrayList set up in class init, not a copy.
      return field_17820;
   }

   /**
    * Bridge used as the wrapped operation: it checks that no arguments were given, then creates
    * the identity map.
    */
   private static IdentityHashMap mixinextras$bridge$newIdentityHashMap$47(Object[] os) {
      WrapOperationRuntime.checkArgumentCount(os, 0, "[]");
      return Maps.newIdentityHashMap();
   }

   /**
    * Checks for exactly two arguments, then performs the Queue.add that synchronizeParticleAdds
    * wraps.
    */
   private static Boolean mixinextras$bridge$add$48(Object[] os) {
      WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
      return ((Queue)os[0]).add(os[1]);
   }

   private static Boolean mixinextras$bridge$add$49(Object[] os) {
      WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
      return ((Queue)os[0]).add(os[1]);
   }

   /**
    * Checks for exactly two arguments, then runs the plain Map.forEach used when async ticking is
    * off.
    */
   private static Void mixinextras$bridge$forEach$50(Object[] os) {
      WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Map, java.util.function.BiConsumer]");
      ((Map)os[0]).forEach((BiConsumer)os[1]);
      return null;
   }
}
