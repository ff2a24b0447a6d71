/*
 * Capacitor plugin that gives the web layer native microphone, playback and device-intent
 * features. Three audio paths compete for the mic and share state through the main-thread handler.
 * A background AudioRecord worker cuts 16 kHz PCM into WAV segments and emits them as
 * "wakeAudioCandidate" events. A MediaRecorder turn recorder uses an amplitude poller to decide
 * when the user has stopped speaking, and a MediaPlayer plays base64 audio. Starting a recording
 * or playback stops the wake monitor, and ending one calls maybeResumeWakeMonitorDelayed, which
 * restarts it only while the app is foreground, standby is requested and no recorder or player is
 * active; lifecycle hooks tear everything down.
 */
package com.valdaria.pocket;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The "microphone" alias maps to RECORD_AUDIO; hasMicPermission and every
 * requestPermissionForAlias call in this class go through this alias.
 */
@CapacitorPlugin(
    name = "PocketDeviceGuard",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class PocketDeviceGuardPlugin extends Plugin {

    // Handler on the main looper; the recorder fields, player fields and pending calls are changed
    // from runnables posted here, which keeps record, play and stop sequences in order.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Volatile because the wake worker thread reads it in its loop condition; lifecycle hooks set
    // it false to end that loop and to block delayed restarts.
    private volatile boolean isAppInForeground = true;

    // Playback state, set together when playback starts and cleared by stopMediaPlayerInternal,
    // which also resolves pendingMediaCall and deletes the temp file.
    private MediaPlayer activeMediaPlayer = null;
    private PluginCall pendingMediaCall = null;
    private File activeTempAudioFile = null;
    private AudioFocusRequest activeAudioFocusReq = null;

    // Turn-recording state; a non-null pendingSpeechCall means a recording is in progress, and
    // finishSpeechRecording clears all of it before resolving that call.
    private MediaRecorder activeSpeechRecorder = null;
    private File activeSpeechFile = null;
    private PluginCall pendingSpeechCall = null;
    private boolean speechDetectedInTurn = false;
    private int speechFramesInTurn = 0;
    private long recordStartMs = 0L;
    private long lastVoiceAboveThresholdMs = 0L;
    // Amplitude noise floor for the speech poller, reset to 800 at each recording start and kept
    // within 450..2600 by the poller.
    private int adaptiveNoiseFloor = 800;

    // wakeStandbyRequested is the caller's request, while wakeThreadRunning says whether a worker
    // loop is live; both are volatile since the worker reads them.
    private volatile boolean wakeStandbyRequested = false;
    private volatile boolean wakeThreadRunning = false;
    private Thread wakeWorkerThread = null;
    private AudioRecord wakeAudioRecord = null;
    // Time of the last emitted wake candidate, used to drop segments that close within 900 ms of
    // the previous emit.
    private long lastWakeCandidateEmitMs = 0L;

    // Polls the recorder's amplitude about every 80 ms on the main handler to decide when a turn
    // ends; each run either reposts itself or calls finishSpeechRecording, unless no recording is
    // active.
    private final Runnable vadPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Snapshot the fields; once finishSpeechRecording has cleared them, the poll chain
            // stops without reposting.
            MediaRecorder rec = activeSpeechRecorder;
            PluginCall call = pendingSpeechCall;
            if (rec == null || call == null) {
                return;
            }
            try {
                // getMaxAmplitude returns the peak since the previous call, so each poll sees the
                // loudest sample of roughly the last 80 ms.
                int amp = rec.getMaxAmplitude();
                long now = System.currentTimeMillis();
                long elapsed = now - recordStartMs;

                // Calibration window: the first poll is posted at 90 ms, so polls near 90 and 170
                // ms fall here and are averaged into the floor; e.g. floor 800 and amp 1200 give
                // (800+1200)/2 = 1000.
                if (elapsed <= 220L) {
                    if (amp > 0) {
                        adaptiveNoiseFloor = Math.min(2600, Math.max(450, (adaptiveNoiseFloor + amp) / 2));
                    }
                    mainHandler.postDelayed(this, 80L);
                    return;
                }

                // Before speech is confirmed, quiet readings below 1.5 times the floor pull it
                // with a 10% weight; e.g. floor 1000 and amp 600 give 960. After confirmation the
                // floor is left unchanged.
                if (!speechDetectedInTurn && amp > 0 && amp < adaptiveNoiseFloor * 1.5d) {
                    adaptiveNoiseFloor = Math.min(2600, Math.max(450, (int) (adaptiveNoiseFloor * 0.9d + amp * 0.1d)));
                }

                // Thresholds follow the floor but have fixed minimums: at floor 800, voice =
                // max(2200, 1920) = 2200 and soft = max(1100, 1160) = 1160; at floor 1000 they are
                // 2400 and 1450.
                int voiceThreshold = Math.max(2200, (int) (adaptiveNoiseFloor * 2.4d));
                int softThreshold = Math.max(1100, (int) (adaptiveNoiseFloor * 1.45d));

                // Three loud polls (about 240 ms) confirm speech and fire one "interimSpeech"
                // event per turn; before confirmation, quieter polls decrement the count so
                // scattered spikes do not add up.
                if (amp >= voiceThreshold) {
                    speechFramesInTurn++;
                    lastVoiceAboveThresholdMs = now;
                    if (!speechDetectedInTurn && speechFramesInTurn >= 3) {
                        speechDetectedInTurn = true;
                        JSObject interim = new JSObject();
                        interim.put("text", "Listening to you…");
                        notifyListeners("interimSpeech", interim);
                    }
                } else if (speechDetectedInTurn && amp >= softThreshold) {
                    speechFramesInTurn++;
                    lastVoiceAboveThresholdMs = now;
                } else {
                    if (!speechDetectedInTurn && speechFramesInTurn > 0) {
                        speechFramesInTurn = Math.max(0, speechFramesInTurn - 1);
                    }
                }

                // Normal end: confirmed speech with at least 4 counted polls, 1600 ms since the
                // last voiced poll and at least 1200 ms in total; the audio is kept.
                if (speechDetectedInTurn && speechFramesInTurn >= 4 &&
                        now - lastVoiceAboveThresholdMs >= 1600L &&
                        elapsed >= 1200L) {
                    finishSpeechRecording(true, false);
                    return;
                }

                // No confirmed speech within 6.5 s cancels the turn with no audio.
                if (!speechDetectedInTurn && elapsed >= 6500L) {
                    finishSpeechRecording(false, false);
                    return;
                }

                // Hard cap at 20 s; audio is kept only if the turn had confirmed speech with at
                // least 4 counted polls.
                if (elapsed >= 20000L) {
                    finishSpeechRecording(speechDetectedInTurn && speechFramesInTurn >= 4, false);
                    return;
                }

                mainHandler.postDelayed(this, 80L);
            } catch (Throwable err) {
                // Any recorder error ends the turn without audio, which still resolves the pending
                // call.
                finishSpeechRecording(false, false);
            }
        }
    };

    // The OS check comes first, with Capacitor's alias state as a second source; an exception from
    // either yields false.
    private boolean hasMicPermission() {
        try {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return getPermissionState("microphone") == PermissionState.GRANTED;
        } catch (Throwable ignore) {
            return false;
        }
    }

    @PluginMethod
    public void ensureMicPermission(final PluginCall call) {
        if (hasMicPermission()) {
            JSObject out = new JSObject();
            out.put("granted", true);
            call.resolve(out);
            return;
        }
        requestPermissionForAlias("microphone", call, "micPermSimpleCallback");
    }

    @PermissionCallback
    private void micPermSimpleCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        JSObject out = new JSObject();
        out.put("granted", hasMicPermission());
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        boolean firebaseReady = false;
        try {
            Context ctx = getContext();
            // Firebase counts as ready only if the google_app_id string resource exists and is
            // non-blank and FirebaseApp.getApps, looked up by reflection, returns a non-empty
            // list; a missing class throws and lands in the catch as false.
            int id = ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName());
            if (id != 0) {
                String appId = ctx.getString(id);
                if (appId != null && !appId.trim().isEmpty()) {
                    Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
                    Object appsObj = firebaseAppClass.getMethod("getApps", Context.class).invoke(null, ctx);
                    if (appsObj instanceof List) {
                        firebaseReady = !((List<?>) appsObj).isEmpty();
                    }
                }
            }
        } catch (Throwable ignore) {
            firebaseReady = false;
        }
        JSObject out = new JSObject();
        out.put("firebaseReady", firebaseReady);
        out.put("ttsReady", true);
        out.put("micPermission", hasMicPermission());
        out.put("wakeStandbyEnabled", wakeStandbyRequested);
        call.resolve(out);
    }

    @PluginMethod
    public void configureRealtimeService(PluginCall call) {
        String apiBase = call.getString("apiBase", "");
        String token = call.getString("token", "");
        // Boolean.TRUE.equals turns a null result into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        Context app = getContext().getApplicationContext();
        app.getSharedPreferences(PocketBackgroundService.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("apiBase", apiBase == null ? "" : apiBase)
                .putString("token", token == null ? "" : token)
                .putBoolean("enabled", enabled && token != null && !token.isEmpty())
                .putBoolean("heyDesaStandby", false)
                .apply();
        if (enabled && token != null && !token.isEmpty()) {
            PocketBackgroundService.startOrUpdate(app);
        } else {
            PocketBackgroundService.stop(app);
        }
        JSObject out = new JSObject();
        out.put("", true);
        call.resolve(out);
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (enabled) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                JSObject out = new JSObject();
                out.put("keepScreenOn", enabled);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Failed to set keepScreenOn: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void setWakeWordStandby(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (!enabled) {
            wakeStandbyRequested = false;
            stopWakeMonitorInternal();
            JSObject out = new JSObject();
            out.put("enabled", false);
            call.resolve(out);
            return;
        }
        if (!hasMicPermission()) {
            requestPermissionForAlias("microphone", call, "micPermWakeStandbyCallback");
            return;
        }
        wakeStandbyRequested = true;
        maybeResumeWakeMonitorDelayed(120L);
        JSObject out = new JSObject();
        out.put("enabled", true);
        call.resolve(out);
    }

    @PermissionCallback
    private void micPermWakeStandbyCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        boolean ok = hasMicPermission();
        wakeStandbyRequested = ok;
        if (ok) {
            maybeResumeWakeMonitorDelayed(120L);
        } else {
            stopWakeMonitorInternal();
        }
        JSObject out = new JSObject();
        out.put("enabled", ok);
        if (!ok) {
            out.put("permissionDenied", true);
        }
        call.resolve(out);
    }

    // Defers a wake-monitor restart and runs the guards when the runnable fires, since a
    // recording, playback or pause may begin during the delay; the paths that end recording,
    // playback or an external activity call this.
    private void maybeResumeWakeMonitorDelayed(long delayMs) {
        mainHandler.postDelayed(() -> {
            if (!isAppInForeground || !wakeStandbyRequested) {
                return;
            }
            if (pendingSpeechCall != null || activeSpeechRecorder != null) {
                return;
            }
            if (activeMediaPlayer != null) {
                return;
            }
            if (!hasMicPermission()) {
                return;
            }
            startWakeMonitorInternal();
        }, delayMs);
    }

    // Synchronized with stopWakeMonitorInternal and the worker's cleanup so the running flag and
    // the record reference change together; it re-checks the guards and returns silently on any
    // failure, leaving wakeThreadRunning false.
    private synchronized void startWakeMonitorInternal() {
        if (wakeThreadRunning || !isAppInForeground || !wakeStandbyRequested) {
            return;
        }
        if (!hasMicPermission()) {
            return;
        }
        if (pendingSpeechCall != null || activeSpeechRecorder != null || activeMediaPlayer != null) {
            return;
        }

        int sampleRate = 16000;
        // getMinBufferSize returns a negative error code for unsupported parameters, hence the
        // check for <= 0.
        int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) {
            return;
        }

        // Buffer size in bytes: twice the minimum, but never below 10240, which is 320 ms of
        // 16-bit mono at 16 kHz.
        final int bufSize = Math.max(minBuf * 2, 10240);
        AudioRecord candidate = null;

        // The VOICE_RECOGNITION source is tried first; a constructor exception is swallowed and
        // leaves candidate null.
        try {
            candidate = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufSize);
        } catch (Throwable ignore) {
        }

        // Fall back to the plain MIC source if the first record is missing or did not initialize,
        // releasing the failed one first.
        if (candidate == null || candidate.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                if (candidate != null) {
                    candidate.release();
                }
                candidate = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufSize);
            } catch (Throwable err) {
                return;
            }
        }

        if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                candidate.release();
            } catch (Throwable ignore) {
            }
            return;
        }

        try {
            candidate.startRecording();
        } catch (Throwable err) {
            try {
                candidate.release();
            } catch (Throwable ignore) {
            }
            return;
        }

        // State is published only after recording has started, so any failure above leaves these
        // fields untouched.
        wakeAudioRecord = candidate;
        wakeThreadRunning = true;

        final AudioRecord localRecord = candidate;
        wakeWorkerThread = new Thread(() -> {
            // 1280 samples per read is 80 ms at 16 kHz, so the frame counts below convert to time
            // at 80 ms per frame.
            final int shortCount = 1280;
            final short[] shortBuf = new short[shortCount];
            // Eight slots hold up to 640 ms of audio from before a segment's start.
            final int maxPreRoll = 8;
            // Ring buffer of recent quiet frames, prepended to a segment once speech starts
            final byte[][] preRoll = new byte[maxPreRoll][shortCount * 2];
            int preIdx = 0;
            int preCount = 0;
            boolean inSegment = false;
            int quietFrames = 0;
            int loudFrames = 0;
            // Noise estimate in RMS units; it starts at 180 and is updated only outside segments.
            double emaNoise = 180.0d;
            // The initial capacity of 128000 bytes is 4 s of PCM; the stream grows if a segment
            // runs longer.
            ByteArrayOutputStream segBuf = new ByteArrayOutputStream(128 * 1000);

            try {
                // The loop ends when stopWakeMonitorInternal clears wakeThreadRunning, when the
                // app leaves the foreground or when standby is withdrawn; an exception from read
                // ends it through the catch.
                while (wakeThreadRunning && isAppInForeground && wakeStandbyRequested) {
                    int read = localRecord.read(shortBuf, 0, shortCount);
                    // A zero or negative read, which is an error code, backs off 25 ms instead of
                    // spinning.
                    if (read <= 0) {
                        Thread.sleep(25);
                        continue;
                    }

                    // Sums squared samples for RMS and writes each sample as little-endian bytes,
                    // low byte first, which is the byte order WAV data uses.
                    double energy = 0d;
                    byte[] pcmFrame = new byte[read * 2];
                    for (int i = 0; i < read; i++) {
                        short s = shortBuf[i];
                        energy += (double) s * s;
                        int bi = i * 2;
                        pcmFrame[bi] = (byte) (s & 0xff);
                        pcmFrame[bi + 1] = (byte) ((s >> 8) & 0xff);
                    }

                    double rms = Math.sqrt(energy / Math.max(1, read));
                    if (!inSegment) {
                        // Exponential moving average with a 6% weight, clamped to 90..650, so a
                        // loud room cannot raise the start threshold above 650 × 1.85 = 1202.5.
                        emaNoise = Math.min(650d, Math.max(90d, emaNoise * 0.94d + rms * 0.06d));
                    }
                    // e.g. emaNoise 180 gives start = max(340, 333) = 340 and continue = max(220,
                    // 243) = 243; emaNoise 300 gives 555 and 405.
                    double startThreshold = Math.max(340d, emaNoise * 1.85d);
                    double continueThreshold = Math.max(220d, emaNoise * 1.35d);

                    if (!inSegment) {
                        if (rms >= startThreshold) {
                            inSegment = true;
                            quietFrames = 0;
                            loudFrames = 1;
                            segBuf.reset();

                            // Finds the oldest pre-roll slot; with preIdx 3 and a full ring of 8,
                            // idx = (3 - 8 + 8) % 8 = 3, so slots 3..7 then 0..2 are written,
                            // followed by the triggering frame.
                            int idx = (preIdx - preCount + maxPreRoll) % maxPreRoll;
                            for (int i = 0; i < preCount; i++) {
                                byte[] pre = preRoll[(idx + i) % maxPreRoll];
                                segBuf.write(pre, 0, pre.length);
                            }
                            segBuf.write(pcmFrame, 0, pcmFrame.length);
                        } else {
                            // Only full 1280-sample frames enter the pre-roll, because each slot
                            // has a fixed size.
                            if (pcmFrame.length == shortCount * 2) {
                                System.arraycopy(pcmFrame, 0, preRoll[preIdx], 0, pcmFrame.length);
                                preIdx = (preIdx + 1) % maxPreRoll;
                                if (preCount < maxPreRoll) {
                                    preCount++;
                                }
                            }
                        }
                        continue;
                    }

                    segBuf.write(pcmFrame, 0, pcmFrame.length);
                    if (rms >= continueThreshold) {
                        loudFrames++;
                        quietFrames = 0;
                    } else {
                        quietFrames++;
                    }

                    // A segment closes after 9 consecutive quiet frames (720 ms), since a loud
                    // frame resets quietFrames, or after 55 loud frames in total (4.4 s).
                    if (quietFrames >= 9 || loudFrames >= 55) {
                        byte[] segment = segBuf.toByteArray();
                        segBuf.reset();
                        inSegment = false;
                        // The pre-roll is emptied so the next segment does not begin with audio
                        // from this one.
                        preCount = 0;

                        // Duration is estimated from loud frames only; fewer than 3 loud frames
                        // (240 ms) or fewer than 3840 bytes (120 ms of PCM) discards the segment.
                        int segMs = loudFrames * 80;
                        long now = System.currentTimeMillis();
                        if (segMs < 240 || segment.length < 3840) {
                            quietFrames = 0;
                            loudFrames = 0;
                            continue;
                        }
                        // Throttle: a segment closing within 900 ms of the last emit is dropped.
                        if (now - lastWakeCandidateEmitMs < 900L) {
                            quietFrames = 0;
                            loudFrames = 0;
                            continue;
                        }
                        if (!wakeThreadRunning || !isAppInForeground) {
                            quietFrames = 0;
                            loudFrames = 0;
                            continue;
                        }

                        // The timestamp is set before posting, so the throttle counts this segment
                        // even if the main-thread check below drops it.
                        lastWakeCandidateEmitMs = now;
                        final byte[] wavBytes = wrapPcm16MonoAsWav(segment, sampleRate);
                        final String audioBase64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP);
                        // Delivery runs on the main thread, where standby and foreground are
                        // checked again; the segment is dropped if a turn recording started in the
                        // meantime.
                        mainHandler.post(() -> {
                            if (!isAppInForeground || !wakeStandbyRequested) {
                                return;
                            }
                            if (pendingSpeechCall != null) {
                                return;
                            }
                            JSObject ev = new JSObject();
                            ev.put("audioBase64", audioBase64);
                            ev.put("mimeType", "audio/wav");
                            notifyListeners("wakeAudioCandidate", ev);
                        });

                        quietFrames = 0;
                        loudFrames = 0;
                    }
                }
            } catch (Throwable ignore) {
            } finally {
                // Cleanup on the worker thread; stopWakeMonitorInternal may already have stopped
                // and released this record, so errors are ignored.
                try {
                    localRecord.stop();
                } catch (Throwable ignore) {
                }
                try {
                    localRecord.release();
                } catch (Throwable ignore) {
                }
                // Shared state is cleared only if it still points at this worker's record, so a
                // monitor started after a stop keeps its own fields.
                synchronized (PocketDeviceGuardPlugin.this) {
                    if (wakeAudioRecord == localRecord) {
                        wakeAudioRecord = null;
                        wakeThreadRunning = false;
                    }
                }
            }
        }, "DesaSilentWakeMonitor");
        // A daemon thread does not keep the JVM alive.
        wakeWorkerThread.setDaemon(true);
        wakeWorkerThread.start();
    }

    // Clears the flag and reference first, then stops and releases the record so the worker's loop
    // exits on its next check or failing read, and interrupts the worker in case it is sleeping.
    private synchronized void stopWakeMonitorInternal() {
        wakeThreadRunning = false;
        AudioRecord r = wakeAudioRecord;
        wakeAudioRecord = null;
        if (r != null) {
            try {
                r.stop();
            } catch (Throwable ignore) {
            }
            try {
                r.release();
            } catch (Throwable ignore) {
            }
        }
        Thread t = wakeWorkerThread;
        wakeWorkerThread = null;
        if (t != null) {
            try {
                t.interrupt();
            } catch (Throwable ignore) {
            }
        }
    }

    // Prepends a 44-byte RIFF/WAVE header for 16-bit mono PCM; at 16000 Hz byteRate is 32000 and
    // blockAlign 2, and for 8000 data bytes the RIFF size is 8036.
    private static byte[] wrapPcm16MonoAsWav(byte[] pcm, int sampleRate) {
        int channels = 1;
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = pcm.length;
        // The RIFF size counts everything after the 8-byte RIFF id and size field: the remaining
        // 36 header bytes plus the data.
        int chunkSize = 36 + dataSize;

        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'R', 'I', 'F', 'F'});
        buffer.putInt(chunkSize);
        buffer.put(new byte[]{'W', 'A', 'V', 'E'});
        buffer.put(new byte[]{'f', 'm', 't', ' '});
        // fmt chunk length 16 and format code 1, which is uncompressed PCM.
        buffer.putInt(16);
        buffer.putShort((short) 1);
        buffer.putShort((short) channels);
        buffer.putInt(sampleRate);
        buffer.putInt(byteRate);
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) bitsPerSample);
        buffer.put(new byte[]{'d', 'a', 't', 'a'});
        buffer.putInt(dataSize);

        byte[] header = buffer.array();
        byte[] out = new byte[header.length + pcm.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(pcm, 0, out, header.length, pcm.length);
        return out;
    }

    // Requests transient focus that lets other apps duck instead of stopping; on API 26+ the
    // request object is kept so abandonAudioFocusInternal releases the same one. Failures are
    // ignored and playback goes ahead without focus.
    private void requestSpeechAudioFocus() {
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                activeAudioFocusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs)
                        .build();
                am.requestAudioFocus(activeAudioFocusReq);
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Throwable ignore) {
        }
    }

    // Pairs with requestSpeechAudioFocus; on API 26+ a call with no stored request does nothing,
    // so a second call is a no-op.
    private void abandonAudioFocusInternal() {
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activeAudioFocusReq != null) {
                am.abandonAudioFocusRequest(activeAudioFocusReq);
                activeAudioFocusReq = null;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                am.abandonAudioFocus(null);
            }
        } catch (Throwable ignore) {
        }
    }

    @PluginMethod
    public void recordSpeechOnce(PluginCall call) {
        if (!hasMicPermission()) {
            requestPermissionForAlias("microphone", call, "micPermRecordSpeechCallback");
            return;
        }
        startSilentRecorderInternal(call);
    }

    @PermissionCallback
    private void micPermRecordSpeechCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        if (!hasMicPermission()) {
            JSObject out = new JSObject();
            out.put("audioBase64", "");
            out.put("cancelled", true);
            out.put("permissionDenied", true);
            call.resolve(out);
            return;
        }
        startSilentRecorderInternal(call);
    }

    // All setup runs on the main handler: it stops the wake monitor and any playback, ends a turn
    // already in progress (resolving that earlier call with no audio), then starts a new recorder.
    private void startSilentRecorderInternal(PluginCall call) {
        mainHandler.post(() -> {
            stopWakeMonitorInternal();
            stopMediaPlayerInternal(false);
            abandonAudioFocusInternal();

            if (pendingSpeechCall != null) {
                finishSpeechRecording(false, false);
            }

            try {
                File outFile = new File(getContext().getCacheDir(), "" + System.currentTimeMillis() + "");
                MediaRecorder rec;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    rec = new MediaRecorder(getContext());
                } else {
                    rec = new MediaRecorder();
                }
                // Stored before configuration so the catch's finishSpeechRecording can stop and
                // release a half-configured recorder.
                activeSpeechRecorder = rec;
                try {
                    // Falls back to MIC if VOICE_RECOGNITION is refused.
                    rec.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                } catch (Throwable e) {
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                rec.setAudioSamplingRate(16000);
                rec.setAudioEncodingBitRate(32000);
                rec.setAudioChannels(1);
                rec.setOutputFile(outFile.getAbsolutePath());
                rec.prepare();
                rec.start();

                // Turn state is set only after start succeeds; any stale poll is removed before
                // the new one is posted 90 ms later, so only one poll chain runs.
                activeSpeechFile = outFile;
                pendingSpeechCall = call;
                speechDetectedInTurn = false;
                speechFramesInTurn = 0;
                adaptiveNoiseFloor = 800;
                recordStartMs = System.currentTimeMillis();
                lastVoiceAboveThresholdMs = recordStartMs;

                mainHandler.removeCallbacks(vadPollRunnable);
                mainHandler.postDelayed(vadPollRunnable, 90L);
            } catch (Throwable e) {
                finishSpeechRecording(false, false);
                JSObject out = new JSObject();
                out.put("audioBase64", "");
                out.put("cancelled", true);
                try {
                    call.resolve(out);
                } catch (Throwable ignore) {
                }
                maybeResumeWakeMonitorDelayed(250L);
            }
        });
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // commit defaults to true; only an explicit false discards the audio.
        boolean sendCommand = !Boolean.FALSE.equals(call.getBoolean("commit", true));
        mainHandler.post(() -> {
            if (pendingSpeechCall != null) {
                // A manual stop keeps audio after 3 voiced polls, one fewer than the automatic end
                // needs; with no recording in progress the call simply resolves.
                finishSpeechRecording(sendCommand && speechDetectedInTurn && speechFramesInTurn >= 3, false);
            }
            call.resolve();
        });
    }

    // Snapshots and clears every turn field first, so a repeated or re-entrant call finds nothing
    // to stop and only schedules the wake-monitor check.
    private void finishSpeechRecording(boolean keepAudio, boolean permissionDenied) {
        mainHandler.removeCallbacks(vadPollRunnable);
        MediaRecorder rec = activeSpeechRecorder;
        File audioFile = activeSpeechFile;
        PluginCall pending = pendingSpeechCall;
        activeSpeechRecorder = null;
        activeSpeechFile = null;
        pendingSpeechCall = null;
        speechDetectedInTurn = false;
        speechFramesInTurn = 0;

        if (rec != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured; the file is then not
                // used.
                rec.stop();
            } catch (Throwable ignore) {
                keepAudio = false;
            }
            try {
                rec.reset();
            } catch (Throwable ignore) {
            }
            try {
                rec.release();
            } catch (Throwable ignore) {
            }
        }

        String audioBase64 = "";
        // Files of 450 bytes or less, or reads of 400 bytes or less, count as empty and resolve as
        // cancelled; the file is read with a single read call into a buffer sized from its length.
        if (keepAudio && audioFile != null && audioFile.exists() && audioFile.length() > 450) {
            try (FileInputStream fis = new FileInputStream(audioFile)) {
                byte[] data = new byte[(int) audioFile.length()];
                int read = fis.read(data);
                if (read > 400) {
                    audioBase64 = Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
                }
            } catch (Throwable ignore) {
            }
        }

        // The cache file is deleted whether or not its audio was returned.
        if (audioFile != null) {
            try {
                audioFile.delete();
            } catch (Throwable ignore) {
            }
        }

        if (pending != null) {
            JSObject out = new JSObject();
            out.put("audioBase64", audioBase64);
            out.put("mimeType", "audio/mp4");
            // cancelled is derived from the payload, so keepAudio with an unreadable file still
            // reports cancelled true.
            out.put("cancelled", audioBase64.isEmpty());
            if (permissionDenied) {
                out.put("permissionDenied", true);
            }
            try {
                pending.resolve(out);
            } catch (Throwable ignore) {
            }
        }

        // The monitor is rescheduled only when no audio was returned; otherwise it stays off until
        // another path calls maybeResumeWakeMonitorDelayed.
        if (audioBase64.isEmpty()) {
            maybeResumeWakeMonitorDelayed(250L);
        }
    }

    @PluginMethod
    public void listenHandsFreeOnce(PluginCall call) {
        recordSpeechOnce(call);
    }

    @PluginMethod
    public void playAudioBase64(PluginCall call) {
        String b64 = call.getString("base64", "");
        float speed = 1.24f;
        Float speedArg = call.getFloat("speed", 1.24f);
        if (speedArg != null) {
            speed = Math.max(0.85f, Math.min(1.55f, speedArg));
        }

        if (b64 == null || b64.trim().isEmpty()) {
            JSObject out = new JSObject();
            out.put("played", false);
            call.resolve(out);
            return;
        }

        final float playbackSpeed = speed;
        mainHandler.post(() -> {
            // The mic users and any earlier playback are stopped first; stopping an earlier player
            // resolves its call with played false.
            stopWakeMonitorInternal();

            if (pendingSpeechCall != null) {
                finishSpeechRecording(false, false);
            }

            stopMediaPlayerInternal(false);

            try {
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                // Decoded payloads under 150 bytes resolve played false and schedule the monitor
                // resume; invalid base64 throws and is handled by the catch.
                if (bytes == null || bytes.length < 150) {
                    JSObject out = new JSObject();
                    out.put("played", false);
                    call.resolve(out);
                    maybeResumeWakeMonitorDelayed(250L);
                    return;
                }

                File outFile = new File(getContext().getCacheDir(), "desa_reply_" + System.currentTimeMillis() + "");
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                    fos.flush();
                }

                // Focus is requested before the player is created and abandoned in
                // finishMediaPlayback.
                requestSpeechAudioFocus();

                MediaPlayer player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());

                // Fields are set before setDataSource and prepare so that a failure below is
                // cleaned up by finishMediaPlayback, which deletes the file and resolves the
                // stored call.
                activeMediaPlayer = player;
                activeTempAudioFile = outFile;
                pendingMediaCall = call;

                player.setDataSource(outFile.getAbsolutePath());
                player.setVolume(1.0f, 1.0f);
                // Both listeners post to the main handler so teardown runs on the same thread as
                // other state changes; returning true from the error listener keeps MediaPlayer
                // from also calling the completion listener.
                player.setOnCompletionListener(mp -> mainHandler.post(() -> finishMediaPlayback(true)));
                player.setOnErrorListener((mp, what, extra) -> {
                    mainHandler.post(() -> finishMediaPlayback(false));
                    return true;
                });
                player.prepare();

                // Playback parameters can fail on some devices; such failures are ignored and
                // playback continues at normal speed.
                try {
                    PlaybackParams params = player.getPlaybackParams();
                    if (params == null) {
                        params = new PlaybackParams();
                    }
                    params.setPitch(1.0f);
                    params.setSpeed(playbackSpeed);
                    player.setPlaybackParams(params);
                } catch (Throwable ignore) {
                }

                // The call stays pending until playback completes, fails or is stopped.
                player.start();
            } catch (Throwable e) {
                // If the call was already stored, finishMediaPlayback resolves it; otherwise it is
                // resolved here, so it resolves once either way.
                boolean stored = pendingMediaCall == call;
                finishMediaPlayback(false);
                if (!stored) {
                    JSObject out = new JSObject();
                    out.put("played", false);
                    try {
                        call.resolve(out);
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
    }

    // Shared end path for completion, playback errors and failed setup.
    private void finishMediaPlayback(boolean played) {
        stopMediaPlayerInternal(played);
        abandonAudioFocusInternal();
        maybeResumeWakeMonitorDelayed(250L);
    }

    // Listeners are cleared first so a late completion or error event cannot re-enter after
    // release; the pending call, if any, is resolved with the given played value.
    private void stopMediaPlayerInternal(boolean played) {
        MediaPlayer player = activeMediaPlayer;
        if (player != null) {
            try {
                player.setOnCompletionListener(null);
            } catch (Throwable ignore) {
            }
            try {
                player.setOnErrorListener(null);
            } catch (Throwable ignore) {
            }
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Throwable ignore) {
            }
            try {
                player.release();
            } catch (Throwable ignore) {
            }
            activeMediaPlayer = null;
        }
        if (activeTempAudioFile != null) {
            try {
                activeTempAudioFile.delete();
            } catch (Throwable ignore) {
            }
            activeTempAudioFile = null;
        }
        PluginCall pending = pendingMediaCall;
        if (pending != null) {
            pendingMediaCall = null;
            try {
                JSObject out = new JSObject();
                out.put("played", played);
                pending.resolve(out);
            } catch (Throwable ignore) {
            }
        }
    }

    @PluginMethod
    public void speak(PluginCall call) {
        JSObject out = new JSObject();
        out.put("spoken", false);
        call.resolve(out);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // Stops playback, resolving a playing call with played false, and resolves this call after
        // the teardown on the main handler.
        mainHandler.post(() -> {
            stopMediaPlayerInternal(false);
            abandonAudioFocusInternal();
            maybeResumeWakeMonitorDelayed(250L);
            call.resolve();
        });
    }

    @PluginMethod
    public void startVoiceInput(PluginCall call) {
        if (!hasMicPermission()) {
            requestPermissionForAlias("microphone", call, "micPermVoiceInputCallback");
            return;
        }
        launchVoiceInputIntent(call);
    }

    @PermissionCallback
    private void micPermVoiceInputCallback(PluginCall call) {
        if (call == null) {
            return;
        }
        launchVoiceInputIntent(call);
    }

    // Teardown of the recorder, player and wake monitor is posted to the main handler while the
    // intent is launched right away; lang is passed as given for both language extras.
    private void launchVoiceInputIntent(PluginCall call) {
        String lang = call.getString("lang", "");
        String prompt = call.getString("prompt", "Speak your instruction (Hinglish or English)...");
        try {
            mainHandler.post(() -> {
                stopWakeMonitorInternal();
                if (pendingSpeechCall != null) {
                    finishSpeechRecording(false, false);
                }
                stopMediaPlayerInternal(false);
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            // Up to three results are requested; only the first is returned, trimmed.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            startActivityForResult(call, intent, "voiceResultCallback");
        } catch (Exception e) {
            call.reject("Voice input is not available on this phone.", e);
        }
    }

    @ActivityCallback
    private void voiceResultCallback(PluginCall call, ActivityResult result) {
        // The wake monitor is rescheduled for every outcome, since it was stopped before the
        // recognizer opened.
        maybeResumeWakeMonitorDelayed(300L);
        if (call == null) {
            return;
        }
        // A non-OK result, missing data, an empty list or a null first entry all resolve as
        // cancelled with empty text.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty() && matches.get(0) != null) {
                JSObject out = new JSObject();
                out.put("text", matches.get(0).trim());
                out.put("cancelled", false);
                call.resolve(out);
                return;
            }
        }
        JSObject out = new JSObject();
        out.put("text", "");
        out.put("cancelled", true);
        call.resolve(out);
    }

    @PluginMethod
    public void pickContact(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(call, intent, "contactPickerResultCallback");
        } catch (Throwable err) {
            JSObject out = new JSObject();
            out.put("name", "");
            out.put("phone", "");
            out.put("cancelled", true);
            out.put("error", err == null || err.getMessage() == null ? "Failed to open contacts" : err.getMessage());
            call.resolve(out);
        }
    }

    @ActivityCallback
    private void contactPickerResultCallback(PluginCall call, ActivityResult result) {
        // As with the voice callback, the monitor is rescheduled whatever the result.
        maybeResumeWakeMonitorDelayed(300L);
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject out = new JSObject();
            out.put("name", "");
            out.put("phone", "");
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Uri uri = result.getData().getData();
        if (uri == null) {
            JSObject out = new JSObject();
            out.put("name", "");
            out.put("phone", "");
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Reads the first row's display name and number; missing columns or null values become
        // empty strings, and an empty cursor falls through to the cancelled result below.
        try (Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                String phone = numberIndex >= 0 ? cursor.getString(numberIndex) : "";
                JSObject out = new JSObject();
                out.put("name", name == null ? "" : name.trim());
                out.put("phone", phone == null ? "" : phone.trim());
                out.put("cancelled", false);
                call.resolve(out);
                return;
            }
        } catch (Throwable err) {
            JSObject out = new JSObject();
            out.put("name", "");
            out.put("phone", "");
            out.put("cancelled", true);
            out.put("error", err == null || err.getMessage() == null ? "Failed to read contact" : err.getMessage());
            call.resolve(out);
            return;
        }
        JSObject out = new JSObject();
        out.put("name", "");
        out.put("phone", "");
        out.put("cancelled", true);
        call.resolve(out);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            Context context = getContext();
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            // NEW_TASK is added because the launch uses the plugin context, which may not be an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Unable to open notification settings", e);
        }
    }

    // Static handoff slot for shared content; getPendingShare reads it once and clears it, so a
    // second call reports hasShare false.
    public static JSObject pendingShareData = null;

    @PluginMethod
    public void getPendingShare(PluginCall call) {
        JSObject out = new JSObject();
        if (pendingShareData != null) {
            out.put("hasShare", true);
            out.put("type", pendingShareData.getString("type", "text"));
            out.put("text", pendingShareData.getString("text", ""));
            out.put("dataUri", pendingShareData.getString("dataUri", ""));
            pendingShareData = null;
        } else {
            out.put("hasShare", false);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void saveContactToDevice(PluginCall call) {
        String name = call.getString("name", "");
        String phone = call.getString("phone", "");
        String email = call.getString("email", "");
        String company = call.getString("company", "");
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            if (name != null && !name.trim().isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name.trim());
            }
            if (phone != null && !phone.trim().isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.trim());
            }
            if (email != null && !email.trim().isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.trim());
            }
            if (company != null && !company.trim().isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company.trim());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject out = new JSObject();
            out.put("opened", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Failed to open save contact: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        // A missing or blank url rejects; the trimmed value is parsed and opened with ACTION_VIEW.
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("URL is required");
            return;
        }
        try {
            Context context = getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            JSObject out = new JSObject();
            out.put("opened", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not open URL: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void shareText(PluginCall call) {
        String title = call.getString("title", "Share");
        String text = call.getString("text", "");
        String url = call.getString("url", "");
        String body = (text == null) ? "" : text.trim();
        if (url != null && !url.trim().isEmpty()) {
            body = body.isEmpty() ? url.trim() : body + "\n" + url.trim();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            Intent shareIntent = Intent.createChooser(intent, title);
            // With no activity the chooser starts from the context with NEW_TASK.
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(shareIntent);
            } else {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(shareIntent);
            }
            JSObject out = new JSObject();
            out.put("success", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not open share chooser: " + e.getMessage(), e);
        }
    }

    // The wake monitor stops immediately on the calling thread, while recording and playback
    // teardown are posted to the main handler, where those fields are managed.
    private void hardStopAllAudioAndMic() {
        stopWakeMonitorInternal();
        mainHandler.post(() -> {
            if (pendingSpeechCall != null) {
                finishSpeechRecording(false, false);
            }
            stopMediaPlayerInternal(false);
            abandonAudioFocusInternal();
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Standby survives a pause, so resume re-arms the monitor after 350 ms if it is still
        // requested.
        isAppInForeground = true;
        if (wakeStandbyRequested) {
            maybeResumeWakeMonitorDelayed(350L);
        }
    }

    @Override
    protected void handleOnPause() {
        // Setting the flag first stops the worker loop and makes any delayed restart return early.
        isAppInForeground = false;
        hardStopAllAudioAndMic();

        // Drop the keep-screen-on flag when pausing
        final Activity pauseActivity = getActivity();
        if (pauseActivity != null) {
            pauseActivity.runOnUiThread(() -> {
                try {
                    pauseActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                }
            });
        }
        super.handleOnPause();
    }

    @Override
    protected void handleOnStop() {
        // Same teardown as on pause.
        isAppInForeground = false;
        hardStopAllAudioAndMic();
        super.handleOnStop();
    }

    @Override
    protected void handleOnDestroy() {
        isAppInForeground = false;
        // Destroy also withdraws the standby request, so no later path can restart the monitor.
        wakeStandbyRequested = false;
        hardStopAllAudioAndMic();
        super.handleOnDestroy();
    }
}
