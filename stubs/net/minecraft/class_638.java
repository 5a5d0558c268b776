// Stand-in for the game's client world: only its weather.
package net.minecraft;

public class class_638 {
   public boolean raining, thundering;

   public boolean method_8419() {
      return raining;
   }

   public boolean method_8546() {
      return thundering;
   }
}
