// Stand-in for particle_core's frustum interface on the particle manager.
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.class_4604;

public interface FrustumProvider {
   void particle_core_setFrustum(class_4604 frustum);

   class_4604 particle_core_getFrustum();
}
