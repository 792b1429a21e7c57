// Stand-in for Minecraft 1.21's mouse input, intermediary class_11910 (not the real class): which button
// (comp_4801: 0 left, 1 right).
package net.minecraft;

public record class_11910(int comp_4801) {
}
