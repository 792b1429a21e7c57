// Stand-in helper (not a Minecraft class) for the host example: what differs between the game families the host
// runs (1.21 names with Fabric or Quilt, and the 26.x Mojang names with Fabric or NeoForge). Main reads the
// input and calls these; each family starts the mod the way its loader does.
package net.minecraft.client.main;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public interface HostGame {
    /** The screen size in GUI pixels. */
    int WIDTH = 640;
    int HEIGHT = 360;

    /**
     * Starts the loader over the game folder (config under config/), runs the mod's entrypoints, then fires
     * command and key registration. Chat and action-bar messages go to output through {@link #message}.
     */
    void start(String loader, String minecraftVersion, Path gameDirectory, PrintStream output) throws Exception;

    /** Runs a typed command (without the slash) through the registered dispatcher. */
    void command(String commandLine) throws Exception;

    /** Suggestions for the last word of a partly typed command (without the slash). */
    List<String> complete(String partialCommand) throws Exception;

    /** Sends text as the player's chat message. */
    void chat(String text);

    /** Holds an input (e.g. key.keyboard.v or key.mouse.1) down or lets it go. */
    void input(String input, boolean down);

    /** One client tick: the end-of-tick listeners and whatever the game does each tick. */
    void tick();

    /** Opens the mod's config screen as Mod Menu or NeoForge's mod list does. */
    void openMenu() throws Exception;

    /** Draws the open screen, if any, into the canvas as a frame does. */
    void render();

    /** The open screen's class name, or null when none is open. */
    String screen();

    void mousePressed(double x, double y, int button);

    void mouseReleased(double x, double y, int button);

    void typed(String text);

    void keyPressed(int keyCode);

    void scrolled(double x, double y, double amount);

    /** The canvas the last frame was drawn on. */
    StandInCanvas canvas();

    /** Prints a message as the chat or the action bar shows it, without formatting codes. */
    static void message(PrintStream output, String text, boolean actionBar) {
        output.println((actionBar ? "[actionbar] " : "[chat] ") + StandInCanvas.stripFormatting(text));
    }

    /**
     * The key code of an input name: key.keyboard.<letter or digit> and the named keys below give GLFW key codes,
     * key.mouse.<n> gives the button n-1 (key.mouse.left/right/middle 0/1/2); anything else -1.
     */
    static int inputCode(String input) {
        String name = input.toLowerCase(Locale.ROOT);
        if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            return switch (button) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> button.matches("[1-8]") ? Integer.parseInt(button) - 1 : -1;
            };
        }
        if (!name.startsWith("key.keyboard.")) {
            return -1;
        }
        String key = name.substring("key.keyboard.".length());
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) {
            return Character.toUpperCase(key.charAt(0));
        }
        return switch (key) {
            case "space" -> 32;
            case "apostrophe" -> 39;
            case "comma" -> 44;
            case "minus" -> 45;
            case "period" -> 46;
            case "slash" -> 47;
            case "semicolon" -> 59;
            case "equal" -> 61;
            case "left.bracket" -> 91;
            case "backslash" -> 92;
            case "right.bracket" -> 93;
            case "grave.accent" -> 96;
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "home" -> 268;
            case "end" -> 269;
            case "left.shift" -> 340;
            case "left.control" -> 341;
            case "left.alt" -> 342;
            case "right.shift" -> 344;
            case "right.control" -> 345;
            case "right.alt" -> 346;
            default -> -1;
        };
    }
}
