/*
 * Robolectric shadow of MediaRecorder whose amplitude comes from a settable static level, and
 * which writes RECORDED into its output file on stop.
 */
package com.valdaria.pocket;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host part: the microphone as MediaRecorder hears it. Its loudness is `level`, and on stop the
 * recorder leaves RECORDED in its output file, as an encoder would.
 */
@Implements(MediaRecorder.class)
public class SpeakingMic extends ShadowMediaRecorder {

    /**
     * Volatile so a level set on the test thread is seen by whichever thread polls the amplitude.
     */
    public static volatile int level;
    /**
     * The same array is written at every stop, so changes to it appear in every later recording.
     */
    public static final byte[] RECORDED = new byte[600];

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            Files.write(Paths.get(getOutputPath()), RECORDED);
        } catch (IOException e) {
            // A failed write becomes unchecked so it fails the run instead of leaving an empty
            // file.
            throw new IllegalStateException(e);
        }
    }
}
