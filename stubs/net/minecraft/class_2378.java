// Stand-in for the game's registry: gives each registered entry a raw id (its order), an id and
// tags.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_2378<T> {
   private final List<T> entries = new ArrayList<>();
   private final Map<T, class_2960> ids = new HashMap<>();
   private final Map<T, Set<class_6862<T>>> tags = new HashMap<>();

   public <V extends T> V register(class_2960 id, V entry) {
      entries.add(entry);
      ids.put(entry, id);
      return entry;
   }

   public void tag(class_6862<T> tag, T entry) {
      tags.computeIfAbsent(entry, key -> new HashSet<>()).add(tag);
   }

   /** The raw id, or -1 for an entry never registered. */
   public int method_10206(T entry) {
      return entries.indexOf(entry);
   }

   public class_2960 method_10221(T entry) {
      return ids.get(entry);
   }

   public class_6880<T> method_47983(T entry) {
      return tag -> tags.getOrDefault(entry, Set.of()).contains(tag);
   }
}
