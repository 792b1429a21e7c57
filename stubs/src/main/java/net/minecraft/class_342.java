// Stand-in for Minecraft 1.21's TextFieldWidget, intermediary class_342 (not the real class): a text box at a
// place on the screen that edits its text through the shared stand-in text field while focused and visible.
package net.minecraft;

import java.util.function.Consumer;

import net.minecraft.client.main.StandInTextField;

public class class_342 {
    private final StandInTextField field = new StandInTextField();
    private final class_327 textRenderer;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible = true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        field.maxLength(maxLength);
    }

    /** The listener hears the new text on every change. */
    public void method_1863(Consumer<String> listener) {
        field.changedListener(listener);
    }

    public void method_1862(boolean visible) {
        this.visible = visible;
    }

    public void method_1852(String text) {
        field.text(text);
    }

    public String method_1882() {
        return field.text();
    }

    public void method_55444(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public void method_25365(boolean focused) {
        field.focused(focused);
    }

    public boolean method_25370() {
        return field.focused();
    }

    /** A press focuses the box when it lands inside it and unfocuses it otherwise. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        boolean inside = visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        field.focused(inside);
        return inside;
    }

    public boolean charTyped(char character) {
        if (!visible || !field.focused()) {
            return false;
        }
        field.type(String.valueOf(character));
        return true;
    }

    public boolean keyPressed(int keyCode, int modifiers) {
        return visible && field.focused() && field.keyPressed(keyCode, modifiers);
    }

    /** A bordered box with the text's tail that fits, and a cursor bar while focused. */
    public void render(class_332 context) {
        if (!visible) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, field.focused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String text = field.text();
        // This stub always shows the tail that fits, unlike Minecraft's box, which scrolls to keep
        // the cursor in view. For "abcdef" shown as "cdef" with the cursor at 1, 4 - (6 - 1)
        // clamps to 0, so the bar sits at the left edge.
        while (!text.isEmpty() && textRenderer.method_1727(text) > width - 8) {
            text = text.substring(1);
        }
        int textY = y + (height - 8) / 2;
        context.method_27535(textRenderer, class_2561.method_43470(text), x + 4, textY, 0xFFE0E0E0);
        if (field.focused()) {
            int cursorX = x + 4 + textRenderer.method_1727(text.substring(0, Math.max(0, text.length() - (field.text().length() - field.cursor()))));
            context.method_25294(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
