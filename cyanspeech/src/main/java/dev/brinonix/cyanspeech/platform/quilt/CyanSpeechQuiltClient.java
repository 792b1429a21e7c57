/*
 * Wires CyanSpeechMod into a Quilt client. onInitializeClient builds the Cyan runtime, sends its
 * feedback to the player, loads saved settings and initializes the mod. It then turns the
 * runtime's registered commands into Brigadier trees and copies its keybind actions. The finished
 * instance is stored in the static active field, and the static tick, chat and command hooks do
 * nothing until that field is set. Each client tick fires the runtime's tick events, checks every
 * keybind's default input for a fresh press, then advances runtime tasks.
 */
package dev.brinonix.cyanspeech.platform.quilt;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.brinonix.cyancore.api.command.CyanCommand;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.platform.fabric.FabricCyanBootstrap;
import dev.brinonix.cyancore.platform.fabric.FabricCyanRuntime;
import dev.brinonix.cyancore.platform.memory.MemoryCyanKeybinds;
import dev.brinonix.cyanspeech.CyanSpeechMod;
import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Quilt client wiring for cyanspeech.
 */
public final class CyanSpeechQuiltClient implements ClientModInitializer {
    /**
     * Instance the static hooks use. It is assigned only at the end of onInitializeClient, once
     * runtime and mod exist, so a hook that fires earlier sees null and returns.
     */
    private static CyanSpeechQuiltClient active;

    /**
     * Copy of the runtime's keybind actions keyed by action id, taken once in registerKeybinds.
     * Actions the runtime gains later are not polled.
     */
    private final Map<String, MemoryCyanKeybinds.KeybindAction> keybindActions = new HashMap<>();
    /**
     * Last observed down state for each action id. It is a one-element array so tickKeybindActions
     * can update it in place without writing back to the map.
     */
    private final Map<String, boolean[]> keybindState = new HashMap<>();

    private FabricCyanRuntime runtime;
    private CyanSpeechMod mod;

    @Override
    public void onInitializeClient() {
        runtime = (FabricCyanRuntime) FabricCyanBootstrap.fromGeneratedMetadata(CyanSpeechQuiltClient.class).buildRuntime();
        // The sinks are installed before mod.init, so feedback produced during initialization
        // already has somewhere to go.
        configureFeedback(runtime);

        mod = new CyanSpeechMod();
        // If saved settings load, they replace the mod's own before init; otherwise the mod keeps
        // its defaults. Later changes are persisted through the store's save.
        CyanSpeechQuiltLocalSettingsStore.load().ifPresent(mod::settings);
        mod.settingsWriter(CyanSpeechQuiltLocalSettingsStore::save);
        // Replaces the default mod held by CyanSpeechQuiltScreens, so screens built through create
        // share this instance.
        CyanSpeechQuiltScreens.mod(mod);
        runtime.fabricScreens().openSink(screen -> CyanSpeechQuiltScreens.open(screen, mod));
        mod.init(runtime);

        // Keybinds are copied here, after init, so actions registered by mod.init are included.
        // Commands are read later, when the registration callback fires.
        registerCommands(runtime);
        registerKeybinds(runtime);
        active = this;
        // Quilt serves Fabric API's client events, which call the tick and chat hooks below.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick((class_310) client));
        ClientSendMessageEvents.CHAT.register(CyanSpeechQuiltClient::handleOutgoingChat);
    }

