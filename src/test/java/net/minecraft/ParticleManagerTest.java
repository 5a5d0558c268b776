/*
 * Tests the manager, a class_702, together with the hooks that Sodium Extra, particle_core and
 * Smart Particles put on it, driven through their config singletons: spawn filters, ticking,
 * particle_core's async ticking, limits and culling, rendering and clearing. JUnit makes a new
 * instance for each test, so each test gets a new world, factory table and manager, while setUp
 * resets the shared configs and the client's player and world. Types go into the shared registry
 * class_7923.field_41180 under fresh names, and the manager's private state is read by reflection
 * on its field names.
 */
package net.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import net.fabricmc.fabric.impl.client.particle.ParticleRendererRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import sp.SPConfig;

class ParticleManagerTest {
   /**
    * Static, so names stay unique across the new instance JUnit creates for each test: test:type0,
    * test:type1 and so on.
    */
   private static int types;
   /**
    * Both configs are process-wide singletons, so whatever one test sets lasts into the next
    * unless setUp sets it back.
    */
   private final PcConfig.Impl pc = PcConfig.INSTANCE.getImpl();
   private final SodiumExtraClientMod.ParticleSettings sodium = SodiumExtraClientMod.options().particleSettings;
   private final class_310 client = class_310.method_1551();
   private final class_638 world = new class_638();
   private final class_11939 factories = new class_11939();
   /**
    * type() puts factories into this table after the manager is built, so the tests rely on the
    * manager reading the table when it spawns.
    */
   private final class_702 manager = new class_702(world, factories);
   /**
    * Group with a limit of 2, the count that groupAtItsCapDropsTheParticle expects to stop at.
    */
   private final class_5878 group = new class_5878(2);

   @BeforeEach
   void setUp() {
      sodium.particles = true;
      pc.getDisableParticles().validateAndSet(false);
      pc.getAsynchronousTicking().validateAndSet(false);
      pc.getMaxParticlesPerSheet().validateAndSet(10);
      SPConfig.instance.particleLimit = 5000;
      SPConfig.instance.smartCameraCulling = false;
      client.field_1724 = new class_746();
      client.field_1687 = world;
   }

   /** Registers a new type whose factory builds particles of the sheet, in the group, living maxAge ticks. */
   private class_2394 type(class_3999 sheet, class_5878 group, int maxAge) {
      // The registry's raw id is the registration order, and it keys the factory table, so this
      // factory is found for this type only.
      class_2396<?> type = class_7923.field_41180.register(class_2960.method_60655("test", "type" + types++), new class_2396<>());
      factories.method_74292().put(class_7923.field_41180.method_10206(type), (options, world, x, y, z, vx, vy, vz, random) -> {
         class_703 particle = new class_703(x, y, z, vx, vy, vz);
         particle.sheet = sheet;
         particle.group = group;
         particle.maxAge = maxAge;
         return particle;
      });
      // The options are a lambda that only hands back the type; the factory never reads them.
      return () -> type;
   }

   private class_2394 type() {
      // The default lives 20 ticks, more than any test using it ticks, so none of these particles
      // dies during a test.
      return type(class_3999.field_62622, null, 20);
   }

   private class_703 add(class_2394 options, double z) {
      // A z velocity of 1 moves the particle one unit per tick, so its z tells how often it was
      // ticked: added at z 0 and ticked twice, it sits at z 2.
      return manager.method_3056(options, 0, 0, z, 0, 0, 1);
   }

   @SuppressWarnings("unchecked")
   private <T> T field(String name) throws ReflectiveOperationException {
      // getDeclaredField sees only fields declared on class_702 itself, so each name must match
      // one exactly; the unchecked cast leaves the type to the caller.
      Field field = class_702.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(manager);
   }

   private Map<class_3999, class_11938<?>> collections() {
      try {
         return field("field_3830");
      } catch (ReflectiveOperationException e) {
         // Rethrown unchecked so a missing field fails the test without a throws clause in every
         // caller.
         throw new AssertionError(e);
      }
   }

