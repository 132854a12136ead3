/*
 * Gives the process one lazily created instance that plays ToneGenerator tones on the ring stream
 * and runs one-shot vibrations. Only the Context passed to the first getInstance call is used to
 * fetch the system services; later contexts are ignored. beep skips playback in silent ringer
 * mode, and stopTone ends whatever tone is playing.
 */
package com.talvolia.scanner.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class BeepUtil {
	private static BeepUtil instance;
	private ToneGenerator tg = null;
	private Vibrator vibrator;
	private AudioManager mAudioManager;

	public static BeepUtil getInstance(Context context) {
		if (instance == null) {
			instance = new BeepUtil(context);
		}
		return instance;
	}

	/**
	 * Constructor.
	 * @param context The context used to obtain system services.
	 */
	private BeepUtil(Context context) {
		tg = new ToneGenerator(AudioManager.STREAM_RING, 150);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mAudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void beep(int type) {
		// Only silent mode suppresses the tone, so vibrate mode still beeps.
		if (tg != null && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			tg.startTone(type);
		}
	}

	public void stopTone() {
		if (tg != null) {
			tg.stopTone();
		}
	}

	public void vibrator(int on, int off) {
		long[] pattern = { on, off };
		// The two values are durations in milliseconds, and a repeat index of -1 plays the pattern
		// once.
		vibrator.vibrate(pattern, -1);
	}
}
