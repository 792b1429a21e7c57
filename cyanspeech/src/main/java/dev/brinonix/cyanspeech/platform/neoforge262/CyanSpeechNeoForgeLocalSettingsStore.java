/*
 * Persists the speech settings as pretty-printed JSON in cyanspeech/settings.json under the game's
 * config directory. load reads that file through the speech settings codec. Only when it is not a
 * regular file does load try keybinds.json, converting it from the core keybind format. Both paths
 * turn parse errors, IO errors and a null decoded result into an empty Optional, so a broken
 * settings.json never falls through to keybinds.json.
 */
package dev.brinonix.cyanspeech.platform.neoforge262;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.brinonix.cyancore.keybind.settings.CyanKeybindSettingsCodec;
import dev.brinonix.cyanspeech.CyanSpeechSettings;
import dev.brinonix.cyanspeech.CyanSpeechSettingsCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.neoforged.fml.loading.FMLPaths;

final class CyanSpeechNeoForgeLocalSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private CyanSpeechNeoForgeLocalSettingsStore() {
    }

    static Optional<CyanSpeechSettings> load() {
        Path path = settingsPath();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                CyanSpeechSettingsCodec.SettingsDto dto = GSON.fromJson(reader, CyanSpeechSettingsCodec.SettingsDto.class);
                CyanSpeechSettings settings = CyanSpeechSettingsCodec.fromDto(dto);
                // A null from the codec becomes an empty Optional rather than being wrapped.
                return settings == null ? Optional.empty() : Optional.of(settings);
            } catch (RuntimeException | IOException ignored) {
                return Optional.empty();
            }
        }

        Path legacyPath = legacyPath();
        if (!Files.isRegularFile(legacyPath)) {
            return Optional.empty();
        }

        try (Reader reader = Files.newBufferedReader(legacyPath, StandardCharsets.UTF_8)) {
            CyanKeybindSettingsCodec.SettingsDto dto = GSON.fromJson(reader, CyanKeybindSettingsCodec.SettingsDto.class);
            CyanSpeechSettings settings = CyanSpeechSettingsCodec.fromLegacyKeybindDto(dto);
            return settings == null ? Optional.empty() : Optional.of(settings);
        } catch (RuntimeException | IOException ignored) {
            return Optional.empty();
        }
    }

    static void save(CyanSpeechSettings settings) {
        Path path = settingsPath();
        try {
            // Creating the cyanspeech folder first lets the very first save succeed; the writer
            // then replaces any existing file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CyanSpeechSettingsCodec.toDto(settings), writer);
            }
        } catch (IOException ignored) {
            // Saves are best-effort; a failed write is ignored.
        }
    }

    private static Path settingsPath() {
        return FMLPaths.CONFIGDIR.get().resolve("cyanspeech").resolve("settings.json");
    }

    private static Path legacyPath() {
        return FMLPaths.CONFIGDIR.get().resolve("cyanspeech").resolve("keybinds.json");
    }
}
