/*
 * Gives dial-pad feedback from a tone generator on the DTMF stream and, optionally, from the
 * system vibrator. start() acquires both lazily and stop() releases them. play() and
 * playLongPress() skip any source that is absent, so calls made before start(), after stop(), or
 * after the generator failed to build are silent instead of failing. The object can be started
 * again after stop().
 */
package com.normetix.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Feedback of the dial-pad keys: the DTMF tone of each key, and a short vibration when vibrate
 * is on. start() starts it, stop() stops it.
 */
public class KeyTones {

    /**
     * Tone length for a key press; SHORT_LENGTH_MS serves the vibrations and the long-press beep.
     */
    private static final int TONE_LENGTH_MS = 150;
    private static final int SHORT_LENGTH_MS = 50;
    /**
     * ToneGenerator volume, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    /** Tones of the keys 0-9, * (10) and # (11). */
    private static final int[] KEY_TONES = new int[] {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
    };

    private final Activity activity;
    private final boolean vibrate;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    public KeyTones(Activity activity, boolean vibrate) {
        this.activity = activity;
        this.vibrate = vibrate;
    }

    /** Starts the feedback: the tone generator and, when vibrate is on, the vibrator. */
    public void start() {
        // The null check makes a repeated start() keep the existing generator instead of building
        // a second one.
        if (toneGenerator == null) {
            try {
                // The constructor throws a RuntimeException when the audio system cannot create a
                // generator; it is caught so that feedback falls back to vibration only.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
            } catch (RuntimeException e) {
                // No audio: keys stay silent
                toneGenerator = null;
            }
        }
        if (vibrate && vibrator == null) {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /** Stops the feedback and lets the tone generator go. */
    public void stop() {
        if (toneGenerator != null) {
            // release() frees the native generator; clearing the field stops play() from using it
            // and lets start() build a new one.
            toneGenerator.release();
            toneGenerator = null;
        }
        // The vibrator is a system service, so it is only dropped, not released.
        vibrator = null;
    }

    /** Plays the tone of a key: 0-9 the digits, 10 star, 11 hash. */
    public void play(int key) {
        // For example, key 12 or -1 is out of range and gives neither a tone nor a vibration.
        if (key < 0 || key >= KEY_TONES.length) {
            return;
        }
        if (toneGenerator != null) {
            toneGenerator.startTone(KEY_TONES[key], TONE_LENGTH_MS);
        }
        if (vibrator != null) {
            vibrator.vibrate(SHORT_LENGTH_MS);
        }
    }

    /** Short feedback of a long press: a short beep and, when vibrate is on, a short vibration. */
    public void playLongPress() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, SHORT_LENGTH_MS);
        }
        if (vibrator != null) {
            vibrator.vibrate(SHORT_LENGTH_MS);
        }
    }
}
