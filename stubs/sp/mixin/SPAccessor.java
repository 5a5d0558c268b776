// Stand-in for Smart Particles' position accessor on a particle.
package sp.mixin;

public interface SPAccessor {
   double smartparticles$getX();

   double smartparticles$getY();

   double smartparticles$getZ();
}
