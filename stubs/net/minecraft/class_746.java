// Stand-in for the game's local player: a position, and the messages handed to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_1297 {
   public double x, y, z;
   public final List<class_2561> messages = new ArrayList<>();

   public double method_23317() {
      return x;
   }

   public double method_23318() {
      return y;
   }

   public double method_23321() {
      return z;
   }

   public void method_43496(class_2561 message) {
      messages.add(message);
   }
}
