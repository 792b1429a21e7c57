/*
 * Builds, once at class load, an immutable list of speaker voices for a multi-speaker Piper model
 * and resolves loose voice id strings to entries in that list. The list comes from the
 * speaker_id_map in the model's JSON config, read first from the classpath and then from candidate
 * file paths; if neither yields speakers, 904 voices are generated by index instead. Static
 * initialisation depends on declaration order: VOICES must be built before VOICE_IDS, the alias
 * index and the default id are derived from it. Lookup normalizes the input, then tries exact
 * aliases, indexed forms, bare digits and LibriTTS ids in that order.
 */
package dev.brinonix.cyanspeech;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stable voice ids for the bundled Piper LibriTTS-R multi-speaker model.
 */
public final class CyanSpeechVoiceCatalog {
    private static final Gson GSON = new Gson();
    public static final String DEFAULT_MODEL_NAME = "en_US-libritts_r-medium";
    private static final String MODEL_CONFIG_RESOURCE = "cyanspeech/voice-runtime/models/" + DEFAULT_MODEL_NAME + ".onnx.json";
    private static final int LIBRITTS_SPEAKERS = 904;
    /**
     * Matched against already normalized keys, so underscores have become hyphens; for example
     * "piper-0007" or "voice12". At most four digits are accepted, and the range is checked later.
     */
    private static final Pattern INDEXED_VOICE = Pattern.compile("^(?:piper|voice)[-_]?(\\d{1,4})$");
    private static final Pattern LIBRITTS_VOICE = Pattern.compile("^libritts[-_](\\d+)$");
    /**
     * Must stay above the fields that read it, or their initialisers would see null during class
     * loading.
     */
    private static final List<Voice> VOICES = buildVoices();
    private static final List<String> VOICE_IDS = VOICES.stream().map(Voice::id).toList();
    private static final Map<String, Voice> VOICES_BY_ID = buildIndex(VOICES);
    /**
     * VOICES is never empty: metadata parsing rejects an empty map and the generated fallback has
     * 904 entries. After sorting, this is the voice with the lowest speaker index.
     */
    public static final String DEFAULT_VOICE_ID = VOICES.get(0).id();

    private CyanSpeechVoiceCatalog() {
    }

    public static List<String> voiceIds() {
        return VOICE_IDS;
    }

    public static List<Voice> voices() {
        return VOICES;
    }

    public static Voice defaultVoice() {
        return VOICES.get(0);
    }

    /**
     * Null input becomes an empty key. An empty key passes the all-digits check, but parseInt then
     * fails, so the result is empty.
     */
    public static Optional<Voice> find(String voiceId) {
        String normalized = normalizedKey(voiceId);
        Voice exact = VOICES_BY_ID.get(normalized);
        if (exact != null) {
            return Optional.of(exact);
        }

        // Catches forms the alias index lacks, such as extra zero padding. "Piper_0007" normalizes
        // to "piper-0007" and is then resolved through speaker index 7.
        Matcher indexed = INDEXED_VOICE.matcher(normalized);
        if (indexed.matches()) {
            return voiceBySpeakerIndex(indexed.group(1));
        }

        // A bare number such as "42" is treated as a speaker index. Digit strings too long for an
        // int fail to parse and yield empty.
        if (normalized.chars().allMatch(Character::isDigit)) {
            return voiceBySpeakerIndex(normalized);
        }

        // Ids that are missing from the loaded list fall back to re-reading the file metadata.
        // That file I/O happens on every such call.
        Matcher libritts = LIBRITTS_VOICE.matcher(normalized);
        if (libritts.matches()) {
            Optional<Voice> loaded = VOICES.stream()
                    .filter(voice -> voice.libriTtsSpeakerId().equals(libritts.group(1)))
                    .findFirst();
            return loaded.isPresent() ? loaded : findFileMetadataVoiceByLibriTtsId(libritts.group(1));
        }

        return Optional.empty();
    }

    /**
     * An unresolved LibriTTS id is returned in normalized form rather than replaced. For example,
     * "LIBRITTS_99999" stays "libritts-99999" when no voice matches. Every other unknown id maps
     * to DEFAULT_VOICE_ID.
     */
    public static String normalizeVoiceId(String voiceId) {
        String normalized = normalizedKey(voiceId);
        if (LIBRITTS_VOICE.matcher(normalized).matches()) {
            return find(normalized).map(Voice::id).orElse(normalized);
        }
        return find(normalized).map(Voice::id).orElse(DEFAULT_VOICE_ID);
    }

