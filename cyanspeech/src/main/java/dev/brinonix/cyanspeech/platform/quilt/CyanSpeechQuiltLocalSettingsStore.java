/*
 * Loads settings from cyanspeech/settings.json in the Quilt config directory. If that file is
 * absent, it converts the older keybinds.json from the same folder through the legacy keybind
 * codec. Saving always writes settings.json and never keybinds.json, so after the first save the
 * legacy file is no longer read. Load failures give an empty Optional and save failures are
 * ignored, so neither call throws for a bad file.
 */
package dev.brinonix.cyanspeech.platform.quilt;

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

import org.quiltmc.loader.api.QuiltLoader;

/**
 * Local JSON settings store for CyanSpeech on Quilt.
 */
final class CyanSpeechQuiltLocalSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private CyanSpeechQuiltLocalSettingsStore() {
    }

    static Optional<CyanSpeechSettings> load() {
        Path path = settingsPath();
        // If settings.json exists but cannot be read or parsed, the result is empty and the legacy
        // file is not tried.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                CyanSpeechSettingsCodec.SettingsDto dto = GSON.fromJson(reader, CyanSpeechSettingsCodec.SettingsDto.class);
                CyanSpeechSettings settings = CyanSpeechSettingsCodec.fromDto(dto);
                // A null result from the codec, for example from an empty file read as a null DTO,
                // also gives an empty Optional rather than an exception.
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
            // Creates the cyanspeech folder on first save; the writer then replaces the whole
            // file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CyanSpeechSettingsCodec.toDto(settings), writer);
            }
        } catch (IOException ignored) {
            // Best-effort local persistence; save failures are ignored.
        }
    }

    private static Path settingsPath() {
        return QuiltLoader.getConfigDir()
                .resolve("cyanspeech")
                .resolve("settings.json");
    }

    private static Path legacyPath() {
        return QuiltLoader.getConfigDir()
                .resolve("cyanspeech")
                .resolve("keybinds.json");
    }
}
