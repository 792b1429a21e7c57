// Stand-in for Minecraft's client main class (not the real class): the host example. Arguments: loader (fabric,
// quilt or neoforge), Minecraft version and game folder. It starts the mod the way that loader does, then reads
// one instruction a line from standard input:
//   /<command>                run it               complete <partial command>  print its suggestions
//   chat <text>               send chat            key <input>                 hold the input down for one tick
//   tick [n]                  run n ticks (1)      menu                        open the mod's config screen
//   click <x> <y> [button]    press a mouse button (0 left, default; 1 right) on the open screen; it is let go
//                             before the next instruction other than wait, tick or screenshot
//   type <text>  keypress <code>  scroll <x> <y> <amount>   to the open screen
//   screenshot <file.png>     save the open screen as drawn       wait <ms>   let the game run (ticks and frames)
// Chat and action-bar messages print as [chat] and [actionbar] lines, formatting codes removed; a change of
// screen prints [screen]; at the end it prints how many frames reached the voice chat.
package net.minecraft.client.main;

import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

public final class Main {
    private static final long TICK_MS = 50;

    private final HostGame game;
    private final PrintStream output;
    private String screen;
    private double[] heldMouse;

    private Main(HostGame game, PrintStream output) {
        this.game = game;
        this.output = output;
    }

    public static void main(String[] args) throws Exception {
        run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Runs the host over the given input until it ends; answers how many voice chat frames arrived. */
    public static int run(String[] args, BufferedReader input, PrintStream output) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("Arguments: <fabric|quilt|neoforge> <minecraft version> <game folder>");
        }
        System.setProperty("java.awt.headless", "true");
        String loader = args[0];
        String version = args[1];
        ClientVoicechat voiceChat = ClientManager.instance().connect(true);
        Main main = new Main(createGame(loader, version), output);
        // The game runs in its game folder; what reads user.dir sees that folder while the host runs.
        String workingDirectory = System.getProperty("user.dir");
        System.setProperty("user.dir", Path.of(args[2]).toAbsolutePath().toString());
        try {
            main.play(loader, version, Path.of(args[2]), input);
        } finally {
            System.setProperty("user.dir", workingDirectory);
        }
        int frames = voiceChat.getMicThread().framesSent();
        output.println("[voicechat] " + frames + " frames arrived");
        return frames;
    }

    private void play(String loader, String version, Path gameDirectory, BufferedReader input) throws Exception {
        game.start(loader, version, gameDirectory, output);
        output.println("Started " + loader + " " + version);
        frame();
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                perform(line.stripLeading());
                frame();
            }
        }
        letGoOfMouse();
    }

    /**
     * Fabric and Quilt before 26.x run the 1.21 game (LegacyHostGame), everything else the 26.x game
     * (ModernHostGame). Both are loaded by name, so Main builds without either.
     */
    private static HostGame createGame(String loader, String version) throws ReflectiveOperationException {
        boolean legacy = ("fabric".equals(loader) || "quilt".equals(loader)) && !version.startsWith("26.");
        String name = legacy ? "net.minecraft.client.main.LegacyHostGame" : "net.minecraft.client.main.ModernHostGame";
        return (HostGame) Class.forName(name).getDeclaredConstructor().newInstance();
    }

    private void perform(String line) throws Exception {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        if (!word.equals("wait") && !word.equals("tick") && !word.equals("screenshot")) {
            letGoOfMouse();
        }
        String[] numbers = rest.strip().split("\\s+");
        try {
            switch (word) {
                case "chat" -> game.chat(rest);
                case "complete" -> output.println("[suggestions] " + String.join(" ", game.complete(withoutSlash(rest))));
                case "key" -> {
                    game.input(rest.strip(), true);
                    tick();
                    game.input(rest.strip(), false);
                }
                case "tick" -> {
                    for (int count = rest.isBlank() ? 1 : Integer.parseInt(rest.strip()); count > 0; count--) {
                        tick();
                    }
                }
                case "menu" -> game.openMenu();
                case "click" -> {
                    heldMouse = new double[] {Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]),
                            numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0};
                    game.mousePressed(heldMouse[0], heldMouse[1], (int) heldMouse[2]);
                }
                case "type" -> game.typed(rest);
                case "keypress" -> game.keyPressed(Integer.parseInt(rest.strip()));
                case "scroll" -> game.scrolled(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), Double.parseDouble(numbers[2]));
                case "screenshot" -> {
                    game.render();
                    game.canvas().savePng(Path.of(rest.strip()));
                    output.println("[screenshot] " + rest);
                }
                case "wait" -> {
                    long end = System.currentTimeMillis() + Long.parseLong(rest.strip());
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(Math.max(1, Math.min(TICK_MS, end - System.currentTimeMillis())));
                        tick();
                    }
                }
                default -> {
                    if (!word.startsWith("/")) {
                        throw new IllegalArgumentException("Unknown instruction: " + word);
                    }
                    game.command(withoutSlash(line));
                }
            }
        } catch (Exception failure) {
            output.println("[error] " + failure.getMessage());
        }
    }

    private static String withoutSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private void tick() {
        game.tick();
        frame();
    }

    /** Draws a frame, as the game does between inputs, and reports a change of screen. */
    private void frame() {
        game.render();
        String current = game.screen();
        if (!Objects.equals(current, screen)) {
            screen = current;
            output.println("[screen] " + (current == null ? "none" : current));
        }
    }

    private void letGoOfMouse() {
        if (heldMouse != null) {
            game.mouseReleased(heldMouse[0], heldMouse[1], (int) heldMouse[2]);
            heldMouse = null;
        }
    }
}