    /**
     * Finds the client command callback by reflection, so there is no direct reference to that
     * API. If the class, its EVENT field or a one-argument register method cannot be found, the
     * exception is swallowed and the client runs without commands.
     */
    private void registerCommands(FabricCyanRuntime runtime) {
        try {
            Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback");
            Object event = callbackClass.getField("EVENT").get(null);
            Method registerMethod = eventRegisterMethod(event);

            // Proxy implementing the callback. equals, hashCode and toString are forwarded to this
            // client. A register call hands its first argument, the dispatcher, to
            // registerBrigadierCommands, and every other call returns null.
            Object listener = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if ("register".equals(method.getName()) && args != null && args.length >= 1) {
                    registerBrigadierCommands(args[0], runtime);
                }
                return null;
            });
            registerMethod.invoke(event, listener);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Command API availability is runtime-dependent.
        }
    }

    @SuppressWarnings("unchecked")
    private void registerBrigadierCommands(Object dispatcherObject, FabricCyanRuntime runtime) {
        // The dispatcher arrives untyped from the proxy and is treated as having Object sources;
        // no command here reads its source.
        CommandDispatcher<Object> dispatcher = (CommandDispatcher<Object>) dispatcherObject;
        runtime.fabricCommands().registeredCommands().forEach((name, command) -> {
            // The main command gets a full tree, and each branch rebuilds the input string the
            // CyanCommand expects. For example, /cyanspeech say hello there passes "say hello
            // there", and /cyanspeech voice passes "voice". The trailing greedy text argument
            // catches free input, so /cyanspeech hi passes "hi". Brigadier prefers a matching
            // literal child, so enable or say still choose their own branches.
            if ("cyanspeech".equals(name)) {
                dispatcher.register(LiteralArgumentBuilder.<Object>literal(name)
                        .executes(context -> command.run(() -> ""))
                        .then(LiteralArgumentBuilder.<Object>literal("enable")
                                .executes(context -> command.run(() -> "enable")))
                        .then(LiteralArgumentBuilder.<Object>literal("disable")
                                .executes(context -> command.run(() -> "disable")))
                        .then(LiteralArgumentBuilder.<Object>literal("toggle")
                                .executes(context -> command.run(() -> "toggle")))
                        .then(LiteralArgumentBuilder.<Object>literal("say")
                                .then(RequiredArgumentBuilder.<Object, String>argument("text", StringArgumentType.greedyString())
                                        .executes(context -> command.run(() -> "say " + StringArgumentType.getString(context, "text"))))
                        )
                        .then(LiteralArgumentBuilder.<Object>literal("voice")
                                .executes(context -> command.run(() -> "voice"))
                                .then(RequiredArgumentBuilder.<Object, String>argument("model", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestVoiceModels(builder))
                                        .executes(context -> command.run(() -> "voice " + StringArgumentType.getString(context, "model")))))
                        .then(settingsCommand("settings", command))
                        .then(settingsCommand("options", command))
                        .then(RequiredArgumentBuilder.<Object, String>argument("text", StringArgumentType.greedyString())
                                .executes(context -> command.run(() -> StringArgumentType.getString(context, "text"))))
                );
                return;
            }
            // The namespaced voice and settings commands pass only their arguments, without a
            // leading subcommand word.
            if ("cyanspeech:voice".equals(name)) {
                dispatcher.register(voiceCommandRoot(name, command));
                return;
            }
            if ("cyanspeech:settings".equals(name) || "cyanspeech:options".equals(name)) {
                dispatcher.register(settingsCommandRoot(name, command));
                return;
            }
            // Any other name accepts nothing or one greedy argument, passed through as typed. For
            // example, /foo a b passes "a b".
            dispatcher.register(LiteralArgumentBuilder.<Object>literal(name)
                    .executes(context -> command.run(() -> ""))
                    .then(RequiredArgumentBuilder.<Object, String>argument("input", StringArgumentType.greedyString())
                            .executes(context -> command.run(() -> StringArgumentType.getString(context, "input")))));
        });
    }

    /**
     * Returns the first public one-argument method named register on the event's runtime class.
     * The parameter type is not checked.
     */
    private static Method eventRegisterMethod(Object event) throws NoSuchMethodException {
        for (Method method : event.getClass().getMethods()) {
            if ("register".equals(method.getName()) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new NoSuchMethodException("register");
    }

    /**
     * Builds the settings or options branch under the main command, putting the literal in front
     * of the passed string. For example, /cyanspeech options chat off passes "options chat off",
     * and a bare options passes "options". A name with no value has no executes, so it does not
     * run.
     */
    private static LiteralArgumentBuilder<Object> settingsCommand(String literal, CyanCommand command) {
        return LiteralArgumentBuilder.<Object>literal(literal)
                .executes(context -> command.run(() -> literal))
                .then(RequiredArgumentBuilder.<Object, String>argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(RequiredArgumentBuilder.<Object, String>argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> literal + " " + StringArgumentType.getString(context, "name")
                                        + " " + StringArgumentType.getString(context, "value")))));
    }

    /**
     * Bare /cyanspeech:voice passes ""; with one model word, only that word is passed.
     */
    private static LiteralArgumentBuilder<Object> voiceCommandRoot(String literal, CyanCommand command) {
        return LiteralArgumentBuilder.<Object>literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(RequiredArgumentBuilder.<Object, String>argument("model", StringArgumentType.word())
                        .suggests((context, builder) -> suggestVoiceModels(builder))
                        .executes(context -> command.run(() -> StringArgumentType.getString(context, "model"))));
    }

    /**
     * Same shape as settingsCommand but with no literal prefix, so /cyanspeech:settings chat on
     * passes "chat on".
     */
    private static LiteralArgumentBuilder<Object> settingsCommandRoot(String literal, CyanCommand command) {
        return LiteralArgumentBuilder.<Object>literal(literal)
                .executes(context -> command.run(() -> ""))
                .then(RequiredArgumentBuilder.<Object, String>argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggestSettings(builder))
                        .then(RequiredArgumentBuilder.<Object, String>argument("value", StringArgumentType.word())
                                .suggests((context, builder) -> suggestSettingValues(StringArgumentType.getString(context, "name"), builder))
                                .executes(context -> command.run(() -> StringArgumentType.getString(context, "name")
                                        + " " + StringArgumentType.getString(context, "value")))));
    }

    private static CompletableFuture<Suggestions> suggestSettings(SuggestionsBuilder builder) {
        builder.suggest("voice");
        builder.suggest("svc");
        builder.suggest("local");
        builder.suggest("chat");
        return builder.buildFuture();
    }

    /**
     * Chooses values from the name already parsed. voice or model get voice model names, svc,
     * local and chat get on and off, and any other name gets no suggestions.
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

    /**
     * Offers every name from CyanSpeechSettings.voiceModels(). The main voice branch, the
     * namespaced voice root and the voice or model setting values all use it.
     */
    private static CompletableFuture<Suggestions> suggestVoiceModels(SuggestionsBuilder builder) {
        CyanSpeechSettings.voiceModels().forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Client tick hook used to emit Cyan event/task progress and dispatch local keybind actions.
     */
    public static void tick(class_310 client) {
        CyanSpeechQuiltClient current = active;
        if (current == null || current.runtime == null || current.mod == null) {
            return;
        }
        // Order on each tick: the runtime's client tick events, then keybind polling, then runtime
        // tasks.
        current.runtime.fabricEvents().fireClientTick(client);
        current.tickKeybindActions(client);
        current.runtime.tickTasks();
    }

    /**
     * Routes a typed slash command through the Cyan command facade.
     *
     * @param commandLine command line without leading slash
     * @return true when the command was handled by cyanspeech
     */
    public static boolean handleCommand(String commandLine) {
        CyanSpeechQuiltClient current = active;
        if (current == null || current.runtime == null) {
            return false;
        }
        // Null and blank lines are rejected. The name is the text before the first space, and the
        // rest, trimmed, is the input. For example, " cyanspeech:voice  abc " gives the name
        // cyanspeech:voice and the input "abc", while "cyanspeech" alone gives the input "".
        String trimmed = commandLine == null ? "" : commandLine.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        int splitAt = trimmed.indexOf(' ');
        String name = splitAt >= 0 ? trimmed.substring(0, splitAt) : trimmed;
        String input = splitAt >= 0 ? trimmed.substring(splitAt + 1).trim() : "";
        CyanCommand command = current.runtime.fabricCommands().registeredCommands().get(name);
        if (command == null) {
            return false;
        }
        // The command's result is discarded; true only means a command with this exact name was
        // found and run.
        command.run(() -> input);
        return true;
    }

    /**
     * Passes an outgoing chat message to the mod for speech playback.
     */
    public static void handleOutgoingChat(String message) {
        CyanSpeechQuiltClient current = active;
        if (current == null || current.mod == null) {
            return;
        }
        // A playback failure is reported through sendActionBarMessage with the failure's message
        // appended.
        current.mod.speakChatMessage(message, failure -> current.sendActionBarMessage("§ecyanspeech playback failed: " + failure.getMessage()));
    }

    /**
     * Each severity gets its own § formatting prefix. Info goes through sendChatMessage; warnings
     * and errors go through sendActionBarMessage.
     */
    private void configureFeedback(FabricCyanRuntime runtime) {
        runtime.fabricFeedback().infoSink(message -> sendChatMessage("§a" + message));
        runtime.fabricFeedback().warnSink(message -> sendActionBarMessage("§e" + message));
        runtime.fabricFeedback().errorSink(message -> sendActionBarMessage("§c" + message));
    }

    private void registerKeybinds(FabricCyanRuntime runtime) {
        keybindActions.putAll(runtime.fabricKeybinds().registeredActions());
    }

    /**
     * Maps an input to a GLFW code, with -1 as the skip value for unknown inputs, unsupported
     * names and any other prefix. For example, key.keyboard.space gives GLFW_KEY_SPACE.
     */
    private int inputCode(CyanKeyInput input) {
        if (input.isUnknown()) {
            return -1;
        }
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
                    // Unparseable or negative numbers fall back to 0, which becomes -1, the skip
                    // value. For example, key.mouse.banana and key.mouse.0 both give -1.
                    default -> parsePositiveInt(button, 0) - 1;
                };
            }
            return -1;
        }
        if (code.startsWith("key.keyboard.")) {
            return keyboardCode(code.substring("key.keyboard.".length()));
        }
        return -1;
    }

    /**
     * Only the listed names and single letters a to z resolve. Letters rely on GLFW's consecutive
     * letter codes, so "d" gives GLFW_KEY_A + 3. Anything else, such as "1" or "enter", gives -1,
     * and that keybind is skipped.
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
            default -> key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z'
                    ? GLFW.GLFW_KEY_A + (key.charAt(0) - 'a')
                    : -1;
        };
    }

    /**
     * Gives the fallback for non-numbers, values too large for an int and negatives; zero is
     * accepted.
     */
    private int parsePositiveInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * While client.field_1724 is null, the message is dropped, not queued.
     */
    private void sendChatMessage(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    /**
     * Same as sendChatMessage, except that method_7353 receives true instead of false.
     */
    private void sendActionBarMessage(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    /**
     * Each action runs only on a tick where its input is down and was up on the previous tick, so
     * holding the input does not repeat it. Only the default input is checked, and inputs that map
     * to -1 never get a state entry.
     */
    private void tickKeybindActions(class_310 client) {
        for (Map.Entry<String, MemoryCyanKeybinds.KeybindAction> entry : keybindActions.entrySet()) {
            CyanKeyInput input = entry.getValue().defaultInput();
            int code = inputCode(input);
            if (code == -1) {
                continue;
            }
            boolean isDown = isInputDown(client, input, code);
            boolean[] state = keybindState.computeIfAbsent(entry.getKey(), ignored -> new boolean[1]);
            boolean wasDown = state[0];
            state[0] = isDown;
            if (isDown && !wasDown) {
                entry.getValue().action().run();
            }
        }
    }

    private boolean isInputDown(class_310 client, CyanKeyInput input, int code) {
        // Mouse buttons are read directly from GLFW using the handle from
        // method_22683().method_4490(); keys go through class_3675.method_15987 with the same
        // code.
        long window = client.method_22683().method_4490();
        return input.type() == CyanKeyInput.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, code) == GLFW.GLFW_PRESS
                : class_3675.method_15987(client.method_22683(), code);
    }
}
