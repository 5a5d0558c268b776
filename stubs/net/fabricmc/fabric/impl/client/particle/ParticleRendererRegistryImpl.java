// Stand-in for Fabric API's particle renderer registry: keeps the collection factory that a mod
// registers for a sheet, which class_702's method_74281 then uses.
package net.fabricmc.fabric.impl.client.particle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.class_11938;
import net.minecraft.class_3999;
import net.minecraft.class_702;

public final class ParticleRendererRegistryImpl {
   public static final ParticleRendererRegistryImpl INSTANCE = new ParticleRendererRegistryImpl();
   private final Map<class_3999, Function<class_702, class_11938<?>>> factories = new ConcurrentHashMap<>();

   public void register(class_3999 sheet, Function<class_702, class_11938<?>> factory) {
      factories.put(sheet, factory);
   }

   public Function<class_702, class_11938<?>> getFactory(class_3999 sheet) {
      return factories.get(sheet);
   }
}
