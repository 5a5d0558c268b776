// Stand-in for the game's particle sheet: a named kind of particle rendering.
package net.minecraft;

public record class_3999(String comp_3340) {
   public static final class_3999 field_62622 = new class_3999("opaque");
   public static final class_3999 field_62623 = new class_3999("translucent");
   public static final class_3999 field_62624 = new class_3999("custom");
   public static final class_3999 field_17832 = new class_3999("no_render");
}
