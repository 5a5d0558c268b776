// Stand-in for the game's per-sheet particle collection: holds the queue of one sheet's particles,
// ticks them, drops the dead ones (lowering their group count on the manager) and gives a render
// state.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import me.fzzyhmstrs.particle_core.mixins.ParticleRendererAccessor;

public abstract class class_11938<P extends class_703> implements ParticleRendererAccessor {
   protected final class_702 manager;
   public final class_3999 sheet;
   private final Queue<P> particles = new ArrayDeque<>();

   protected class_11938(class_702 manager, class_3999 sheet) {
      this.manager = manager;
      this.sheet = sheet;
   }

   public void method_74285(P particle) {
      particles.add(particle);
   }

   public void method_74287() {
      Iterator<P> iterator = particles.iterator();
      while (iterator.hasNext()) {
         P particle = iterator.next();
         callTickParticle(particle);
         if (!particle.method_3086()) {
            particle.method_34019().ifPresent(group -> manager.method_34022(group, -1));
            iterator.remove();
         }
      }
   }

   /** Ticks one particle; what it throws comes out as a class_148, as the game reports a crash. */
   @Override
   public void callTickParticle(class_703 particle) {
      try {
         particle.method_3070();
      } catch (RuntimeException e) {
         throw new class_148(e);
      }
   }

   public boolean method_74284() {
      return particles.isEmpty();
   }

   public int method_74289() {
      return particles.size();
   }

   public Queue<P> method_74290() {
      return particles;
   }

   public RenderState method_74276(class_4604 frustum, class_4184 camera, float delta) {
      return new RenderState(sheet, List.copyOf(particles));
   }

   /** What one sheet hands to the renderer for a frame. */
   public record RenderState(class_3999 sheet, List<class_703> particles) {
      @Override
      public String toString() {
         return sheet.comp_3340() + " x" + particles.size();
      }
   }
}
