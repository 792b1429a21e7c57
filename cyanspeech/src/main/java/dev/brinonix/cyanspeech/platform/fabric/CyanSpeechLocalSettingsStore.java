/*
 * Reads and writes the mod's settings as pretty-printed JSON in cyanspeech/settings.json under the
 * Fabric config directory. load prefers that file and falls back to cyanspeech/keybinds.json, read
 * through the core keybind DTO and converted with fromLegacyKeybindDto. save always writes
 * settings.json, so a legacy setup moves there on the first save. Read failures and null
 * conversions yield an empty Optional rather than an exception.
 */
package dev.brinonix.cyanspeech.platform.fabric;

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

import net.fabricmc.loader.api.FabricLoader;

final class CyanSpeechLocalSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private CyanSpeechLocalSettingsStore() {
    }

    static Optional<CyanSpeechSettings> load() {
        Path path = settingsPath();
        // If settings.json exists but cannot be read or converted, the legacy file is not
        // consulted and the result is empty.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                CyanSpeechSettingsCodec.SettingsDto dto = GSON.fromJson(reader, CyanSpeechSettingsCodec.SettingsDto.class);
                CyanSpeechSettings settings = CyanSpeechSettingsCodec.fromDto(dto);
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
            // Creates the cyanspeech config folder on first save. Only IOException is swallowed,
            // so an unchecked exception from toDto reaches the caller.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CyanSpeechSettingsCodec.toDto(settings), writer);
            }
        } catch (IOException ignored) {
            // Saving is best-effort; write failures are ignored.
        }
    }

    private static Path settingsPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("cyanspeech").resolve("settings.json");
    }

    private static Path legacyPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("cyanspeech").resolve("keybinds.json");
    }
}
