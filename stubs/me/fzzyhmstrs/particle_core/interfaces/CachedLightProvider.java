// Stand-in for particle_core's light cache interface on the particle manager.
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

public interface CachedLightProvider {
   ConcurrentHashMap particle_core_getCache();
}
