// Stand-in for particle_core's accessor on a sheet collection: ticks one particle.
package me.fzzyhmstrs.particle_core.mixins;

import net.minecraft.class_703;

public interface ParticleRendererAccessor {
   void callTickParticle(class_703 particle);
}
