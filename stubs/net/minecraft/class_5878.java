// Stand-in for the game's particle group: a cap on how many of its particles may live at once.
package net.minecraft;

public record class_5878(int comp_4820) {
}
