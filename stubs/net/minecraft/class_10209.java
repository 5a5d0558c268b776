// Stand-in for the game's profiler: keeps the stack of open sections.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_10209 {
   private static final class_10209 INSTANCE = new class_10209();
   public final Deque<String> sections = new ArrayDeque<>();

   public static class_10209 method_64146() {
      return INSTANCE;
   }

   public synchronized void method_15396(String section) {
      sections.push(section);
   }

   public synchronized void method_15407() {
      sections.poll();
   }
}
