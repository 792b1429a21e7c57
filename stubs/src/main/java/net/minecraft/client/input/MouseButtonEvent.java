// Stand-in for Minecraft's mouse button event (not the real class): where the mouse was and which button changed.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
