// Stand-in for Minecraft 1.21's Screen, intermediary class_437 (not the real class): a screen with its client,
// text renderer, size and text fields. Mouse presses and keys go to the visible text fields; Escape closes it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    /** The client, text renderer, width and height, set when the screen is opened. */
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    private final List<class_342> children = new ArrayList<>();

    protected class_437(class_2561 title) {
    }

    /** Opens the screen at a size: sets its fields and runs method_25426 (init). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_342> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
    }

    /** setFocused: the given text field takes the keys and the others let go. */
    public void method_25395(class_342 focused) {
        for (class_342 child : children) {
            child.method_25365(child == focused);
        }
    }

    /** Closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Draws the text fields. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_342 child : children) {
            child.render(context);
        }
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        boolean used = false;
        for (class_342 child : List.copyOf(children)) {
            used |= child.mouseClicked(click.comp_4798(), click.comp_4799());
        }
        return used;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Escape closes the screen; other keys go to the focused text field. */
    public boolean method_25404(int keyCode, int modifiers) {
        // Escape always closes here; Minecraft's Screen first asks shouldCloseOnEsc(), which a
        // screen can override to stay open.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        boolean used = false;
        for (class_342 child : List.copyOf(children)) {
            used |= child.keyPressed(keyCode, modifiers);
        }
        return used;
    }

    public boolean method_25400(char character) {
        boolean used = false;
        for (class_342 child : List.copyOf(children)) {
            used |= child.charTyped(character);
        }
        return used;
    }
}
