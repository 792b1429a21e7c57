package dev.brinonix.cyanspeech.platform.fabric26;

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

/**
 * Stores speech settings as pretty-printed JSON at cyanspeech/settings.json in the Fabric config
 * directory, converting through the codec's DTO. Loading reads settings.json when it exists. Only
 * when it is absent does loading read the older keybinds.json and convert it with
 * fromLegacyKeybindDto. Any read or parse error, and any null conversion, gives an empty Optional.
 * Saving always writes settings.json, so once a save has happened the legacy file is no longer
 * read.
 */
final class CyanSpeechFabric26LocalSettingsStore {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private CyanSpeechFabric26LocalSettingsStore() {
    }

    static Optional<CyanSpeechSettings> load() {
        Path path = settingsPath();
        // A settings.json that exists but cannot be read or parsed yields empty without falling
        // back to the legacy file.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                CyanSpeechSettingsCodec.SettingsDto dto = GSON.fromJson(reader, CyanSpeechSettingsCodec.SettingsDto.class);
                CyanSpeechSettings settings = CyanSpeechSettingsCodec.fromDto(dto);
                // A null result from the codec, for example from a null DTO, gives empty.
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
            // Creates the cyanspeech config folder if needed so the first save can succeed.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CyanSpeechSettingsCodec.toDto(settings), writer);
            }
        } catch (IOException ignored) {
            // Write failures are silently ignored.
        }
    }

    private static Path settingsPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("cyanspeech").resolve("settings.json");
    }

    private static Path legacyPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("cyanspeech").resolve("keybinds.json");
    }
}
