// Stand-in for the game's particle render states of one frame: collects what each sheet hands on.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11943 {
   public final List<Object> states = new ArrayList<>();

   public void method_74318(Object state) {
      states.add(state);
   }
}
