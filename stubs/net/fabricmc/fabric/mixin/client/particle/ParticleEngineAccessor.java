// Stand-in for Fabric API's accessor on the particle manager. In the game, the mixin transformer
// points this static method at the accessor it merges into class_702; here it calls that directly.
package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.class_3999;
import net.minecraft.class_702;

public interface ParticleEngineAccessor {
   @SuppressWarnings("unchecked")
   static List<class_3999> getParticleTextureSheets() {
      return class_702.getParticleTextureSheets$fabric_particles_v1_$md$d71528$0();
   }
}
