// Stand-in for the game's particle options: names the particle type they are for.
package net.minecraft;

public interface class_2394 {
   class_2396<?> method_10295();
}
