// Stand-in for particle_core's blacklist flag interface on a particle.
package me.fzzyhmstrs.particle_core.interfaces;

public interface FrustumBlacklisted {
   void particle_core_setBlacklisted();
}
