// Stand-in for the game's crash report exception.
package net.minecraft;

public class class_148 extends RuntimeException {
   public class_148(Throwable cause) {
      super(cause);
   }
}
