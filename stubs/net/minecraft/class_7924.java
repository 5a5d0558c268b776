// Stand-in for the game's registry keys: only the particle types'.
package net.minecraft;

public final class class_7924 {
   public static final class_2960 field_41210 = class_2960.method_60655("minecraft", "particle_type");
}
