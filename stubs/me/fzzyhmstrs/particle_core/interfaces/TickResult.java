// Stand-in for particle_core's off-thread tick result: whether the particle's tick failed there.
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.class_11938;
import net.minecraft.class_703;

public record TickResult(boolean failure, class_703 particle) {
   public record Results(List<TickResult> results, class_11938<?> originalCollection) {
   }
}
