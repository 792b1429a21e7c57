/*
 * Connects the speech mod to the Fabric client. At startup it builds the Fabric runtime from
 * generated metadata and routes feedback into chat or the action bar and screen requests into game
 * screens. It then loads saved settings into a new mod, attaches the settings writer, publishes
 * the mod through a static field and initialises it. Outgoing chat messages are passed to the mod
 * to be spoken. Commands and keybinds the mod registered with the runtime are copied into
 * Brigadier trees and game key mappings. At the end of each client tick it fires the runtime's
 * tick event, runs clicked keybind actions and ticks tasks.
 */
package dev.brinonix.cyanspeech.platform.fabric26;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.brinonix.cyancore.api.command.CyanCommand;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.platform.fabric.FabricCyanBootstrap;
import dev.brinonix.cyancore.platform.fabric.FabricCyanRuntime;
import dev.brinonix.cyanspeech.CyanSpeechMod;
import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class CyanSpeechFabric26Client implements ClientModInitializer {
    /**
     * Registered once, when the class loads, and shared by every key mapping this class creates.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cyanspeech", "keys"));
    /**
     * Starts as a default mod so that mod() never returns null, even before onInitializeClient
     * replaces it with the configured instance.
     */
    private static CyanSpeechMod activeMod = new CyanSpeechMod();
    /**
     * Insertion order is kept, so when several bindings are clicked in one tick their actions run
     * in keybind registration order.
     */
    private final Map<KeyMapping, Runnable> keybindActions = new LinkedHashMap<>();

    @Override
    public void onInitializeClient() {
        // The cast holds because FabricCyanBootstrap installs FabricCyanRuntime::new as the
        // runtime factory.
        FabricCyanRuntime runtime = (FabricCyanRuntime) FabricCyanBootstrap.fromGeneratedMetadata(CyanSpeechFabric26Client.class)
                .buildRuntime();
        // Sinks are wired before mod.init, so any feedback or screen request made during init
        // already reaches the game.
        configureFeedback(runtime);
        configureScreens(runtime);
        CyanSpeechMod mod = new CyanSpeechMod();
        // Loaded settings are applied before the writer is attached; if nothing loads, the mod
        // keeps the settings it was constructed with.
        CyanSpeechFabric26LocalSettingsStore.load().ifPresent(mod::settings);
        mod.settingsWriter(CyanSpeechFabric26LocalSettingsStore::save);
        // Published before init, so screens created through mod() during or after init use this
        // instance rather than the default one.
        activeMod = mod;
        mod.init(runtime);
        // A playback failure shows as a yellow action-bar line that carries the exception's
        // message.
        ClientSendMessageEvents.CHAT.register(message -> mod.speakChatMessage(message,
                failure -> sendActionBarMessage("§ecyanspeech playback failed: " + failure.getMessage())));
        // The runtime's command map is read when the registration event fires, not at this call.
        registerCommands(runtime);
        // Iterates immediately, so only actions the runtime holds at this point get key mappings;
        // that is why it follows mod.init.
        registerKeybinds(runtime);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            runtime.fabricEvents().fireClientTick(client);
            keybindActions.forEach((binding, action) -> {
                // consumeClick reports one queued press per call, so three presses within a single
                // tick run the action three times.
                while (binding.consumeClick()) {
                    action.run();
                }
            });
            // Tasks tick last, after the tick event and this tick's key actions.
            runtime.tickTasks();
        });
    }

    static CyanSpeechMod mod() {
        return activeMod;
    }

    private void configureFeedback(FabricCyanRuntime runtime) {
        // Info messages go to chat in green, warnings go to the action bar in yellow and errors go
        // there in red; with no player, each is dropped.
        runtime.fabricFeedback().infoSink(message -> sendChatMessage("§a" + message));
        runtime.fabricFeedback().warnSink(message -> sendActionBarMessage("§e" + message));
        runtime.fabricFeedback().errorSink(message -> sendActionBarMessage("§c" + message));
    }

    private void configureScreens(FabricCyanRuntime runtime) {
        runtime.fabricScreens().openSink(screen -> {
            Minecraft client = Minecraft.getInstance();
            // Whatever screen is open now, possibly null, becomes the parent of the wrapped
            // screen.
            client.setScreen(CyanSpeechFabric26Screens.create(screen, client.screen));
        });
    }

    private void registerCommands(FabricCyanRuntime runtime) {
        // Every runtime command is turned into a Brigadier tree whose executors all call
        // command.run with a supplier of one input string, built from the literals and arguments
        // matched.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                runtime.fabricCommands().registeredCommands().forEach((name, command) -> {
                    // In the main command a first word that matches a subcommand literal selects
                    // that subcommand; any other text goes to the greedy catch-all. Example:
                    // "/cyanspeech say hi there" gives "say hi there", "/cyanspeech voice" gives
                    // "voice" and "/cyanspeech hello" gives "hello".
                    if ("cyanspeech".equals(name)) {
                        dispatcher.register(ClientCommands.literal(name)
                                .executes(context -> command.run(() -> ""))
                                .then(ClientCommands.literal("enable")
                                        .executes(context -> command.run(() -> "enable")))
                                .then(ClientCommands.literal("disable")
                                        .executes(context -> command.run(() -> "disable")))
                                .then(ClientCommands.literal("toggle")
                                        .executes(context -> command.run(() -> "toggle")))
                                .then(ClientCommands.literal("say")
                                        .then(ClientCommands.argument("text", StringArgumentType.greedyString())
                                                .executes(context -> command.run(() -> "say " + StringArgumentType.getString(context, "text")))))
                                .then(ClientCommands.literal("voice")
                                        .executes(context -> command.run(() -> "voice"))
                                        .then(ClientCommands.argument("model", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestVoiceModels(builder))
                                                .executes(context -> command.run(() -> "voice " + StringArgumentType.getString(context, "model")))))
                                .then(settingsCommand("settings", command))
                                .then(settingsCommand("options", command))
                                .then(ClientCommands.argument("text", StringArgumentType.greedyString())
                                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "text")))));
                        // Each name registers exactly one tree; returning here skips the generic
                        // form below.
                        return;
                    }
                    if ("cyanspeech:voice".equals(name)) {
                        dispatcher.register(voiceCommandRoot(name, command));
                        return;
                    }
                    if ("cyanspeech:settings".equals(name) || "cyanspeech:options".equals(name)) {
                        dispatcher.register(settingsCommandRoot(name, command));
                        return;
                    }
                    // Generic form: a bare command passes an empty string and anything after it
                    // passes as one greedy string. Example: "/foo a b" gives "a b".
                    dispatcher.register(ClientCommands.literal(name)
                            .executes(context -> command.run(() -> ""))
                            .then(ClientCommands.argument("input", StringArgumentType.greedyString())
                                    .executes(context -> command.run(() -> StringArgumentType.getString(context, "input")))));
                }));
    }

    /**
     * Prefixes the input with the literal used, so "settings" and "options" stay distinguishable.
     * Example: "/cyanspeech options svc on" gives "options svc on" and a bare "options" gives
     * "options". A name with no value has no executor, so Brigadier rejects it as incomplete.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> settingsCommand(String literal, CyanCommand command) {
        return ClientCommands.literal(literal)
                .executes(context -> command.run(() -> literal))
                .then(ClientCommands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(ClientCommands.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(
                                        StringArgumentType.getString(context, "name"),
                                        builder))
                                .executes(context -> command.run(() -> literal + " "
                                        + StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * Standalone voice root: passes only the model word, or an empty string when none is given.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> voiceCommandRoot(
            String literal, CyanCommand command) {
        return ClientCommands.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(ClientCommands.argument("model", StringArgumentType.word())
                        .suggests((context, builder) -> suggestVoiceModels(builder))
                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "model"))));
    }

    /**
     * Like settingsCommand but without the literal prefix. Example: "/cyanspeech:settings chat
     * off" gives "chat off".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> settingsCommandRoot(
            String literal, CyanCommand command) {
        return ClientCommands.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(ClientCommands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(ClientCommands.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(
                                        StringArgumentType.getString(context, "name"),
                                        builder))
                                .executes(context -> command.run(() -> StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * Suggests a fixed list of four setting names.
     */
    private static CompletableFuture<Suggestions> suggestSettings(SuggestionsBuilder builder) {
        builder.suggest("voice");
        builder.suggest("svc");
        builder.suggest("local");
        builder.suggest("chat");
        return builder.buildFuture();
    }

    /**
     * Voice models are offered for "voice" or "model" and on/off for the three toggles; any other
     * name gets no suggestions.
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

    private static CompletableFuture<Suggestions> suggestVoiceModels(SuggestionsBuilder builder) {
        // Suggestions come from the list that CyanSpeechSettings.voiceModels returns when the
        // suggestion is requested.
        CyanSpeechSettings.voiceModels().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private void registerKeybinds(FabricCyanRuntime runtime) {
        runtime.fabricKeybinds().registeredActions().forEach((actionId, action) -> {
            // The translation key is "key.cyanspeech." plus the action id, and the default input
            // comes from the action's declared input.
            KeyMapping binding = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.cyanspeech." + actionId,
                    inputType(action.defaultInput()),
                    inputCode(action.defaultInput()),
                    KEY_CATEGORY));
            keybindActions.put(binding, action.action());
        });
    }

    private InputConstants.Type inputType(CyanKeyInput input) {
        // Any non-mouse type is treated as a keyboard keysym.
        return input.type() == CyanKeyInput.Type.MOUSE ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM;
    }

    /**
     * Decodes codes such as "key.mouse.4" or "key.keyboard.k"; any shape it does not recognise
     * becomes the unknown input. Matching ignores case.
     */
    private int inputCode(CyanKeyInput input) {
        if (input.isUnknown()) {
            return InputConstants.UNKNOWN.getValue();
        }
        // Root locale keeps lowercasing independent of the default locale.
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
                    // The fallback is one above the unknown value, so an unparsable or negative
                    // number becomes the unknown value once the 1 is subtracted.
                    default -> parsePositiveInt(button, InputConstants.UNKNOWN.getValue() + 1) - 1;
                };
            }
            // A mouse input whose code lacks the "key.mouse." prefix becomes the unknown input.
            return InputConstants.UNKNOWN.getValue();
        }
        if (code.startsWith("key.keyboard.")) {
            return keyboardCode(code.substring("key.keyboard.".length()));
        }
        return InputConstants.UNKNOWN.getValue();
    }

    /**
     * Gets its argument already lowercased and stripped of the "key.keyboard." prefix. Named keys
     * come from the table; names not in the table are matched as single letters.
     */
    private int keyboardCode(String key) {
        return switch (key) {
            case "k" -> GLFW.GLFW_KEY_K;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left.shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "left.control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "left.alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "grave.accent" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            // GLFW letter codes are consecutive, so "m" is 12 past 'a' and gives GLFW_KEY_A + 12,
            // which is GLFW_KEY_M; digits or longer names become the unknown input.
            default -> key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z'
                    ? GLFW.GLFW_KEY_A + (key.charAt(0) - 'a')
                    : InputConstants.UNKNOWN.getValue();
        };
    }

    /**
     * Accepts zero and above; a negative number or non-numeric text returns the fallback.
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
        // With no local player the message is dropped.
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }

    private void sendActionBarMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            // The overlay message is shown in the action bar; with no player it is dropped.
            client.player.sendOverlayMessage(Component.literal(message));
        }
    }
}
