// Stand-in for the game's 3D vector.
package net.minecraft;

public class class_243 {
   public final double field_1352, field_1351, field_1350;

   public class_243(double x, double y, double z) {
      field_1352 = x;
      field_1351 = y;
      field_1350 = z;
   }

   /** The unit look direction for a pitch and yaw in degrees: yaw 0 faces +z, pitch 90 faces down. */
   public static class_243 method_1030(float pitch, float yaw) {
      double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
      return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
   }
}
