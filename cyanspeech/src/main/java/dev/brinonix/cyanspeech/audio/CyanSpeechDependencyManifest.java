/*
 * Describes the speech runtime's external files, which are read from a bundled properties resource
 * while the class initializes, and exposes them as validated Dependency records. Each id supplies
 * a label, a relative path, an optional bundled resource, pipe-separated source URIs and accepted
 * SHA-256 hashes. A missing resource or required property throws during static initialization, so
 * the class cannot be used at all. runtimeDirectory chooses the root folder, and Dependency.target
 * places each file safely under it.
 */
package dev.brinonix.cyanspeech.audio;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CyanSpeechDependencyManifest {
    public static final String PIPER_RUNTIME_ID = "piper-jni-runtime";
    public static final String VOICE_MODEL_ID = "piper-voice-model";
    public static final String VOICE_MODEL_CONFIG_ID = "piper-voice-model-config";

    /**
     * BY_ID below looks entries up by position, so this order must match the ids paired there.
     */
    private static final List<Dependency> DEPENDENCIES = List.of(
            load(PIPER_RUNTIME_ID),
            load(VOICE_MODEL_ID),
            load(VOICE_MODEL_CONFIG_ID)
    );
    private static final Map<String, Dependency> BY_ID = Map.of(
            PIPER_RUNTIME_ID, DEPENDENCIES.get(0),
            VOICE_MODEL_ID, DEPENDENCIES.get(1),
            VOICE_MODEL_CONFIG_ID, DEPENDENCIES.get(2)
    );

    private CyanSpeechDependencyManifest() {
    }

    private static Dependency load(String id) {
        // The nested holder loads the properties the first time this line runs, which happens
        // while DEPENDENCIES is being built.
        var properties = PropertiesHolder.PROPERTIES;
        // The resource key is optional, and a blank value is stored as null.
        String resource = properties.getProperty(id + ".resource");
        return new Dependency(
                id,
                required(properties, id + ".label"),
                Path.of(required(properties, id + ".path")),
                resource == null || resource.isBlank() ? null : resource,
                split(required(properties, id + ".sources")).stream().map(URI::create).toList(),
                split(required(properties, id + ".sha256"))
        );
    }

    /**
     * Splits on '|', trims the parts and drops empty ones, so "a | b||" gives [a, b].
     */
    private static List<String> split(String value) {
        return Arrays.stream(value.split("\\|"))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .toList();
    }

    private static String required(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing cyanspeech dependency manifest property: " + key);
        }
        return value;
    }

    private static final class PropertiesHolder {
        private static final Properties PROPERTIES = loadProperties();

        private static Properties loadProperties() {
            var properties = new Properties();
            // Uses an absolute classpath path, so the resource is found from the classpath root
            // and not next to this class.
            try (var input = CyanSpeechDependencyManifest.class.getResourceAsStream("/cyanspeech/dependencies.properties")) {
                if (input == null) {
                    throw new IllegalStateException("Missing cyanspeech dependency manifest resource");
                }
                properties.load(input);
                return properties;
            } catch (IOException ex) {
                throw new IllegalStateException("Could not load cyanspeech dependency manifest", ex);
            }
        }
    }

    public static List<Dependency> dependencies() {
        return DEPENDENCIES;
    }

    public static Dependency dependency(String id) {
        Dependency dependency = BY_ID.get(id);
        if (dependency == null) {
            throw new IllegalArgumentException("Unknown cyanspeech dependency: " + id);
        }
        return dependency;
    }

    public static Path runtimeDirectory() {
        // Lookup order is the system property, then the environment variable, then
        // user.dir/cyanspeech/voice-runtime, with user.dir defaulting to ".".
        String override = System.getProperty("cyanspeech.voiceRuntimeDir");
        if (override == null || override.isBlank()) {
            override = System.getenv("CYANSPEECH_VOICE_RUNTIME_DIR");
        }
        if (override != null && !override.isBlank()) {
            return Path.of(override).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize()
                .resolve("cyanspeech")
                .resolve("voice-runtime");
    }

    public record Dependency(String id, String label, Path relativePath, String bundledResource, List<URI> sources, List<String> acceptedSha256) {
        public Dependency {
            id = requireText(id, "id");
            label = requireText(label, "label");
            // startsWith compares whole name elements, so "../x" is rejected here. An inner
            // "a/../../x" passes this check and is caught later by target.
            if (relativePath == null || relativePath.isAbsolute() || relativePath.startsWith("..")) {
                throw new IllegalArgumentException("Dependency relativePath must remain inside the runtime directory");
            }
            // Copying stops later changes to the caller's lists from reaching the record. The copy
            // also throws on null lists or null elements.
            sources = List.copyOf(sources);
            acceptedSha256 = List.copyOf(acceptedSha256);
            if (sources.isEmpty() || acceptedSha256.isEmpty()) {
                throw new IllegalArgumentException("Dependency sources and hashes must not be empty");
            }
            // Each hash must be exactly 64 hex digits in any letter case.
            if (acceptedSha256.stream().anyMatch(hash -> !hash.matches("(?i)[0-9a-f]{64}"))) {
                throw new IllegalArgumentException("Dependency hashes must be 64-character SHA-256 values");
            }
        }

        public Path target(Path runtimeDirectory) {
            Path root = runtimeDirectory.toAbsolutePath().normalize();
            // Normalizing after resolving exposes escapes. For example, root /r with "a/../../x"
            // gives /x, which is rejected.
            Path target = root.resolve(relativePath).normalize();
            if (!target.startsWith(root)) {
                throw new IllegalStateException("Dependency target escapes the runtime directory: " + target);
            }
            return target;
        }

        public URI primarySource() {
            // Returns the first source in manifest order. The constructor guarantees at least one
            // exists.
            return sources.get(0);
        }

        private static String requireText(String value, String name) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException(name + " must not be blank");
            }
            return value;
        }
    }
}
