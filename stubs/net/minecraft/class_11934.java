// Stand-in for the game's collection of the translucent sheet.
package net.minecraft;

public class class_11934 extends class_11938<class_703> {
   public class_11934(class_702 manager) {
      super(manager, class_3999.field_62623);
   }
}
