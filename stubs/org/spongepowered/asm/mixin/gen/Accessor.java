// Stand-in for sponge-mixin's Accessor annotation: the served one has no target, which the merged
// accessor in class_702 names.
package org.spongepowered.asm.mixin.gen;

public @interface Accessor {
   String value();

   String target();
}
