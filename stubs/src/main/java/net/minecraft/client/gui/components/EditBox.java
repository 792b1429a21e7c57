// Stand-in for Minecraft's text field (not the real class): edits its text through the host's text field and draws it.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.main.StandInCanvas;
import net.minecraft.client.main.StandInTextField;
import net.minecraft.network.chat.Component;

public class EditBox {
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    private static final int BORDER_COLOR = 0xFFA0A0A0;
    private static final int FOCUSED_BORDER_COLOR = 0xFFFFFFFF;

    private final StandInTextField field = new StandInTextField();
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible = true;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        // The font is only checked for null and never kept, so rendering measures text by the
        // canvas's fixed character width, unlike Minecraft's EditBox, which stores the font and
        // measures with it.
        Objects.requireNonNull(font, "font");
        Objects.requireNonNull(message, "message");
        setRectangle(width, height, x, y);
    }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public void setMaxLength(int maxLength) {
        field.maxLength(maxLength);
    }

    /**
     * The responder hears every change of text, typed or set.
     */
    public void setResponder(Consumer<String> responder) {
        field.changedListener(Objects.requireNonNull(responder, "responder"));
    }

    public void setValue(String value) {
        field.text(value);
    }

    public String getValue() {
        return field.text();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setFocused(boolean focused) {
        field.focused(focused);
    }

    public boolean isFocused() {
        return field.focused();
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Only a visible, focused field takes typing.
     */
    public boolean charTyped(char character) {
        if (!visible || !isFocused()) {
            return false;
        }
        field.type(String.valueOf(character));
        return true;
    }

    public boolean keyPressed(int keyCode, int modifiers) {
        return visible && isFocused() && field.keyPressed(keyCode, modifiers);
    }

    /**
     * A bordered field gets a frame (white while focused) on black; the text keeps the cursor in
     * view, and a focused field shows the cursor as an underscore.
     */
    public void render(StandInCanvas canvas) {
        if (!visible) {
            return;
        }
        if (bordered) {
            canvas.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? FOCUSED_BORDER_COLOR : BORDER_COLOR);
            canvas.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        int room = Math.max(1, (width - (bordered ? 8 : 0)) / StandInCanvas.CHARACTER_WIDTH);
        String text = field.text();
        int start = Math.max(0, field.cursor() - room);
        String shown = text.substring(start, Math.min(text.length(), start + room));
        canvas.pushScissor(x, y, x + width, y + height);
        canvas.drawText(shown, textX, textY, TEXT_COLOR, true);
        if (isFocused()) {
            // A focused field here always shows a steady underscore cursor, while Minecraft's
            // EditBox blinks it and draws the underscore only at the end of the text, with a thin
            // bar inside it.
            canvas.drawText("_", textX + (field.cursor() - start) * StandInCanvas.CHARACTER_WIDTH, textY, TEXT_COLOR, true);
        }
        canvas.popScissor();
    }
}
