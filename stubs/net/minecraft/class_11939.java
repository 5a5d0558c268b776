// Stand-in for the game's particle factory table: raw particle type id to factory.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class class_11939 {
   private final Int2ObjectMap<class_707<?>> factories = new Int2ObjectOpenHashMap<>();

   public Int2ObjectMap<class_707<?>> method_74292() {
      return factories;
   }
}
