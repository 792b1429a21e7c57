// Stand-in helper (not a Minecraft class) for the host example: the Minecraft 1.21 game (intermediary names)
// under Fabric or Quilt. Quilt serves the Fabric loader and API, so both start the same way: the loader reads
// the fabric.mod.json files, runs the "client" entrypoints, then fires client command registration; Mod Menu
// opens the "modmenu" entrypoints' config screen.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class LegacyHostGame implements HostGame {
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final StandInCanvas canvas = new StandInCanvas(WIDTH, HEIGHT, 2);
    private class_310 client;
    private int mouseX;
    private int mouseY;

    @Override
    public void start(String loader, String minecraftVersion, Path gameDirectory, PrintStream output) {
        ClientCommandRegistrationCallback.EVENT.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientSendMessageEvents.CHAT.clear();
        class_304.forgetAll();
        FabricLoader fabric = FabricLoader.install(gameDirectory, minecraftVersion,
                "quilt".equals(loader) ? "quilt_loader" : "fabricloader", Thread.currentThread().getContextClassLoader());
        client = class_310.start(new class_746(output), WIDTH, HEIGHT);
        fabric.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        // Fabric API passes a registry access as the second argument, but this stub passes null.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(dispatcher, null));
    }

    @Override
    public void command(String commandLine) throws Exception {
        dispatcher.execute(commandLine);
    }

    @Override
    public List<String> complete(String partialCommand) throws Exception {
        return dispatcher.getCompletionSuggestions(partialCommand).join().getList().stream().map(Suggestion::getText).toList();
    }

    @Override
    public void chat(String text) {
        ClientSendMessageEvents.CHAT.listeners().forEach(listener -> listener.onSendChatMessage(text));
    }

    /** A press reaches the key bindings only while no screen is open, as in the game; polling sees it always. */
    @Override
    public void input(String input, boolean down) {
        int code = HostGame.inputCode(input);
        boolean mouse = input.startsWith("key.mouse.");
        if (!mouse) {
            client.method_22683().key(code, down);
        }
        if (down && client.field_1755 == null) {
            class_304.press(mouse ? class_3675.class_307.field_1672 : class_3675.class_307.field_1668, code);
        }
    }

    @Override
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
    }

    /** Mod Menu makes each "modmenu" entrypoint's screen with the open screen as its parent. */
    @Override
    @SuppressWarnings("unchecked")
    public void openMenu() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<class_437> factory = (ConfigScreenFactory<class_437>) api.getModConfigScreenFactory();
            client.method_1507(factory.create(client.field_1755));
        }
    }

    @Override
    public void render() {
        canvas.clear();
        if (client.field_1755 != null) {
            client.field_1755.method_25394(new class_332(canvas), mouseX, mouseY, 0.0F);
        }
    }

    @Override
    public String screen() {
        return client.field_1755 == null ? null : client.field_1755.getClass().getName();
    }

    @Override
    public void mousePressed(double x, double y, int button) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (client.field_1755 != null) {
            client.field_1755.method_25402(new class_11909(x, y, new class_11910(button)), false);
        }
    }

    @Override
    public void mouseReleased(double x, double y, int button) {
        if (client.field_1755 != null) {
            client.field_1755.method_25406(new class_11909(x, y, new class_11910(button)));
        }
    }

    @Override
    public void typed(String text) {
        for (char character : text.toCharArray()) {
            if (client.field_1755 != null) {
                client.field_1755.method_25400(character);
            }
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (client.field_1755 != null) {
            client.field_1755.method_25404(keyCode, 0);
        }
    }

    @Override
    public void scrolled(double x, double y, double amount) {
        if (client.field_1755 != null) {
            client.field_1755.method_25401(x, y, 0.0, amount);
        }
    }

    @Override
    public StandInCanvas canvas() {
        return canvas;
    }
}
