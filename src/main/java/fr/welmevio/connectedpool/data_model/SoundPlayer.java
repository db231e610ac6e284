package fr.welmevio.connectedpool.data_model;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short sound that ends an exchange with a device: an acknowledgement tone when it went
 * well, a refusal tone when it failed. One instance for the app, created by App.onCreate.
 */
public class SoundPlayer {

    private static final int TONE_DURATION_MS = 200;
    private static final int VOLUME = 80;

    private static SoundPlayer instance;

    private ToneGenerator toneGenerator;

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    public synchronized void playSound(boolean success) {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
            toneGenerator.startTone(success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, TONE_DURATION_MS);
        } catch (RuntimeException e) {
            // no audio output available: the sound is only a courtesy
            toneGenerator = null;
        }
    }
}
