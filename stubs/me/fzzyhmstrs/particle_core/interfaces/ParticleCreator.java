// Stand-in for particle_core's unfiltered particle creation interface on the particle manager.
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.class_2394;
import net.minecraft.class_703;

public interface ParticleCreator {
   class_703 particle_core_createSafe(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ);
}