   private int groupCount() throws ReflectiveOperationException {
      // fastutil's getInt gives the map's default return value, 0 unless changed, for a group
      // never counted.
      return this.<Object2IntMap<class_5878>>field("field_29072").getInt(group);
   }

   /**
    * The count comes back as a string, so "1" after tick(1) means one particle in the collections
    * after that tick.
    */
   private String tick(int times) {
      for (int i = 0; i < times; i++) {
         manager.method_3057();
      }
      return manager.method_3052();
   }

   // Adding

   @Test
   void addedParticleIsQueuedUntilTheNextTick() {
      // add hands back the particle at once, yet the count stays "0" until a tick moves it from
      // the queue into its sheet's collection.
      class_703 particle = add(type(), 0);
      assertNotNull(particle);
      assertEquals("0", manager.method_3052());
      assertEquals("1", tick(1));
      assertEquals(List.of(particle), List.copyOf(collections().get(class_3999.field_62622).method_74290()));
   }

   /**
    * The first spawn is expected to record true for the type in otherMap; a false entry, and then
    * the master switch off, each make add give null, so only the first particle is counted.
    */
   @Test
   void sodiumExtraSwitchAndPerTypeMap() {
      class_2394 type = type();
      class_2960 id = class_7923.field_41180.method_10221(type.method_10295());
      assertNotNull(add(type, 0));
      assertEquals(true, sodium.otherMap.get(id));
      sodium.otherMap.put(id, false);
      assertNull(add(type, 0));
      sodium.otherMap.put(id, true);
      sodium.particles = false;
      assertNull(add(type, 0));
      assertEquals("1", tick(1));
   }

   @Test
   void typeWithoutFactoryGivesNull() {
      // Registered but given no factory, so there is nothing to build the particle with.
      class_2396<?> type = class_7923.field_41180.register(class_2960.method_60655("test", "bare"), new class_2396<>());
      assertNull(manager.method_3056(() -> type, 0, 0, 0, 0, 0, 0));
   }

   /**
    * Three filters are checked one after another: the disable switch, the
    * particle_core:excluded_particles tag and a spawn chance of 0. With chance 0,
    * shouldSpawnParticle tests nextFloat() < 0, which never holds, so each spawn is refused and
    * none is counted.
    */
   @Test
   void particleCoreFiltersEachRefuse() {
      class_2394 type = type();
      pc.getDisableParticles().validateAndSet(true);
      assertNull(add(type, 0));
      pc.getDisableParticles().validateAndSet(false);
      class_7923.field_41180.tag(class_6862.method_40092(class_7924.field_41210, class_2960.method_60655("particle_core", "excluded_particles")), type.method_10295());
      assertNull(add(type, 0));
      class_2394 chanced = type();
      pc.spawnChances.put(chanced.method_10295(), 0F);
      assertNull(add(chanced, 0));
      assertEquals("0", tick(1));
   }

   /**
    * A blacklisted type still spawns; its particle is only flagged.
    */
   @Test
   void blacklistedTypeFlagsItsParticle() {
      class_2394 type = type();
      assertFalse(add(type, 0).blacklisted);
      pc.blacklisted.add(type.method_10295());
      assertTrue(add(type, 0).blacklisted);
   }

   /**
    * All three adds return a particle, yet the group count stops at 2 and only two are counted: at
    * the limit the particle is handed back but not queued.
    */
   @Test
   void groupAtItsCapDropsTheParticle() throws ReflectiveOperationException {
      class_2394 type = type(class_3999.field_62622, group, 20);
      for (int i = 0; i < 3; i++) {
         assertNotNull(add(type, 0));
      }
      assertEquals(2, groupCount());
      assertEquals("2", tick(1));
   }

   // Ticking

