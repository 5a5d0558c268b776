// Stand-in for sponge-mixin's MixinMerged marker: the served one has an empty @Target and no
// sessionId, so the merged fields and methods of class_702 could not carry it.
package org.spongepowered.asm.mixin.transformer.meta;

public @interface MixinMerged {
   String mixin();

   int priority();

   String sessionId();
}