    /**
     * Valid indices are 0 to 903. If the loaded metadata has no voice with that index, a generated
     * voice is returned. That generated voice is not added to the catalog.
     */
    private static Optional<Voice> voiceBySpeakerIndex(String indexText) {
        try {
            int speakerIndex = Integer.parseInt(indexText);
            if (speakerIndex < 0 || speakerIndex >= LIBRITTS_SPEAKERS) {
                return Optional.empty();
            }
            return Optional.of(VOICES.stream()
                    .filter(voice -> voice.speakerSeed() == speakerIndex)
                    .findFirst()
                    .orElseGet(() -> generatedVoice(speakerIndex)));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static List<Voice> buildVoices() {
        return loadMetadataVoices().orElseGet(CyanSpeechVoiceCatalog::generatedVoices);
    }

    private static Optional<List<Voice>> loadMetadataVoices() {
        Optional<List<Voice>> bundledVoices = loadBundledMetadataVoices();
        if (bundledVoices.isPresent()) {
            return bundledVoices;
        }
        return loadFileMetadataVoices();
    }

    /**
     * Any I/O or runtime failure, including malformed JSON, yields empty so that file candidates
     * are tried next.
     */
    private static Optional<List<Voice>> loadBundledMetadataVoices() {
        try (InputStream input = CyanSpeechVoiceCatalog.class.getClassLoader()
                .getResourceAsStream(MODEL_CONFIG_RESOURCE)) {
            if (input == null) {
                return Optional.empty();
            }
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return parseMetadataVoices(reader);
            }
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The first candidate that exists and has a non-empty speaker map wins, and later paths are
     * not read.
     */
    private static Optional<List<Voice>> loadFileMetadataVoices() {
        for (Path metadataPath : candidateMetadataPaths()) {
            if (!Files.isRegularFile(metadataPath)) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(metadataPath)) {
                Optional<List<Voice>> voices = parseMetadataVoices(reader);
                if (voices.isEmpty()) {
                    continue;
                }
                return voices;
            } catch (IOException | RuntimeException ignored) {
                // Try the next candidate.
            }
        }
        return Optional.empty();
    }

    private static Optional<Voice> findFileMetadataVoiceByLibriTtsId(String libriTtsSpeakerId) {
        return loadFileMetadataVoices().stream()
                .flatMap(Collection::stream)
                .filter(voice -> voice.libriTtsSpeakerId().equals(libriTtsSpeakerId))
                .findFirst();
    }

    /**
     * Keys of speaker_id_map become LibriTTS ids and values become speaker indices. A non-numeric
     * value throws from getAsInt, and the callers catch that.
     */
    private static Optional<List<Voice>> parseMetadataVoices(Reader reader) {
        JsonObject root = GSON.fromJson(reader, JsonObject.class);
        JsonObject speakerMap = root == null ? null : root.getAsJsonObject("speaker_id_map");
        if (speakerMap == null || speakerMap.isEmpty()) {
            return Optional.empty();
        }

        List<Voice> voices = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : speakerMap.entrySet()) {
            int speakerIndex = entry.getValue().getAsInt();
            voices.add(new Voice(
                    "libritts-" + entry.getKey(),
                    speakerIndex,
                    entry.getKey(),
                    "LibriTTS " + entry.getKey()));
        }
        // Sorting by index fixes list order, and so it fixes which voice is the default.
        voices.sort(Comparator.comparingInt(Voice::speakerSeed));
        return voices.isEmpty() ? Optional.empty() : Optional.of(List.copyOf(voices));
    }

    /**
     * Candidates are tried in this order: system property, environment variable, then two relative
     * paths resolved against the working directory.
     */
    private static List<Path> candidateMetadataPaths() {
        List<Path> paths = new ArrayList<>();
        addPath(paths, System.getProperty("cyanspeech.piperMetadata"));
        addPath(paths, System.getenv("CYANSPEECH_PIPER_METADATA"));
        addPath(paths, "cyanspeech/voice-runtime/models/" + DEFAULT_MODEL_NAME + ".onnx.json");
        addPath(paths, "voice-runtime/models/" + DEFAULT_MODEL_NAME + ".onnx.json");
        return paths;
    }

    private static void addPath(List<Path> paths, String path) {
        if (path != null && !path.isBlank()) {
            paths.add(Path.of(path));
        }
    }

    private static List<Voice> generatedVoices() {
        List<Voice> voices = new ArrayList<>(LIBRITTS_SPEAKERS);
        for (int speakerIndex = 0; speakerIndex < LIBRITTS_SPEAKERS; speakerIndex++) {
            voices.add(generatedVoice(speakerIndex));
        }
        return List.copyOf(voices);
    }

    private static Voice generatedVoice(int speakerIndex) {
        return new Voice(
                speakerVoiceId(speakerIndex),
                speakerIndex,
                Integer.toString(speakerIndex),
                DEFAULT_MODEL_NAME + " speaker " + speakerIndex);
    }

    public static String speakerVoiceId(int speakerIndex) {
        // Pads to three digits: 7 gives "piper-007", and 1234 gives "piper-1234".
        return "piper-" + String.format(Locale.ROOT, "%03d", speakerIndex);
    }

    /**
     * Registers several aliases per voice. For speaker index 7 these are "piper-7", "piper-007"
     * and "voice-7", plus its id and its LibriTTS alias. If two voices produce the same key, the
     * later put replaces the earlier one.
     */
    private static Map<String, Voice> buildIndex(List<Voice> voices) {
        Map<String, Voice> index = new LinkedHashMap<>();
        for (Voice voice : voices) {
            index.put(voice.id(), voice);
            index.put("piper-" + voice.speakerSeed(), voice);
            index.put("piper-" + String.format(Locale.ROOT, "%03d", voice.speakerSeed()), voice);
            index.put("voice-" + voice.speakerSeed(), voice);
            if (!voice.libriTtsSpeakerId().isBlank()) {
                index.put("libritts-" + voice.libriTtsSpeakerId(), voice);
            }
        }
        return Map.copyOf(index);
    }

    /**
     * For example, " Piper_012 " becomes "piper-012", so lookups ignore case, surrounding spaces
     * and the underscore/hyphen choice.
     */
    private static String normalizedKey(String voiceId) {
        return voiceId == null ? "" : voiceId.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * speakerSeed is the model's speaker index. speakerVoiceId() gives its zero-padded piper
     * alias, which can differ from id when the voice came from metadata.
     */
    public record Voice(String id, int speakerSeed, String libriTtsSpeakerId, String label) {
        public String speakerVoiceId() {
            return CyanSpeechVoiceCatalog.speakerVoiceId(speakerSeed);
        }
    }
}
