// Stand-in for the game's local player: a position, and its connection to the server.
package net.minecraft;

public class class_746 extends class_1297 {
   public double x, y, z;
   public final class_634 field_3944 = new class_634();

   public double method_23317() {
      return x;
   }

   public double method_23318() {
      return y;
   }

   public double method_23321() {
      return z;
   }
}
