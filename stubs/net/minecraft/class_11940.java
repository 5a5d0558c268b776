// Stand-in for the game's collection of any other sheet.
package net.minecraft;

public class class_11940 extends class_11938<class_703> {
   public class_11940(class_702 manager, class_3999 sheet) {
      super(manager, sheet);
   }
}