   @Test
   void tickMovesParticlesReplacesTheLightCacheAndDrainsNewOnes() {
      // The light cache is expected to be a new object after each tick. A particle is not moved in
      // the tick that drains it: the first, added before two ticks, has moved once to z 1, while
      // the later one, drained in the second tick, is still at 5.
      add(type(), 0);
      Object cache = manager.particle_core_getCache();
      tick(1);
      assertNotSame(cache, manager.particle_core_getCache());
      class_703 later = add(type(), 5);
      assertEquals("2", tick(1));
      class_703 first = collections().get(class_3999.field_62622).method_74290().peek();
      assertEquals(1, first.z);
      assertEquals(5, later.z);
   }

   /**
    * With maxAge 1, two ticks drain the pair and age it while both still count; the third tick
    * removes them, the group count falls back to 0 and a new grouped particle fits again.
    */
   @Test
   void deadParticlesLeaveAndLowerTheirGroupCount() throws ReflectiveOperationException {
      class_2394 type = type(class_3999.field_62622, group, 1);
      add(type, 0);
      add(type, 0);
      assertEquals("2", tick(2));
      assertEquals("0", tick(1));
      assertEquals(0, groupCount());
      assertNotNull(add(type, 0));
      assertEquals("1", tick(1));
   }

   /**
    * The emitter made with 5 outlasts the other: one is left after three ticks and none after
    * five.
    */
   @Test
   void emittersAreAdvancedAndDroppedWhenFinished() throws ReflectiveOperationException {
      manager.method_3061(new class_1297(), type());
      manager.method_3051(new class_1297(), type(), 5);
      Queue<class_733> emitters = field("field_3837");
      tick(3);
      assertEquals(1, emitters.size());
      tick(2);
      assertTrue(emitters.isEmpty());
   }

   /**
    * Each built-in sheet gets its own collection class, a sheet registered with Fabric's registry
    * gets what its factory builds, and any other sheet gets a class_11940.
    */
   @Test
   void eachSheetGetsItsCollection() {
      class_3999 registered = new class_3999("registered");
      class_3999 other = new class_3999("other");
      ParticleRendererRegistryImpl.INSTANCE.register(registered, manager -> new class_11934(manager));
      for (class_3999 sheet : List.of(class_3999.field_62623, class_3999.field_62624, class_3999.field_17832, registered, other)) {
         add(type(sheet, null, 20), 0);
      }
      tick(1);
      Map<class_3999, class_11938<?>> collections = collections();
      assertInstanceOf(class_11934.class, collections.get(class_3999.field_62623));
      assertInstanceOf(class_11931.class, collections.get(class_3999.field_62624));
      assertInstanceOf(class_11937.class, collections.get(class_3999.field_17832));
      assertInstanceOf(class_11934.class, collections.get(registered));
      assertInstanceOf(class_11940.class, collections.get(other));
   }

   // particle_core's async ticking

   /** Its tick fails off the test's thread with the message of the game's thread check. */
   static class ThreadBound extends class_703 {
      /**
       * Set when the test first creates a ThreadBound, on the test's thread, so a tick on any
       * other thread throws.
       */
      static final Thread MAIN = Thread.currentThread();

      ThreadBound() {
         super(0, 0, 0, 0, 0, 1);
      }

      @Override
      public void method_3070() {
         if (Thread.currentThread() != MAIN) {
            // The manager is expected to take this message as a thread-check failure.
            throw new IllegalStateException("Accessing LegacyRandomSource from multiple threads");
         }
         super.method_3070();
      }
   }

   /** Its tick fails off the test's thread from a class named like the game's threading detector. */
   static class ThreadingDetector extends class_703 {
      ThreadingDetector() {
         super(0, 0, 0, 0, 0, 1);
      }

      @Override
      public void method_3070() {
         if (Thread.currentThread() != ThreadBound.MAIN) {
            // The message differs, so the test expects the class name alone to mark this as a
            // thread-check failure.
            throw new IllegalStateException("different message");
         }
         super.method_3070();
      }
   }

