/*
 * Wires the CyanSpeech mod into the Fabric client. It builds the core runtime and routes its info,
 * warning and error feedback into chat or the action bar. It then creates the mod with any saved
 * settings and hooks the player's outgoing chat into speech playback. Commands and keybinds
 * declared in the runtime become Brigadier command trees and game key bindings, and each command
 * path is reduced to one string handed to CyanCommand.run. Registered bindings are kept in
 * keybindActions and polled at the end of every client tick, between the runtime's client-tick
 * event and its queued tasks.
 */
package dev.brinonix.cyanspeech.platform.fabric;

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
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class CyanSpeechFabricClient implements ClientModInitializer {
    /**
     * Category shared by every binding registered in registerKeybinds, built from the identifier
     * "cyanspeech:keys".
     */
    private static final class_304.class_11900 KEY_CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("cyanspeech", "keys"));

    /**
     * Filled by registerKeybinds and read every tick; insertion order means actions whose keys
     * fired in the same tick run in registration order.
     */
    private final Map<class_304, Runnable> keybindActions = new LinkedHashMap<>();

    @Override
    public void onInitializeClient() {
        // The cast is needed because the sink, command, keybind and screen accessors used below
        // are called on FabricCyanRuntime.
        FabricCyanRuntime runtime = (FabricCyanRuntime) FabricCyanBootstrap.fromGeneratedMetadata(CyanSpeechFabricClient.class).buildRuntime();
        configureFeedback(runtime);

        CyanSpeechMod mod = new CyanSpeechMod();
        // A missing, unreadable or unconvertible settings file makes load return empty, which
        // leaves the mod's own defaults in place; later settings changes are written back through
        // CyanSpeechLocalSettingsStore.save.
        CyanSpeechLocalSettingsStore.load().ifPresent(mod::settings);
        mod.settingsWriter(CyanSpeechLocalSettingsStore::save);
        // Publishes this instance so the Mod Menu factory, which reads CyanSpeechScreens.mod(),
        // configures this mod rather than the instance CyanSpeechScreens starts with.
        CyanSpeechScreens.mod(mod);
        // Screens the runtime asks to open are wrapped for this mod and shown on top of the
        // client's current screen.
        runtime.fabricScreens().openSink(screen -> CyanSpeechScreens.open(screen, mod));
        // init receives the runtime only after the loaded settings, the settings writer and the
        // screen sink are attached.
        mod.init(runtime);

        // Each chat message the player sends is offered to the mod for speech; a playback failure
        // is shown on the action bar with the exception's message instead of being thrown.
        ClientSendMessageEvents.CHAT.register(message -> {
            mod.speakChatMessage(message, failure ->
                    sendActionBarMessage("\u00a7ecyanspeech playback failed: " + failure.getMessage()));
        });

        // Keybinds are read from the runtime right away, after mod.init; registeredCommands is
        // only read later, when Fabric fires the command registration callback.
        registerCommands(runtime);
        registerKeybinds(runtime);

        // Order within a tick: the runtime's client-tick event, then pressed keybind actions, then
        // the runtime's queued tasks.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            runtime.fabricEvents().fireClientTick(client);
            keybindActions.forEach((binding, action) -> {
                // The action runs once for each true result from method_1436, stopping at the
                // first false, so more than one press in a tick is not merged into one.
                while (binding.method_1436()) {
                    action.run();
                }
            });
            runtime.tickTasks();
        });
    }

    /**
     * Info goes to chat and warnings and errors to the action bar, each with its own formatting
     * prefix; all three are dropped when no player is present.
     */
    private void configureFeedback(FabricCyanRuntime runtime) {
        runtime.fabricFeedback().infoSink(message -> sendChatMessage("\u00a7a" + message));
        runtime.fabricFeedback().warnSink(message -> sendActionBarMessage("\u00a7e" + message));
        runtime.fabricFeedback().errorSink(message -> sendActionBarMessage("\u00a7c" + message));
    }

    private void registerCommands(FabricCyanRuntime runtime) {
        // Three command names get custom trees. Every other name gets a generic root that passes
        // either "" or the rest of the line as one string.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                runtime.fabricCommands().registeredCommands().forEach((name, command) -> {
                    // Each path becomes one argument string, for example "/cyanspeech say hi
                    // there" runs the command with "say hi there". Brigadier tries a literal child
                    // when the next word matches its name, so the trailing greedy "text" argument
                    // only catches input such as "/cyanspeech hello", which passes "hello".
                    if ("cyanspeech".equals(name)) {
                        dispatcher.register(ClientCommandManager.literal(name)
                                .executes(context -> command.run(() -> ""))
                                .then(ClientCommandManager.literal("enable")
                                        .executes(context -> command.run(() -> "enable")))
                                .then(ClientCommandManager.literal("disable")
                                        .executes(context -> command.run(() -> "disable")))
                                .then(ClientCommandManager.literal("toggle")
                                        .executes(context -> command.run(() -> "toggle")))
                                .then(ClientCommandManager.literal("say")
                                        .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                                                .executes(context -> command.run(() -> "say " + StringArgumentType.getString(context, "text")))))
                                .then(ClientCommandManager.literal("voice")
                                        .executes(context -> command.run(() -> "voice"))
                                        .then(ClientCommandManager.argument("model", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestVoiceModels(builder))
                                                .executes(context -> command.run(() -> "voice " + StringArgumentType.getString(context, "model")))))
                                .then(settingsCommand("settings", command))
                                .then(settingsCommand("options", command))
                                .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "text")))));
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
                    // Generic fallback: "/name a b" passes "a b", and the bare "/name" passes "".
                    dispatcher.register(ClientCommandManager.literal(name)
                            .executes(context -> command.run(() -> ""))
                            .then(ClientCommandManager.argument("input", StringArgumentType.greedyString())
                                    .executes(context -> command.run(() -> StringArgumentType.getString(context, "input")))));
                }));
    }

    /**
     * Same name/value shape as settingsCommandRoot, but the literal is kept as a prefix.
     * "/cyanspeech options chat off" yields "options chat off", and a bare "/cyanspeech options"
     * yields "options".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> settingsCommand(String literal, CyanCommand command) {
        return ClientCommandManager.literal(literal)
                .executes(context -> command.run(() -> literal))
                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(ClientCommandManager.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> literal + " "
                                        + StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * The root's own name already selects the voice action, so only the model word, or "" when
     * none is given, reaches the command.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> voiceCommandRoot(String literal, CyanCommand command) {
        return ClientCommandManager.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(ClientCommandManager.argument("model", StringArgumentType.word())
                        .suggests((context, builder) -> suggestVoiceModels(builder))
                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "model"))));
    }

    /**
     * Passes "name value" with no prefix, for example "/cyanspeech:settings local on" yields
     * "local on".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> settingsCommandRoot(String literal, CyanCommand command) {
        return ClientCommandManager.literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(ClientCommandManager.argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> StringArgumentType.getString(context, "name") + " "
                                        + StringArgumentType.getString(context, "value")))));
    }

    /**
     * A fixed list of setting names for tab completion; it does not consult the mod's current
     * settings.
     */
    private static CompletableFuture<Suggestions> suggestSettings(SuggestionsBuilder builder) {
        builder.suggest("voice");
        builder.suggest("svc");
        builder.suggest("local");
        builder.suggest("chat");
        return builder.buildFuture();
    }

    /**
     * "model" is accepted here as another name for "voice" although suggestSettings does not offer
     * it. Any other name yields an empty suggestion list.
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
        // Model names are fetched again on every completion request.
        CyanSpeechSettings.voiceModels().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private void registerKeybinds(FabricCyanRuntime runtime) {
        // Each action id becomes the translation key "key.cyanspeech.<id>" with the action's
        // default input, and the returned binding is the key the tick loop polls.
        runtime.fabricKeybinds().registeredActions().forEach((actionId, action) -> {
            class_304 binding = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.cyanspeech." + actionId,
                    inputType(action.defaultInput()),
                    inputCode(action.defaultInput()),
                    KEY_CATEGORY
            ));
            keybindActions.put(binding, action.action());
        });
    }

    private class_3675.class_307 inputType(CyanKeyInput input) {
        // Any type other than MOUSE is registered as a keyboard key.
        return input.type() == CyanKeyInput.Type.MOUSE ? class_3675.class_307.field_1672 : class_3675.class_307.field_1668;
    }

    /**
     * Converts a key name such as "key.keyboard.k" or "key.mouse.4" into a numeric code; -1 marks
     * an unbound or unrecognised key.
     */
    private int inputCode(CyanKeyInput input) {
        if (input.isUnknown()) {
            return -1;
        }
        // Lowercasing with Locale.ROOT makes matching independent of case and of the default
        // locale, so "KEY.KEYBOARD.K" still matches.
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
                    // Text that is not an integer, or is negative, falls back to 0 and so gives
                    // -1; "0" also gives -1.
                    default -> parsePositiveInt(button, 0) - 1;
                };
            }
            // A mouse input without the "key.mouse." prefix is left unbound.
            return -1;
        }
        if (code.startsWith("key.keyboard.")) {
            return keyboardCode(code.substring("key.keyboard.".length()));
        }
        // Likewise, a keyboard input without the "key.keyboard." prefix is left unbound.
        return -1;
    }

    private int keyboardCode(String key) {
        return switch (key) {
            case "grave.accent" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left.shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "left.control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "left.alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "k" -> GLFW.GLFW_KEY_K;
            // A single letter a-z maps to GLFW_KEY_A plus its offset, for example "c" becomes
            // GLFW_KEY_A + 2; digits and other keys are unbound.
            default -> key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z' ? GLFW.GLFW_KEY_A + (key.charAt(0) - 'a') : -1;
        };
    }

    /**
     * Zero and positive values are returned as parsed. Negatives, empty text and numbers outside
     * the int range return the fallback.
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
        class_310 client = class_310.method_1551();
        // The message is dropped silently while field_1724 is null.
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    private void sendActionBarMessage(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            // Differs from sendChatMessage only in the true passed as the second argument.
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }
}
