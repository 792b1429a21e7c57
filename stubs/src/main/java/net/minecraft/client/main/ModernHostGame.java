// Stand-in helper (not a Minecraft class) beside the host example's main: the 26.x game (Mojang names) for
// Fabric and NeoForge. Fabric starts the "client" entrypoints of every fabric.mod.json and opens the "modmenu"
// one's screen; NeoForge finds the @Mod class named by META-INF/neoforge.mods.toml, builds it with its mod bus
// and opens the IConfigScreenFactory it registered. Whatever the version, both draw through the 26.x screen.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class ModernHostGame implements HostGame {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("\\[\\[mods]][^\\[]*?modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final StandInCanvas canvas = new StandInCanvas(WIDTH, HEIGHT, 2);
    private Minecraft minecraft;
    private boolean neoForge;
    private CommandDispatcher<FabricClientCommandSource> fabricCommands;
    private CommandDispatcher<CommandSourceStack> neoForgeCommands;
    private ModContainer neoForgeMod;
    private int mouseX = -1;
    private int mouseY = -1;

    @Override
    public void start(String loader, String minecraftVersion, Path gameDirectory, PrintStream output) throws Exception {
        SharedConstants.setCurrentVersion(minecraftVersion);
        minecraft = new Minecraft(new LocalPlayer(output), WIDTH, HEIGHT);
        neoForge = "neoforge".equals(loader);
        if (neoForge) {
            startNeoForge(gameDirectory);
        } else {
            startFabric(minecraftVersion, gameDirectory);
        }
    }

    private void startFabric(String minecraftVersion, Path gameDirectory) {
        ClientCommandRegistrationCallback.EVENT.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientSendMessageEvents.CHAT.clear();
        FabricLoader loader = FabricLoader.install(gameDirectory, minecraftVersion, "fabricloader", classLoader());
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        fabricCommands = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // Fabric API passes a registry access as the second argument, but this stub passes
            // null.
            callback.register(fabricCommands, null);
        }
    }

    /**
     * Each mod of a neoforge.mods.toml gets a container, made the active one while its @Mod class is
     * built; then the key mappings are gathered on the mod bus and the commands on the game bus.
     */
    private void startNeoForge(Path gameDirectory) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDirectory);
        ((EventBus) NeoForge.EVENT_BUS).clear();
        IEventBus modBus = new EventBus();
        for (URL toml : Collections.list(classLoader().getResources(MODS_TOML))) {
            // Only the first modId after a [[mods]] header is taken from each file, whereas
            // NeoForge parses the TOML and loads every [[mods]] entry.
            Matcher modId = MOD_ID.matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            if (!modId.find()) {
                continue;
            }
            neoForgeMod = new ModContainer(modId.group(1));
            ModLoadingContext.get().setActiveContainer(neoForgeMod);
            try {
                // NeoForge also builds mod classes whose constructors take a ModContainer or Dist.
                // This stub looks up only the constructor taking a single IEventBus, so any other
                // shape fails with NoSuchMethodException.
                modClass(toml, modId.group(1)).getConstructor(IEventBus.class).newInstance(modBus);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        if (neoForgeMod == null) {
            throw new IllegalStateException("No mod found in " + MODS_TOML);
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options.keyMappings));
        neoForgeCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(neoForgeCommands));
    }

    /**
     * The class beside the toml (same folder or jar) whose @Mod names modId; only class files that
     * mention the annotation are loaded.
     */
    private static Class<?> modClass(URL toml, String modId) throws IOException, URISyntaxException, ClassNotFoundException {
        FileSystem jar = null;
        Path root;
        if (toml.getProtocol().equals("jar")) {
            Path jarFile = Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
            jar = FileSystems.newFileSystem(jarFile);
            root = jar.getPath("/");
        } else {
            root = Path.of(toml.toURI()).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) {
                    continue;
                }
                String relative = root.relativize(file).toString();
                String className = relative.substring(0, relative.length() - ".class".length()).replace(file.getFileSystem().getSeparator(), ".");
                Class<?> candidate = Class.forName(className, false, classLoader());
                Mod mod = candidate.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return candidate;
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml);
    }

    private static ClassLoader classLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void command(String commandLine) throws Exception {
        if (neoForge) {
            neoForgeCommands.execute(commandLine);
        } else {
            fabricCommands.execute(commandLine);
        }
    }

    @Override
    public List<String> complete(String partialCommand) throws Exception {
        List<Suggestion> suggestions = neoForge
                ? neoForgeCommands.getCompletionSuggestions(partialCommand).get().getList()
                : fabricCommands.getCompletionSuggestions(partialCommand).get().getList();
        List<String> texts = new ArrayList<>();
        suggestions.forEach(suggestion -> texts.add(suggestion.getText()));
        return texts;
    }

    @Override
    public void chat(String text) {
        if (neoForge) {
            NeoForge.EVENT_BUS.post(new ClientChatEvent(text));
        } else {
            ClientSendMessageEvents.CHAT.listeners().forEach(listener -> listener.onSendChatMessage(text));
        }
    }

    /**
     * Going down clicks every key mapping bound to the input; nothing in this game polls held keys.
     */
    @Override
    public void input(String input, boolean down) {
        if (!down) {
            return;
        }
        InputConstants.Type type = input.startsWith("key.mouse.") ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM;
        InputConstants.Key key = type.getOrCreate(HostGame.inputCode(input));
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            mapping.click(key);
        }
    }

    @Override
    public void tick() {
        if (neoForge) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        } else {
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(minecraft));
        }
    }

    /**
     * Opens the mod's screen over the one open now, which it returns to when done.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void openMenu() {
        Screen parent = minecraft.screen;
        if (neoForge) {
            IConfigScreenFactory factory = neoForgeMod.getCustomExtension(IConfigScreenFactory.class)
                    .orElseThrow(() -> new IllegalStateException(neoForgeMod.getModId() + " has no config screen"));
            minecraft.setScreen(factory.createScreen(neoForgeMod, parent));
            return;
        }
        List<ModMenuApi> entrypoints = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
        if (entrypoints.isEmpty()) {
            throw new IllegalStateException("No modmenu entrypoint");
        }
        ConfigScreenFactory<Screen> factory = (ConfigScreenFactory<Screen>) entrypoints.get(0).getModConfigScreenFactory();
        minecraft.setScreen(factory.create(parent));
    }

    @Override
    public void render() {
        canvas.clear();
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(new GuiGraphicsExtractor(canvas), mouseX, mouseY, 0.0F);
        }
    }

    @Override
    public String screen() {
        return minecraft.screen == null ? null : minecraft.screen.getClass().getName();
    }

    @Override
    public void mousePressed(double x, double y, int button) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        }
    }

    @Override
    public void mouseReleased(double x, double y, int button) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(new MouseButtonEvent(x, y, button));
        }
    }

    @Override
    public void typed(String text) {
        for (char character : text.toCharArray()) {
            if (minecraft.screen != null) {
                minecraft.screen.charTyped(character);
            }
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(keyCode, 0);
        }
    }

    @Override
    public void scrolled(double x, double y, double amount) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(x, y, 0.0, amount);
        }
    }

    @Override
    public StandInCanvas canvas() {
        return canvas;
    }
}
