// Stand-in for the game's collection of the no_render sheet.
package net.minecraft;

public class class_11937 extends class_11938<class_703> {
   public class_11937(class_702 manager) {
      super(manager, class_3999.field_17832);
   }
}
