/*
 * Converts each clip to 48 kHz mono, cuts it into fixed frames on one static queue, and lets a
 * single daemon pacer thread hand them to the microphone thread at one frame per frame period.
 * play() resolves the reflected methods once, locks the microphone, enqueues the frames and starts
 * the pacer if none is alive. The pacer unlocks the microphone and exits after a stretch with no
 * frames. The queue, lock flag, pacer thread and reflected methods are static, so they are shared
 * by every instance and calling thread.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Plays speech through Simple Voice Chat. Each clip is converted to 48 kHz mono frames of 960 samples that are sent
 * through SVC's microphone thread.
 *
 * <p>SVC is accessed purely through reflection. The reflected chain is
 * {@code ClientManager.instance().getClient().getMicThread()} followed by
 * {@code MicThread#setMicrophoneLocked(boolean)} and {@code MicThread#sendAudioPacket(short[], boolean)}.</p>
 */
final class CyanSpeechSimpleVoiceChatSink implements CyanSpeechAudioSink {
    private static final int OUT_SAMPLE_RATE = 48000;
    private static final int OUT_FRAME_SAMPLES = 960;
    /**
     * 960 * 1,000,000,000 / 48,000 = 20,000,000 ns, so one frame every 20 ms.
     */
    private static final long FRAME_NS = OUT_FRAME_SAMPLES * 1_000_000_000L / OUT_SAMPLE_RATE;
    /**
     * The pacer unlocks the microphone after 600 ms with no queued frames.
     */
    private static final long IDLE_UNLOCK_NS = 600_000_000L;

    /**
     * Unbounded and shared, so clips from overlapping play calls are sent back to back rather than
     * mixed.
     */
    private static final LinkedBlockingQueue<short[]> FRAME_QUEUE = new LinkedBlockingQueue<>();

    private static volatile Method clientManagerInstance;
    private static volatile Method clientManagerGetClient;
    private static volatile Method clientGetMicThread;
    private static volatile Method micThreadSetLocked;
    private static volatile Method micThreadIsClosed;
    private static volatile Method micThreadSendAudioPacket;
    /**
     * Set only after a successful lookup, so a failed lookup is retried on the next play call.
     */
    private static volatile boolean reflectionResolved;
    private static volatile boolean reflectionAvailable;
    /**
     * Makes locking happen once per playback run, and lets unlocking happen only when this class
     * set the lock.
     */
    private static volatile boolean lockedByUs;
    private static volatile Thread pacerThread;

    @Override
    public boolean play(CyanSpeechAudio audio, CyanSpeechSettings settings) {
        byte[] pcm = audio.pcmS16le();
        // Fewer than two bytes cannot hold one 16-bit sample.
        if (pcm.length < 2 || !resolveReflection()) {
            return false;
        }
        Object micThread = currentMicThread();
        if (micThread == null || isClosed(micThread)) {
            return false;
        }
        lockMicrophone(micThread);
        short[] mono = toMono48k(pcm, audio.sampleRate(), audio.channels());
        // The last frame is zero padded. For example, 2,000 samples give frames of 960, 960, and
        // 80 samples followed by 880 zeros.
        for (int offset = 0; offset < mono.length; offset += OUT_FRAME_SAMPLES) {
            short[] frame = new short[OUT_FRAME_SAMPLES];
            int count = Math.min(OUT_FRAME_SAMPLES, mono.length - offset);
            System.arraycopy(mono, offset, frame, 0, count);
            FRAME_QUEUE.offer(frame);
        }
        // Started after enqueueing so the new pacer finds frames on its first poll.
        ensurePacer();
        return true;
    }

    private static void ensurePacer() {
        // Fast path without the class lock. The check is repeated inside the lock so two callers
        // cannot both start a pacer.
        Thread running = pacerThread;
        if (running != null && running.isAlive()) {
            return;
        }
        synchronized (CyanSpeechSimpleVoiceChatSink.class) {
            running = pacerThread;
            if (running != null && running.isAlive()) {
                return;
            }
            Thread created = new Thread(CyanSpeechSimpleVoiceChatSink::pacerLoop, "cyanspeech-svc-pacer");
            created.setDaemon(true);
            created.setPriority(Thread.NORM_PRIORITY + 1);
            pacerThread = created;
            created.start();
        }
    }

