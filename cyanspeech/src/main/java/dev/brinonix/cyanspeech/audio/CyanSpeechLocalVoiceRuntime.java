/*
 * Starts a local voice-server child process on demand and keeps at most one per JVM, all through a
 * single shared instance. ensureRunning checks the auto-launch switch, then ensure parses the
 * runtime URI and returns early unless the host is loopback and nothing already answers on the
 * port. It then finds a settings file, may write a generated one beside the working directory,
 * builds the command line and environment, and starts the process with output appended to a log.
 * Calls to ensure and stop lock the shared instance, and a JVM shutdown hook stops the child on
 * exit.
 */
package dev.brinonix.cyanspeech.audio;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class CyanSpeechLocalVoiceRuntime
{
    /**
     * Holds the single instance created on first use, so every caller shares the same process and
     * shutdown-hook fields.
     */
    private static final AtomicReference<CyanSpeechLocalVoiceRuntime> INSTANCE = new AtomicReference<>();
    private static final Path RUNTIME_CONFIG_PATH = Path.of("cyanspeech", "voice-runtime", "config", "voice_settings.json");
    private static final Path LEGACY_RUNTIME_CONFIG_PATH = Path.of("voice-driver", "config", "voice_settings.json");
    /**
     * Connect timeout for each single probe of the port, whether before launch or while polling
     * after launch.
     */
    private static final Duration PORT_CHECK_TIMEOUT = Duration.ofMillis(250);
    /**
     * Total time ensure waits for a freshly started process to open its port before returning
     * anyway.
     */
    private static final Duration STARTUP_TIMEOUT = Duration.ofSeconds(4);

    /**
     * The child started by this instance, or null; read and written only while holding the
     * instance lock.
     */
    private Process process;
    /**
     * Non-null once a hook is registered, which stops a second registration on a later relaunch.
     */
    private Thread shutdownHook;

    private CyanSpeechLocalVoiceRuntime()
    {
    }

    static void ensureRunning(URI runtimeUri)
    {
        if (!autoLaunchEnabled())
        {
            return;
        }

        // updateAndGet may run the lambda more than once under contention, but only one instance
        // is stored and returned to every caller.
        INSTANCE.updateAndGet(existing -> existing == null ? new CyanSpeechLocalVoiceRuntime() : existing).ensure(runtimeUri);
    }

    private synchronized void ensure(URI runtimeUri)
    {
        HostPort hostPort = parseHostPort(runtimeUri).orElse(null);
        if (hostPort == null || !hostPort.isLocal())
        {
            return;
        }

        // An open port counts as a running server even if this instance did not start it, so an
        // externally started server is never duplicated.
        if (isPortOpen(hostPort, PORT_CHECK_TIMEOUT) || process != null && process.isAlive())
        {
            return;
        }

        Optional<Path> configPath = resolveRuntimeConfig();
        // The generated settings file is preferred; if it cannot be written, the command and
        // environment fall back to the file that was found.
        Optional<Path> launchConfigPath = configPath.flatMap(path -> writeLaunchConfig(hostPort, path));
        List<String> command = buildCommand(hostPort, launchConfigPath.or(() -> configPath).orElse(null));
        if (command.isEmpty())
        {
            return;
        }

        try
        {
            // Log and working paths are anchored on the JVM working directory; with no user.dir
            // property, "." is resolved to an absolute path instead.
            Path gameDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
            Path logDir = gameDir.resolve("logs").resolve("cyanspeech");
            Files.createDirectories(logDir);
            ProcessBuilder builder = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logDir.resolve("voice-runtime.log").toFile()));
            // PYTHONUNBUFFERED makes Python write its output as it goes, so the appended log keeps
            // up with the process.
            builder.environment().put("PYTHONUNBUFFERED", "1");
            launchConfigPath.or(() -> configPath).ifPresent(path -> {
                builder.environment().put("CYANSPEECH_VOICE_CONFIG", path.toString());
                builder.environment().put("GWOLI_VOICE_CONFIG", path.toString());
            });
            configPath.map(CyanSpeechLocalVoiceRuntime::workspaceRootForConfig).ifPresent(root -> {
                // Runs the child from the workspace root derived from the found file, not from the
                // generated file's location.
                builder.directory(root.toFile());
                Path modulePath = root.resolve("cyanspeech").resolve("voice-runtime").resolve("server");
                if (!Files.isDirectory(modulePath))
                {
                    // Falls back to the legacy server directory when the current layout has none.
                    modulePath = root.resolve("voice-driver").resolve("server");
                }
                if (Files.isDirectory(modulePath))
                {
                    String existingPythonPath = builder.environment().getOrDefault("PYTHONPATH", "");
                    String separator = existingPythonPath.isBlank() ? "" : File.pathSeparator;
                    // Prepends the module directory and adds a separator only when a PYTHONPATH
                    // already exists, so an empty value gets no trailing separator.
                    builder.environment().put("PYTHONPATH", modulePath + separator + existingPythonPath);
                }
            });
            // If start throws, process keeps its previous value and neither the hook nor the wait
            // runs.
            process = builder.start();
            registerShutdownHook();
            // Returns after the port opens or after four seconds, whichever comes first; a slow
            // server is not treated as a failure.
            waitForPort(hostPort, STARTUP_TIMEOUT);
        }
        catch (IOException ignored)
        {
            // Launch failures are ignored.
        }
    }

    private static boolean autoLaunchEnabled()
    {
        String value = System.getProperty("cyanspeech.voiceRuntimeAutoLaunch");
        if (value == null || value.isBlank())
        {
            value = System.getenv("CYANSPEECH_VOICE_RUNTIME_AUTO_LAUNCH");
        }

        // Only the text "false", in any case, disables launching; an unset, blank or any other
        // value leaves it on. The property is read first and the environment only when the
        // property is blank.
        return value == null || value.isBlank() || !"false".equals(value.toLowerCase(Locale.ROOT));
    }

    private static List<String> buildCommand(HostPort hostPort, Path configPath)
    {
        // splitCommand returns a new mutable list, which the appends below depend on.
        List<String> command = splitCommand(System.getProperty("cyanspeech.voiceRuntimeCommand"));
        if (command.isEmpty())
        {
            command = splitCommand(System.getenv("CYANSPEECH_VOICE_RUNTIME_COMMAND"));
        }

        if (command.isEmpty())
        {
            command.add(resolvePython());
            command.add("-m");
            command.add("gwoli_voice_server");
        }

        command.add("--host");
        command.add(hostPort.host());
        command.add("--port");
        command.add(Integer.toString(hostPort.port()));

        if (configPath != null)
        {
            command.add("--config");
            command.add(configPath.toString());
        }

        return command;
    }

    private static List<String> splitCommand(String rawCommand)
    {
        List<String> command = new ArrayList<>();
        if (rawCommand == null || rawCommand.isBlank())
        {
            return command;
        }

        // Splits on runs of whitespace with no quote handling, so one argument cannot contain a
        // space.
        for (String token : rawCommand.trim().split("\\s+"))
        {
            if (!token.isBlank())
            {
                command.add(token);
            }
        }
        return command;
    }

    private static Optional<Path> resolveRuntimeConfig()
    {
        // An explicit path from the property, then from the environment, wins only if it names an
        // existing regular file; otherwise the search below runs.
        for (String configured : List.of(
                System.getProperty("cyanspeech.voiceRuntimeConfig", ""),
                System.getenv().getOrDefault("CYANSPEECH_VOICE_RUNTIME_CONFIG", "")))
        {
            if (!configured.isBlank())
            {
                Path path = Path.of(configured).toAbsolutePath().normalize();
                if (Files.isRegularFile(path))
                {
                    return Optional.of(path);
                }
            }
        }

        List<Path> candidates = new ArrayList<>();
        Path currentDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        // Walks from the working directory up to the filesystem root, checking the current layout
        // before the legacy one at each level; from /a/b the order is /a/b/cyanspeech/...,
        // /a/b/voice-driver/..., /a/cyanspeech/..., and so on, so the nearest ancestor wins.
        for (Path current = currentDir; current != null; current = current.getParent())
        {
            candidates.add(current.resolve(RUNTIME_CONFIG_PATH));
            candidates.add(current.resolve(LEGACY_RUNTIME_CONFIG_PATH));
        }

        // Filesystem roots are checked last and only for the current layout.
        for (File root : File.listRoots())
        {
            candidates.add(root.toPath().resolve("cyanspeech").resolve("voice-runtime").resolve("config").resolve("voice_settings.json"));
        }

        return candidates.stream()
                .filter(Files::isRegularFile)
                .findFirst();
    }

    private static Optional<Path> writeLaunchConfig(HostPort hostPort, Path sourceConfigPath)
    {
        // Needs the source file to sit in a directory named config; its parent is taken as the
        // runtime directory holding models and profiles.
        Path runtimeDir = runtimeDirForConfig(sourceConfigPath).orElse(null);
        if (runtimeDir == null)
        {
            return Optional.empty();
        }

        Path modelPath = runtimeDir.resolve("models").resolve("en_US-libritts_r-medium.onnx").toAbsolutePath().normalize();
        // Both the model and its sidecar ".json" file must exist; otherwise no file is generated
        // and the caller uses the source settings unchanged.
        if (!Files.isRegularFile(modelPath) || !Files.isRegularFile(Path.of(modelPath + ".json")))
        {
            return Optional.empty();
        }

        // The generated file sits under the working directory, not under the runtime directory,
        // and is overwritten on every launch.
        Path generatedConfig = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize()
                .resolve("cyanspeech")
                .resolve("voice-runtime")
                .resolve("config")
                .resolve("voice_settings.generated.json");
        Path profilesDir = runtimeDir.resolve("profiles").toAbsolutePath().normalize();
        Path consentDir = profilesDir.resolve("consent");
        String config = "{\n"
                + "  \"host\": \"" + json(hostPort.host()) + "\",\n"
                + "  \"port\": " + hostPort.port() + ",\n"
                + "  \"test_mode\": false,\n"
                + "  \"profiles_dir\": \"" + json(profilesDir.toString()) + "\",\n"
                + "  \"consent_dir\": \"" + json(consentDir.toString()) + "\",\n"
                + "  \"backends\": {\n"
                + "    \"stt_primary\": \"fake\",\n"
                + "    \"stt_fallback\": \"fake\",\n"
                + "    \"tts_primary\": \"piper:" + json(modelPath.toString()) + "\",\n"
                + "    \"tts_fallback\": \"sapi\",\n"
                + "    \"keep_warm\": true\n"
                + "  },\n"
                + "  \"output\": {\n"
                + "    \"sample_rate_hz\": 48000,\n"
                + "    \"opus_frame_ms\": 20,\n"
                + "    \"cancel_fade_ms\": 80,\n"
                + "    \"max_chunk_ms\": 200,\n"
                + "    \"streaming\": true\n"
                + "  }\n"
                + "}\n";

        try
        {
            Files.createDirectories(generatedConfig.getParent());
            Files.writeString(generatedConfig, config, StandardCharsets.UTF_8);
            return Optional.of(generatedConfig);
        }
        catch (IOException ignored)
        {
            return Optional.empty();
        }
    }

    private static Optional<Path> runtimeDirForConfig(Path configPath)
    {
        Path normalized = configPath.toAbsolutePath().normalize();
        Path configDir = normalized.getParent();
        if (configDir != null && configDir.getFileName() != null && "config".equals(configDir.getFileName().toString()))
        {
            return Optional.ofNullable(configDir.getParent());
        }
        return Optional.empty();
    }

    private static String json(String value)
    {
        // Backslashes are escaped before quotes; reversing the order would double the backslashes
        // added for quotes. For example, C:\m becomes C:\\m.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Path workspaceRootForConfig(Path configPath)
    {
        Path normalized = configPath.toAbsolutePath().normalize();
        Path configDir = normalized.getParent();
        // For /w/cyanspeech/voice-runtime/config/s.json this returns /w, and for
        // /w/voice-driver/config/s.json also /w; any other layout falls through to the working
        // directory.
        if (configDir != null && configDir.getFileName() != null && "config".equals(configDir.getFileName().toString()))
        {
            Path runtimeDir = configDir.getParent();
            if (runtimeDir != null && runtimeDir.getFileName() != null
                    && ("voice-runtime".equals(runtimeDir.getFileName().toString())
                    || "voice-driver".equals(runtimeDir.getFileName().toString())))
            {
                Path workspaceRoot = runtimeDir.getParent();
                if (workspaceRoot != null && workspaceRoot.getFileName() != null
                        && "cyanspeech".equals(workspaceRoot.getFileName().toString()))
                {
                    workspaceRoot = workspaceRoot.getParent();
                }
                if (workspaceRoot != null)
                {
                    return workspaceRoot;
                }
            }
        }

        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    private static String resolvePython()
    {
        String configured = System.getProperty("cyanspeech.pythonExecutable");
        if (configured == null || configured.isBlank())
        {
            configured = System.getenv("CYANSPEECH_PYTHON_EXECUTABLE");
        }
        if (configured != null && !configured.isBlank())
        {
            return configured;
        }

        // With nothing configured, an os.name containing "win" selects "python" and anything else
        // "python3".
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "python" : "python3";
    }

    private void registerShutdownHook()
    {
        if (shutdownHook != null)
        {
            return;
        }

        // The hook reads the process field when the JVM exits, so it stops whichever child was
        // started last.
        shutdownHook = new Thread(this::stop, "cyanspeech-voice-runtime-stop");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private synchronized void stop()
    {
        Process runningProcess = process;
        if (runningProcess != null && runningProcess.isAlive())
        {
            runningProcess.destroy();
            try
            {
                // Asks the process to end, waits up to three seconds, then kills it forcibly.
                if (!runningProcess.waitFor(3, TimeUnit.SECONDS))
                {
                    runningProcess.destroyForcibly();
                }
            }
            catch (InterruptedException ignored)
            {
                // Restores the interrupt flag so code later on the thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        process = null;
    }

    private static Optional<HostPort> parseHostPort(URI runtimeUri)
    {
        try
        {
            String normalized = runtimeUri.toString();
            // ws and wss schemes are rewritten to http and https before parsing.
            if (normalized.startsWith("ws://"))
            {
                normalized = "http://" + normalized.substring("ws://".length());
            }
            else if (normalized.startsWith("wss://"))
            {
                normalized = "https://" + normalized.substring("wss://".length());
            }

            URI uri = URI.create(normalized);
            String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : 8765;
            return Optional.of(new HostPort(host, port));
        }
        catch (RuntimeException ignored)
        {
            return Optional.empty();
        }
    }

    private static boolean isPortOpen(HostPort hostPort, Duration timeout)
    {
        try (Socket socket = new Socket())
        {
            // A completed TCP connect within the timeout counts as open; the socket is closed
            // straight away by try-with-resources.
            socket.connect(new InetSocketAddress(hostPort.host(), hostPort.port()), Math.toIntExact(timeout.toMillis()));
            return true;
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    private static void waitForPort(HostPort hostPort, Duration timeout)
    {
        long deadline = System.nanoTime() + timeout.toNanos();
        // Each round takes up to 250 ms for the probe plus a 150 ms sleep, so roughly ten rounds
        // fit in the four-second startup window.
        while (System.nanoTime() < deadline)
        {
            if (isPortOpen(hostPort, PORT_CHECK_TIMEOUT))
            {
                return;
            }

            try
            {
                Thread.sleep(150);
            }
            catch (InterruptedException ignored)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private record HostPort(String host, int port)
    {
        boolean isLocal()
        {
            // Only these exact host strings count as local; any other host is treated as remote
            // and never launched for.
            return "127.0.0.1".equals(this.host) || "localhost".equalsIgnoreCase(this.host) || "::1".equals(this.host);
        }
    }
}
