/*
 * Bridges the platform-independent speech mod and its core runtime to the NeoForge client. The
 * constructor builds the runtime, routes its feedback and screen sinks into the game, loads stored
 * settings, starts the mod, and subscribes to key-mapping, command, chat and tick events. Key
 * mappings are created from the runtime's registered keybind actions and polled every client tick.
 * Commands registered in the runtime become brigadier trees, with special shapes for the main,
 * voice and settings commands. The static active instance lets the screen factory reach the same
 * mod that the events drive.
 */
package dev.brinonix.cyanspeech.platform.neoforge262;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.brinonix.cyancore.api.command.CyanCommand;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;
import dev.brinonix.cyanspeech.CyanSpeechMod;
import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class CyanSpeechNeoForgeMod {
    private static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cyanspeech", "keys"));
    /**
     * Starts as a fresh instance so mod() never returns null; the constructor replaces it with the
     * instance it initialises.
     */
    private static CyanSpeechMod activeMod = new CyanSpeechMod();

    private final DefaultCyanRuntime runtime;
    private final CyanSpeechMod mod;
    /**
     * Maps each registered key mapping to its action; insertion order fixes the order in which
     * actions run within a tick.
     */
    private final Map<KeyMapping, Runnable> keybindActions = new LinkedHashMap<>();

    public CyanSpeechNeoForgeMod(IEventBus modBus) {
        this.runtime = CyanPlatformBootstrap.fromGeneratedMetadata(CyanSpeechNeoForgeMod.class).buildRuntime();
        // The sinks are wired before mod.init, so messages and screens produced during init
        // already reach the game.
        configureFeedback(runtime);
        configureScreens(runtime);
        this.mod = new CyanSpeechMod();
        // Stored settings, when they load, replace the defaults before init runs; the store's save
        // method is then handed over as the writer.
        CyanSpeechNeoForgeLocalSettingsStore.load().ifPresent(mod::settings);
        mod.settingsWriter(CyanSpeechNeoForgeLocalSettingsStore::save);
        // Published before init, so screens built through mod() during or after init use this same
        // instance.
        activeMod = mod;
        mod.init(runtime);

        // Key mappings register on the mod bus, while commands, chat and ticks come from the game
        // bus.
        modBus.addListener(RegisterKeyMappingsEvent.class, this::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, this::registerCommands);
        NeoForge.EVENT_BUS.addListener(ClientChatEvent.class, this::onClientChat);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, this::onClientTick);
        ModLoadingContext.get().registerExtensionPoint(
                IConfigScreenFactory.class,
                () -> (container, parent) -> CyanSpeechNeoForgeScreens.create(mod.createConfigScreen(null), parent)
        );
    }

    static CyanSpeechMod mod() {
        return activeMod;
    }

    private void configureFeedback(DefaultCyanRuntime runtime) {
        // Info lines go to chat, while warnings and errors go to the action bar, each with a
        // formatting-code prefix.
        runtime.memoryFeedback().infoSink(message -> sendChatMessage("§a" + message));
        runtime.memoryFeedback().warnSink(message -> sendActionBarMessage("§e" + message));
        runtime.memoryFeedback().errorSink(message -> sendActionBarMessage("§c" + message));
    }

    private void configureScreens(DefaultCyanRuntime runtime) {
        runtime.memoryScreens().openSink(screen -> {
            Minecraft client = Minecraft.getInstance();
            // The screen open at that moment is passed as the parent of the wrapper.
            client.gui.setScreen(CyanSpeechNeoForgeScreens.create(screen, client.gui.screen()));
        });
    }

    private void registerCommands(RegisterClientCommandsEvent event) {
        // Each command registered in the runtime gets a tree chosen by its exact name: the main
        // command, the namespaced voice command, the namespaced settings or options commands, or a
        // generic form that passes the rest of the line as input.
        runtime.memoryCommands().registeredCommands().forEach((name, command) -> {
            if ("cyanspeech".equals(name)) {
                // Subcommand literals sit beside a final greedy text argument, and brigadier takes
                // a matching literal first: /cyanspeech toggle runs with "toggle", while
                // /cyanspeech hello world runs with "hello world".
                event.getDispatcher().register(
                        Commands.literal(name)
                                .executes(context -> command.run(() -> ""))
                                .then(Commands.literal("enable")
                                        .executes(context -> command.run(() -> "enable")))
                                .then(Commands.literal("disable")
                                        .executes(context -> command.run(() -> "disable")))
                                .then(Commands.literal("toggle")
                                        .executes(context -> command.run(() -> "toggle")))
                                .then(Commands.literal("say")
                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                .executes(context -> command.run(() -> "say " + StringArgumentType.getString(context, "text")))))
                                .then(Commands.literal("voice")
                                        .executes(context -> command.run(() -> "voice"))
                                        .then(Commands.argument("model", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestVoiceModels(builder))
                                                .executes(context -> command.run(() -> "voice " + StringArgumentType.getString(context, "model")))))
                                .then(settingsCommand("settings", command))
                                .then(settingsCommand("options", command))
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "text"))))
                );
                return;
            }

            if ("cyanspeech:voice".equals(name)) {
                event.getDispatcher().register(voiceCommandRoot(name, command));
                return;
            }

            if ("cyanspeech:settings".equals(name) || "cyanspeech:options".equals(name)) {
                event.getDispatcher().register(settingsCommandRoot(name, command));
                return;
            }

            event.getDispatcher().register(
                    Commands.literal(name)
                            .executes(context -> command.run(() -> ""))
                            .then(Commands.argument("input", StringArgumentType.greedyString())
                                    .executes(context -> command.run(() -> StringArgumentType.getString(context, "input"))))
            );
        });
    }

    /**
     * The input keeps the literal as a prefix, so /cyanspeech options chat on passes "options chat
     * on". The name node has no executes of its own, so a name given without a value does not run.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> settingsCommand(String literal, CyanCommand command) {
        return Commands.literal(literal)
                .executes(context -> command.run(() -> literal))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(Commands.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> literal + " "
                                        + StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * The bare command passes an empty string, and a model argument passes only the model word, so
     * /cyanspeech:voice x passes "x".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> voiceCommandRoot(String literal, CyanCommand command) {
        return Commands.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(Commands.argument("model", StringArgumentType.word())
                        .suggests((context, builder) -> suggestVoiceModels(builder))
                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "model"))));
    }

    /**
     * Same shape as settingsCommand, but the input leaves out the literal because the command name
     * already tells which one it is; /cyanspeech:settings chat on passes "chat on".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> settingsCommandRoot(String literal, CyanCommand command) {
        return Commands.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(Commands.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * Fixed list of setting names offered for tab completion.
     */
    private static CompletableFuture<Suggestions> suggestSettings(SuggestionsBuilder builder) {
        builder.suggest("voice");
        builder.suggest("svc");
        builder.suggest("local");
        builder.suggest("chat");
        return builder.buildFuture();
    }

    /**
     * voice and model complete with the known voice models, svc, local and chat complete with on
     * and off, and any other name gets no suggestions.
     */
    private static CompletableFuture<Suggestions> suggestSettingValues(String setting, SuggestionsBuilder builder) {
        if ("voice".equals(setting) || "model".equals(setting)) {
            return suggestVoiceModels(builder);
        }
        if ("svc".equals(setting) || "local".equals(setting) || "chat".equals(setting)) {
            builder.suggest("on");
            builder.suggest("off");
        }
        return builder.buildFuture();
    }

    private void onClientChat(ClientChatEvent event) {
        // Every chat message the client sends is offered to the mod for speech; a playback failure
        // shows its exception message on the action bar.
        mod.speakChatMessage(event.getMessage(), failure -> sendActionBarMessage("§ecyanspeech playback failed: " + failure.getMessage()));
    }

    private static CompletableFuture<Suggestions> suggestVoiceModels(SuggestionsBuilder builder) {
        CyanSpeechSettings.voiceModels().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Cleared first so that a repeated registration event does not keep stale mappings.
        keybindActions.clear();
        runtime.memoryKeybinds().registeredActions().forEach((actionId, action) -> {
            // The translation key is key.cyanspeech.<actionId>, and the action's default input
            // becomes the mapping's initial key.
            KeyMapping binding = new KeyMapping(
                    "key.cyanspeech." + actionId,
                    inputType(action.defaultInput()),
                    inputCode(action.defaultInput()),
                    KEY_CATEGORY
            );
            event.register(binding);
            keybindActions.put(binding, action.action());
        });
    }

    private void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Runtime tick listeners run first. Then each mapping's queued presses are drained, so two
        // presses in one tick run the action twice. Scheduled tasks run last.
        runtime.memoryEvents().fireClientTick(client);
        keybindActions.forEach((binding, action) -> {
            while (binding.consumeClick()) {
                action.run();
            }
        });
        runtime.tickTasks();
    }

    private InputConstants.Type inputType(CyanKeyInput input) {
        // Any type other than MOUSE is treated as a keyboard key.
        return input.type() == CyanKeyInput.Type.MOUSE
                ? InputConstants.Type.MOUSE
                : InputConstants.Type.KEYSYM;
    }

    /**
     * Turns a core key input into a GLFW code. Mouse inputs need a key.mouse. prefix and keyboard
     * inputs a key.keyboard. prefix; a code whose prefix does not match its type gives unknown.
     */
    private int inputCode(CyanKeyInput input) {
        if (input.isUnknown()) {
            return InputConstants.UNKNOWN.getValue();
        }
        // Lowercasing with Locale.ROOT lets "KEY.KEYBOARD.K" match as well.
        String code = input.code().toLowerCase(Locale.ROOT);
        if (input.type() == CyanKeyInput.Type.MOUSE) {
            if (code.startsWith("key.mouse.")) {
                // The game names buttons 0 to 2 "left", "right" and "middle" and numbers the rest from
                // one, so "key.mouse.4" gives button 3.
                String button = code.substring("key.mouse.".length());
                return switch (button) {
                    case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
                    case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
                    case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
                    // A non-numeric or negative suffix falls back to unknown plus one, so
                    // subtracting one yields exactly unknown.
                    default -> parsePositiveInt(button, InputConstants.UNKNOWN.getValue() + 1) - 1;
                };
            }
            return InputConstants.UNKNOWN.getValue();
        }
        if (code.startsWith("key.keyboard.")) {
            return keyboardCode(code.substring("key.keyboard.".length()));
        }
        return InputConstants.UNKNOWN.getValue();
    }

    /**
     * Names are matched after the key.keyboard. prefix is removed; for example
     * key.keyboard.left.shift arrives here as left.shift.
     */
    private int keyboardCode(String key) {
        return switch (key) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left.shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "left.control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "left.alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "grave.accent" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case "k" -> GLFW.GLFW_KEY_K;
            // A single letter maps by offset from GLFW_KEY_A, for example "c" gives GLFW_KEY_A + 2.
            // Anything else not listed gives unknown.
            default -> key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z'
                    ? GLFW.GLFW_KEY_A + (key.charAt(0) - 'a')
                    : InputConstants.UNKNOWN.getValue();
        };
    }

    /**
     * Accepts zero and above; "-2" and "x" both return the fallback.
     */
    private int parsePositiveInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void sendChatMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        // With no player, for example on the title screen, the message is dropped.
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }

    private void sendActionBarMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendOverlayMessage(Component.literal(message));
        }
    }
}