   /**
    * The synchronous tick drains the queued particles into field_62622's collection before async
    * ticking is switched on, so the next tick starts on a filled sheet.
    */
   private void queue(int count, Supplier<class_703> particle) {
      for (int i = 0; i < count; i++) {
         manager.method_3058(particle.get());
      }
      tick(1);
      pc.getAsynchronousTicking().validateAndSet(true);
   }

   /**
    * Two grouped particles with maxAge 1 sit among 5 plain ones. The first, drained in queue's
    * tick, dies on the second tick below while the later one lives, leaving 6 particles and a
    * group count of 1; async stays on and every particle's age still equals its z.
    */
   @Test
   void largeSheetTickedOnWorkersMatchesThePlainPath() throws ReflectiveOperationException {
      class_2394 type = type(class_3999.field_62622, group, 1);
      add(type, 0);
      queue(5, () -> new class_703(0, 0, 0, 0, 0, 1));
      add(type, 0);
      assertEquals("7", tick(1));
      assertEquals("6", tick(1));
      assertEquals(1, groupCount());
      assertTrue(pc.getAsynchronousTicking().get());
      collections().get(class_3999.field_62622).method_74290().forEach(p -> assertEquals(p.age, p.z));
   }

   /**
    * Two of 8 particles fail the thread check, too few to stop async ticking. They are expected to
    * be ticked again on the test's thread, reaching age 1 while the plain ones drained a tick
    * earlier reach 2, and both classes go into unsafeParticles.
    */
   @Test
   void threadCheckFailuresAreMarkedUnsafeAndTickedAgain() throws ReflectiveOperationException {
      queue(6, () -> new class_703(0, 0, 0, 0, 0, 1));
      manager.method_3058(new ThreadBound());
      manager.method_3058(new ThreadingDetector());
      tick(1);
      tick(1);
      assertTrue(pc.getAsynchronousTicking().get());
      collections().get(class_3999.field_62622).method_74290().forEach(p -> assertEquals(p.getClass() == class_703.class ? 2 : 1, p.age));
      Set<Class<?>> unsafe = field("unsafeParticles");
      assertTrue(unsafe.containsAll(Set.of(ThreadBound.class, ThreadingDetector.class)));
   }

   /**
    * Any exception other than a thread-check failure is expected to switch async ticking off.
    */
   @Test
   void otherExceptionTurnsAsyncOff() {
      queue(4, () -> new class_703(0, 0, 0, 0, 0, 1) {
         @Override
         public void method_3070() {
            throw new IllegalStateException("broken");
         }
      });
      tick(1);
      assertFalse(pc.getAsynchronousTicking().get());
   }

   /**
    * All 4 fail the thread check, more than two thirds, so async ticking goes off, yet each
    * particle still ends at age 1.
    */
   @Test
   void failuresOverTwoThirdsTurnAsyncOff() {
      queue(4, ThreadBound::new);
      tick(1);
      assertFalse(pc.getAsynchronousTicking().get());
      collections().get(class_3999.field_62622).method_74290().forEach(p -> assertEquals(1, p.age));
   }

   // Smart Particles

   private void addAt(class_2394 type, double... zs) {
      // Velocity 0 keeps each particle at the z it is added at.
      for (double z : zs) {
         manager.method_3056(type, 0, 0, z, 0, 0, 0);
      }
   }

   /**
    * Sorted so the check does not depend on the collection's order.
    */
   private List<Double> remaining() {
      return collections().get(class_3999.field_62622).method_74290().stream().map(p -> p.z).sorted().toList();
   }

   /**
    * Limit 3 keeps all of 10, 20 and 30. At limit 2, with 40 and 15 (grouped) and -12 added, only
    * 10 and 15 are expected to remain: -12 is dropped though nearer than 20, so being in view
    * counts before distance. The removed 40 lowers the group count to 1, and limit 0 removes the
    * rest, 15 with it.
    */
   @Test
   void limitKeepsTheNearestInViewAndLowersGroupCounts() throws ReflectiveOperationException {
      SPConfig.instance.particleLimit = 3;
      addAt(type(), 10, 20, 30);
      assertEquals("3", tick(1));
      SPConfig.instance.particleLimit = 2;
      addAt(type(class_3999.field_62622, group, 20), 40, 15);
      addAt(type(), -12);
      tick(1);
      assertEquals(List.of(10.0, 15.0), remaining());
      assertEquals(1, groupCount());
      SPConfig.instance.particleLimit = 0;
      assertEquals("0", tick(1));
      assertEquals(0, groupCount());
   }

