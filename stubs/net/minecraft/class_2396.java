// Stand-in for the game's particle type.
package net.minecraft;

public class class_2396<T extends class_2394> {
}