    /**
     * Sends enqueued frames at a 20 ms cadence. The deadline prevents timer sleep from accumulating into longer gaps;
     * when the loop falls more than 40 ms behind, the deadline is reset instead of sending a burst.
     */
    private static void pacerLoop() {
        long deadline = System.nanoTime();
        long emptySince = 0L;
        boolean sendFailed = false;
        try {
            while (true) {
                // The 50 ms poll timeout is what advances the idle timer while the queue is empty.
                short[] frame = FRAME_QUEUE.poll(50L, TimeUnit.MILLISECONDS);
                long now = System.nanoTime();
                if (frame == null) {
                    if (emptySince == 0L) {
                        emptySince = now;
                    }
                    if (now - emptySince > IDLE_UNLOCK_NS) {
                        unlockMicrophone();
                        // A play call may have enqueued frames just before this check; in that
                        // case the loop keeps running instead of exiting.
                        if (FRAME_QUEUE.isEmpty()) {
                            return;
                        }
                    }
                    // Resetting the deadline while idle makes the first frame after a gap go out
                    // at once rather than be timed from an old deadline.
                    deadline = now;
                    continue;
                }

                emptySince = 0L;
                Object micThread = currentMicThread();
                // Frames are dropped but still paced when no open microphone thread is available.
                if (micThread != null && !isClosed(micThread)) {
                    try {
                        micThreadSendAudioPacket.invoke(micThread, frame, Boolean.FALSE);
                    } catch (Throwable throwable) {
                        // Only the first send failure in a pacer run is recorded.
                        if (!sendFailed) {
                            sendFailed = true;
                            CyanSpeechAudioDiagnostics.recordFailure("simple-voice-chat", throwable);
                        }
                    }
                }

                // Deadlines advance by a fixed step, so short sleep overshoots do not add up
                // across frames.
                deadline += FRAME_NS;
                long wait = deadline - System.nanoTime();
                // More than 40 ms behind (two frames) resets the schedule instead of sending
                // queued frames in a burst.
                if (wait < -40_000_000L) {
                    deadline = System.nanoTime();
                } else if (wait > 0L) {
                    LockSupport.parkNanos(wait);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on interrupt as well as on idle exit, and clears pacerThread so the next play
            // starts a new pacer.
            unlockMicrophone();
            pacerThread = null;
        }
    }

    private static boolean resolveReflection() {
        if (reflectionResolved) {
            return reflectionAvailable;
        }
        synchronized (CyanSpeechSimpleVoiceChatSink.class) {
            if (reflectionResolved) {
                return reflectionAvailable;
            }
            ClassLoader[] loaders = new ClassLoader[]{
                    CyanSpeechSimpleVoiceChatSink.class.getClassLoader(),
                    Thread.currentThread().getContextClassLoader()
            };
            // The class's own loader is tried first, then the context loader. Any missing class or
            // method moves on to the next loader.
            for (ClassLoader loader : loaders) {
                if (loader == null) {
                    continue;
                }
                try {
                    Class<?> clientManager = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager", false, loader);
                    clientManagerInstance = clientManager.getMethod("instance");
                    clientManagerGetClient = clientManager.getMethod("getClient");
                    Class<?> clientVoiceChat = Class.forName("de.maxhenkel.voicechat.voice.client.ClientVoicechat", false, loader);
                    clientGetMicThread = clientVoiceChat.getMethod("getMicThread");
                    Class<?> micThread = Class.forName("de.maxhenkel.voicechat.voice.client.MicThread", false, loader);
                    micThreadSetLocked = micThread.getMethod("setMicrophoneLocked", boolean.class);
                    micThreadIsClosed = micThread.getMethod("isClosed");
                    // getDeclaredMethod is used because the send method is looked up among
                    // declared methods rather than public ones, and setAccessible allows invoking
                    // it.
                    micThreadSendAudioPacket = micThread.getDeclaredMethod("sendAudioPacket", short[].class, boolean.class);
                    micThreadSendAudioPacket.setAccessible(true);
                    reflectionAvailable = true;
                    reflectionResolved = true;
                    return true;
                } catch (Throwable ignored) {
                    // Try the next class loader.
                }
            }
            reflectionAvailable = false;
            return false;
        }
    }

    private static Object currentMicThread() {
        try {
            // instance() is static, so it is invoked with a null receiver.
            Object manager = clientManagerInstance.invoke(null);
            if (manager == null) {
                return null;
            }
            Object client = clientManagerGetClient.invoke(manager);
            return client == null ? null : clientGetMicThread.invoke(client);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isClosed(Object micThread) {
        try {
            // A failed call counts as closed, so playback is skipped rather than sent to an
            // unknown state.
            return Boolean.TRUE.equals(micThreadIsClosed.invoke(micThread));
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void lockMicrophone(Object micThread) {
        if (lockedByUs) {
            return;
        }
        try {
            micThreadSetLocked.invoke(micThread, Boolean.TRUE);
            lockedByUs = true;
        } catch (Throwable ignored) {
            // Playback continues without the microphone lock.
        }
    }

    private static void unlockMicrophone() {
        // Leaves the lock alone unless this class set it. The flag is cleared even if no
        // microphone thread is found or the call fails.
        if (!lockedByUs) {
            return;
        }
        Object micThread = currentMicThread();
        if (micThread != null) {
            try {
                micThreadSetLocked.invoke(micThread, Boolean.FALSE);
            } catch (Throwable ignored) {
            }
        }
        lockedByUs = false;
    }

    private static short[] toMono48k(byte[] pcm, int sampleRate, int channels) {
        // A channel count of zero or less is treated as mono.
        int channelCount = Math.max(1, channels);
        ShortBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int monoLength = input.remaining() / channelCount;
        short[] mono = new short[monoLength];
        for (int i = 0; i < monoLength; i++) {
            int sum = 0;
            for (int channel = 0; channel < channelCount; channel++) {
                sum += input.get();
            }
            // Averaging in an int avoids overflow: 16-bit samples summed over any realistic
            // channel count stay far below the int range.
            mono[i] = (short) (sum / channelCount);
        }
        if (sampleRate == OUT_SAMPLE_RATE || mono.length == 0) {
            return mono;
        }

        // Linear interpolation. For example, 22,050 samples at 22,050 Hz give 48,000 output
        // samples at a ratio of 0.459375. Output 1 then reads source position 0.459, a blend of
        // mono[0] and mono[1].
        int outputLength = Math.max(1, (int) ((long) mono.length * OUT_SAMPLE_RATE / sampleRate));
        short[] resampled = new short[outputLength];
        double ratio = (double) mono.length / outputLength;
        for (int i = 0; i < outputLength; i++) {
            double source = i * ratio;
            int left = (int) source;
            // Clamped so the final outputs reuse the last input sample instead of reading past the
            // end.
            int right = Math.min(left + 1, mono.length - 1);
            double blend = source - left;
            resampled[i] = (short) (mono[left] * (1.0 - blend) + mono[right] * blend);
        }
        return resampled;
    }
}
