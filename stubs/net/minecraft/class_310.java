// Stand-in for the game client: the one instance, with its player, world, camera and field of view.
package net.minecraft;

public class class_310 {
   /**
    * Created as soon as the class loads, unlike the game, where the client sets its instance only
    * once it is constructed at startup.
    */
   private static final class_310 INSTANCE = new class_310();
   public class_746 field_1724;
   public class_638 field_1687;
   public final Renderer field_1773 = new Renderer();
   public final Options field_1690 = new Options();

   public static class_310 method_1551() {
      return INSTANCE;
   }

   public static class Renderer {
      public final class_4184 camera = new class_4184();

      public class_4184 method_19418() {
         return camera;
      }
   }

   public static class Options {
      public final Option<Integer> fov = new Option<>(70);

      public Option<Integer> method_41808() {
         return fov;
      }
   }

   public static class Option<T> {
      public T value;

      Option(T value) {
         this.value = value;
      }

      public T method_41753() {
         return value;
      }
   }
}
