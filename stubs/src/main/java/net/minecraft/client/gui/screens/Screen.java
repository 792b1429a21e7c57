// Stand-in for Minecraft's screen (not the real class): size, font and widgets, drawn through either drawing
// API and driven by the host's mouse and keyboard.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<EditBox> widgets = new ArrayList<>();

    protected Screen(Component title) {
        Objects.requireNonNull(title, "title");
    }

    /**
     * Called by the game when the screen opens: size and font are set, then init() lays it out.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    /**
     * Widgets draw after the screen's own drawing and take the clicks and typing it leaves.
     */
    protected <T extends EditBox> T addRenderableWidget(T widget) {
        widgets.add(Objects.requireNonNull(widget, "widget"));
        return widget;
    }

    /**
     * The given widget takes the keys and the others let go.
     */
    public void setFocused(EditBox focused) {
        for (EditBox widget : widgets) {
            widget.setFocused(widget == focused);
        }
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /**
     * The stand-in game has no world to darken behind a screen, so this draws nothing.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    /**
     * The 1.21 name for drawing a frame: the widgets.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (EditBox widget : List.copyOf(widgets)) {
            widget.render(graphics.canvas());
        }
    }

    /**
     * How the 26.x game draws a frame. A screen written against the 1.21 name overrides render,
     * which this calls by default, so both kinds draw.
     */
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        render(new GuiGraphics(extractor.canvas()), mouseX, mouseY, delta);
    }

    /**
     * How the 26.x game reports a press; by default it goes to the 1.21 form.
     */
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        return mouseClicked(click.x(), click.y(), click.button());
    }

    /**
     * Focuses the widget under the mouse and unfocuses the rest; answers whether one was hit.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Minecraft passes the click to each child's own mouseClicked first; here the hit test
        // alone decides focus.
        EditBox hit = null;
        for (EditBox widget : widgets) {
            if (hit == null && widget.isMouseOver(mouseX, mouseY)) {
                hit = widget;
            }
        }
        setFocused(hit);
        return hit != null;
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        return mouseReleased(click.x(), click.y(), click.button());
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        return mouseDragged(click.x(), click.y(), click.button(), deltaX, deltaY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /**
     * Escape closes the screen; other keys go to the focused widget.
     */
    public boolean keyPressed(int keyCode, int modifiers) {
        // This stub always closes on Escape, unlike Minecraft, which first asks
        // shouldCloseOnEsc().
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        for (EditBox widget : List.copyOf(widgets)) {
            if (widget.keyPressed(keyCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char character) {
        for (EditBox widget : List.copyOf(widgets)) {
            if (widget.charTyped(character)) {
                return true;
            }
        }
        return false;
    }
}
