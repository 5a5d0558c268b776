// Stand-in for the game's view frustum.
package net.minecraft;

public class class_4604 {
}
