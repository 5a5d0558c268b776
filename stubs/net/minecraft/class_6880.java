// Stand-in for the game's registry entry: tells whether its value is in a tag.
package net.minecraft;

public interface class_6880<T> {
   boolean method_40220(class_6862<T> tag);
}
