// Stand-in for the game's camera: position, pitch and yaw.
package net.minecraft;

public class class_4184 {
   public class_243 pos = new class_243(0, 0, 0);
   public float pitch, yaw;

   public class_243 method_71156() {
      return pos;
   }

   public float method_19329() {
      return pitch;
   }

   public float method_19330() {
      return yaw;
   }
}