   /**
    * The test expects only -10 to be removed, while -1 and 10 stay.
    */
   @Test
   void cameraCullingRemovesUnprotectedParticlesOutOfView() {
      SPConfig.instance.smartCameraCulling = true;
      addAt(type(), -10, -1, 10);
      tick(1);
      assertEquals(List.of(-1.0, 10.0), remaining());
   }

   // Render, clearing and the calls other mods make

   @Test
   void renderDrawsOnlyListedNonEmptySheets() {
      // Each render call is expected to run particle_core's view distance setup once and to hand
      // on no state for an empty sheet. After the adds, field_62622 holds two particles and
      // field_17832 one, yet only one state, opaque x2, is drawn.
      class_11943 states = new class_11943();
      int setups = pc.viewDistanceSetups;
      manager.method_74283(states, new class_4604(), client.field_1773.method_19418(), 1F);
      assertEquals(setups + 1, pc.viewDistanceSetups);
      assertTrue(states.states.isEmpty());
      addAt(type(), 1, 2);
      addAt(type(class_3999.field_17832, null, 20), 1);
      tick(1);
      manager.method_74283(states, new class_4604(), client.field_1773.method_19418(), 1F);
      assertEquals("[opaque x2]", states.states.toString());
   }

   /**
    * A sheet added through Fabric's accessor to the static sheet list is drawn like a built-in
    * one; the list is static, so the sheet stays in it for later tests in the same run.
    */
   @Test
   void sheetAddedToTheStaticListIsDrawn() {
      class_3999 sheet = new class_3999("added");
      ParticleEngineAccessor.getParticleTextureSheets().add(sheet);
      addAt(type(sheet, null, 20), 1);
      tick(1);
      class_11943 states = new class_11943();
      manager.method_74283(states, new class_4604(), client.field_1773.method_19418(), 1F);
      assertEquals("[added x1]", states.states.toString());
   }

   /**
    * Switching the world with method_3045 is expected to drop drained and pending particles and
    * emitters alike, and to bring the group count back to 0.
    */
   @Test
   void worldChangeAndClearDropEverything() throws ReflectiveOperationException {
      addAt(type(class_3999.field_62622, group, 20), 1);
      tick(1);
      addAt(type(), 1);
      manager.method_3061(new class_1297(), type());
      manager.method_3045(new class_638());
      assertEquals("0", tick(1));
      assertEquals(0, groupCount());
      assertTrue(this.<Queue<?>>field("field_3837").isEmpty());
   }

   /**
    * Two sheets give 3 after the tick; the particle added afterward is still pending and not
    * counted.
    */
   @Test
   void countSumsAllSheetsButNotPending() {
      addAt(type(), 1, 2);
      addAt(type(class_3999.field_62623, null, 20), 1);
      tick(1);
      addAt(type(), 3);
      assertEquals("3", manager.method_3052());
   }

   /**
    * createSafe builds a particle even with the disable switch on but does not queue it, so the
    * count stays "0"; the frustum set is expected back as the same object.
    */
   @Test
   void particleCoreCallsOnTheManager() {
      pc.getDisableParticles().validateAndSet(true);
      class_703 particle = manager.particle_core_createSafe(type(), 0, 0, 4, 0, 0, 0);
      assertEquals(4, particle.z);
      assertEquals("0", tick(1));
      class_4604 frustum = new class_4604();
      manager.particle_core_setFrustum(frustum);
      assertSame(frustum, manager.particle_core_getFrustum());
   }
}
