// Stand-in for the game's particle: position, velocity, age and lifetime, an optional group and a
// sheet. What particle_core's and Smart Particles' mixins give it in the game, it implements here.
package net.minecraft;

import java.util.Optional;

import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import sp.mixin.SPAccessor;

public class class_703 implements FrustumBlacklisted, SPAccessor {
   public double x, y, z, velocityX, velocityY, velocityZ;
   public int age;
   public int maxAge = 20;
   public class_5878 group;
   public class_3999 sheet = class_3999.field_62622;
   public boolean blacklisted;
   private boolean dead;

   public class_703(double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.velocityZ = velocityZ;
   }

   /** Ticks: ages the particle, ends it once its lifetime is over, else moves it. */
   public void method_3070() {
      if (age++ >= maxAge) {
         method_3085();
      } else {
         x += velocityX;
         y += velocityY;
         z += velocityZ;
      }
   }

   public void method_3085() {
      dead = true;
   }

   public boolean method_3086() {
      return !dead;
   }

   public Optional<class_5878> method_34019() {
      return Optional.ofNullable(group);
   }

   public class_3999 method_74274() {
      return sheet;
   }

   @Override
   public void particle_core_setBlacklisted() {
      blacklisted = true;
   }

   @Override
   public double smartparticles$getX() {
      return x;
   }

   @Override
   public double smartparticles$getY() {
      return y;
   }

   @Override
   public double smartparticles$getZ() {
      return z;
   }
}
