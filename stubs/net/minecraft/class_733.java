// Stand-in for the game's particle emitter on an entity: ages on each tick and is no longer alive
// once its ticks run out.
package net.minecraft;

public class class_733 {
   private final int maxAge;
   private int age;

   public class_733(class_638 world, class_1297 entity, class_2394 options) {
      this(world, entity, options, 3);
   }

   public class_733(class_638 world, class_1297 entity, class_2394 options, int maxAge) {
      this.maxAge = maxAge;
   }

   public void method_3070() {
      age++;
   }

   public boolean method_3086() {
      return age < maxAge;
   }
}
