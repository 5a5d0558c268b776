// Stand-in for the game's collection of the custom sheet.
package net.minecraft;

public class class_11931 extends class_11938<class_703> {
   public class_11931(class_702 manager) {
      super(manager, class_3999.field_62624);
   }
}
