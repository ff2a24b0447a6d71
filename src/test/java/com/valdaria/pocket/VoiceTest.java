/*
 * Drives the plugin's voice calls through a PocketHost under Robolectric and checks each reply,
 * standby event and microphone state. Microphone registers itself as the ShadowAudioRecord source
 * and keeps the AudioRecord it is handed, so a test can ask whether recording is live and whether
 * a new recorder was made. Tests advance the host clock with pass and poll answer until a reply or
 * event shows up. A Microphone must be built before standby starts, so that its provider is in
 * place when reading begins.
 */
package com.valdaria.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** Host part: what the microphone hears, 80 ms a read, sped up; speech is a loud tone. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the provider callback sets it while the test thread reads it; each new
         * recorder replaces the last, which is how the resume test tells a fresh AudioRecord from
         * the old one.
         */
        volatile AudioRecord recorder;
        /**
         * Reads left that return the tone; each read decrements it, and going below zero is
         * harmless because only a value above zero counts as speech.
         */
        volatile int speechFrames;

        Microphone() {
            // The same source serves every AudioRecord, so speechFrames and the read pacing apply
            // to all recorders in a test.
            ShadowAudioRecord.setSourceProvider(reading -> {
                recorder = reading;
                return this;
            });
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // The 5 ms sleep paces the reading loop; on interrupt the read returns 0 samples so a
            // stopping reader is not fed more audio.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            // Test, then decrement: with speechFrames at 1, this read is speech and the next one
            // is quiet.
            boolean speech = speechFrames > 0;
            speechFrames--;
            for (int i = 0; i < size; i++) {
                // Speech is a 440 Hz sine of amplitude 8000 at 16 kHz, restarting its phase each
                // read; at i = 9 the angle is about 1.555 rad, so a sample near 7999 is always
                // present, while quiet audio alternates between +30 and -30.
                buffer[offset + i] = (short) (speech ? 8000 * Math.sin(i * 2 * Math.PI * 440 / 16000) : i % 2 == 0 ? 30 : -30);
            }
            return size;
        }

        /**
         * False before any recorder has been handed out, so a standby that never started reading
         * fails the check.
         */
        boolean recording() {
            return recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }
    }

    @Test
    public void wakeWordStandbySendsEachSpeechSegmentAsWav() throws Exception {
        PocketHost host = new PocketHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone mic = new Microphone();
        String events = host.send("addListener", "{\"eventName\":\"wakeAudioCandidate\"}");
        assertTrue(host.call("setWakeWordStandby", "{\"enabled\":true}").getJSONObject("data").getBoolean("enabled"));
        // One second of ±30 audio: the mic must be recording, yet no candidate may be sent for it.
        host.pass(1000);
        assertTrue(mic.recording());
        assertNull("quiet audio", host.answer(events));
        assertTrue(host.call("status", "{}").getJSONObject("data").getBoolean("wakeStandbyEnabled"));

        // Ten loud reads, then quiet; the loop waits up to 100 × 20 ms of host time for the
        // segment to close and be sent.
        mic.speechFrames = 10;
        for (int i = 0; i < 100 && host.answer(events) == null; i++) {
            host.pass(20);
        }
        JSONObject candidate = host.answer(events).getJSONObject("data");
        assertEquals("audio/wav", candidate.getString("mimeType"));
        // The base64 payload must parse as a WAV with a 16 kHz, mono, 16-bit header.
        AudioInputStream wav = AudioSystem.getAudioInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(candidate.getString("audioBase64"))));
        AudioFormat format = wav.getFormat();
        assertEquals(16000f, format.getSampleRate(), 0f);
        assertEquals(1, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());
        // Samples are little-endian PCM; a peak above 7900 shows that the tone made it into the
        // segment, not only the ±30 floor.
        ByteBuffer samples = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        while (samples.remaining() >= 2) {
            loudest = Math.max(loudest, Math.abs(samples.getShort()));
        }
        assertTrue(loudest > 7900);

        // Turning standby off must also stop the AudioRecord.
        assertFalse(host.call("setWakeWordStandby", "{\"enabled\":false}").getJSONObject("data").getBoolean("enabled"));
        assertFalse(mic.recording());
    }

    @Test
    public void wakeWordStandbyWithTheMicDeniedStaysOff() throws Exception {
        PocketHost host = new PocketHost();
        host.micAnswer = false;
        // Compared as a whole string, so the key order and the absence of any other key are
        // checked too.
        assertEquals("{\"enabled\":false,\"permissionDenied\":true}",
                host.call("setWakeWordStandby", "{\"enabled\":true}").getJSONObject("data").toString());
    }

    @Test
    @Config(shadows = SpeakingMic.class)
    public void recordSpeechOnceRecordsUntilSilenceAndAnswersTheAudio() throws Exception {
        PocketHost host = new PocketHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String interim = host.send("addListener", "{\"eventName\":\"interimSpeech\"}");
        // Loud first: within a second the interim text must arrive while the call is still
        // unanswered; dropping to level 0 for two seconds then ends the recording.
        SpeakingMic.level = 9000;
        String id = host.send("recordSpeechOnce", "{}");
        host.pass(1000);
        assertEquals("Listening to you…", host.answer(interim).getJSONObject("data").getString("text"));
        assertNull(host.answer(id));

        SpeakingMic.level = 0;
        host.pass(2000);
        JSONObject data = host.answer(id).getJSONObject("data");
        assertEquals("audio/mp4", data.getString("mimeType"));
        assertFalse(data.getBoolean("cancelled"));
        assertEquals(Base64.getEncoder().encodeToString(SpeakingMic.RECORDED), data.getString("audioBase64"));
    }

    @Test
    public void listeningStoppedBeforeSpeechOrWithTheMicDeniedIsCancelled() throws Exception {
        PocketHost host = new PocketHost();
        host.micAnswer = false;
        // With the mic denied, the call answers at once with empty audio, marked both cancelled
        // and denied.
        assertEquals("{\"audioBase64\":\"\",\"cancelled\":true,\"permissionDenied\":true}",
                host.call("recordSpeechOnce", "{}").getJSONObject("data").toString());

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String id = host.send("listenHandsFreeOnce", "{}");
        assertNull(host.answer(id));
        // Stopping before any speech settles the pending hands-free call as cancelled.
        host.call("stopListening", "{}");
        assertTrue(host.answer(id).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void playAudioPlaysTheReplyAndAnswersPlayed() throws Exception {
        PocketHost host = new PocketHost();
        // A 400 ms clip with no preparation delay, so 500 ms of host time lets it finish and
        // answer played true.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        String reply = Base64.getEncoder().encodeToString(new byte[200]);
        String id = host.send("playAudioBase64", "{\"base64\":\"" + reply + "\",\"speed\":1.1}");
        assertNull(host.answer(id));
        host.pass(500);
        assertTrue(host.answer(id).getJSONObject("data").getBoolean("played"));

        id = host.send("playAudioBase64", "{\"base64\":\"" + reply + "\"}");
        // Stopping while the clip is still playing answers false.
        host.call("stopSpeaking", "{}");
        assertFalse(host.answer(id).getJSONObject("data").getBoolean("played"));
        assertFalse(host.call("playAudioBase64", "{\"base64\":\"AAAA\"}").getJSONObject("data").getBoolean("played"));
        assertFalse(host.call("speak", "{\"text\":\"Hello\"}").getJSONObject("data").getBoolean("spoken"));
    }

    @Test
    public void pauseStopsMicAudioAndKeepScreenOnAndResumeRestartsStandby() throws Exception {
        PocketHost host = new PocketHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone mic = new Microphone();
        // A minute-long clip, so playback is still running when the pause comes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.call("setKeepScreenOn", "{\"enabled\":true}");
        host.call("setWakeWordStandby", "{\"enabled\":true}");
        host.pass(300);
        assertTrue(mic.recording());
        // Kept so the test can check that resume builds a new recorder rather than reusing this
        // one.
        AudioRecord beforePause = mic.recorder;
        String playing = host.send("playAudioBase64", "{\"base64\":\"" + Base64.getEncoder().encodeToString(new byte[200]) + "\"}");

        // Pausing must answer the pending playback as not played, stop the mic and clear the
        // keep-screen-on flag.
        host.controller.pause();
        host.settle();
        assertFalse(host.answer(playing).getJSONObject("data").getBoolean("played"));
        assertFalse(mic.recording());
        assertFalse(PocketDeviceGuardPluginTest.keepsScreenOn(host));

        host.controller.resume();
        host.pass(500);
        assertTrue(mic.recording());
        assertNotSame(beforePause, mic.recorder);

        // Full teardown leaves the mic off; the playing reply, given at pause, stays answered.
        host.controller.pause().stop().destroy();
        assertFalse(mic.recording());
        assertNotNull(host.answer(playing));
    }
}
