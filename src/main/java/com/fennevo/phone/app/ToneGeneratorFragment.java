/*
 * Base dialpad fragment that plays tones through a ToneGenerator, which exists only between
 * onResume and onPause, and gives haptic feedback. onResume reads the system dial-tone setting and
 * creates the generator; onPause releases it. playTone and stopTone check the setting, then the
 * generator; playTone also checks the ringer mode. Creating, releasing and using the generator are
 * all synchronized on the fragment, so a tone call never uses a generator after onPause has
 * released it.
 */
package com.fennevo.phone.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fennevo.phone.util.HapticFeedback;

import java.util.HashSet;

public abstract class ToneGeneratorFragment extends Fragment {

	private final HapticFeedback haptic = new HapticFeedback();
	protected static final int TONE_LENGTH_MS = 150;
	protected static final int TONE_LENGTH_INFINITE = -1;

	private boolean dtmfToneEnabled;
	private final HashSet<View> pressedDialpadKeys = new HashSet<View>(12);

	private ToneGenerator toneGenerator;
	private int toneStreamType = AudioManager.STREAM_DTMF;
	/**
	 * Percentage from 0 to 100, kept in range by setToneRelativeVolume.
	 */
	private int toneRelativeVolume = 80;

	@Override
	public void onResume() {
		super.onResume();

		// Treated as enabled when the setting is absent (default 1). It is read again on every
		// resume, so a change in system settings applies when the screen comes back.
		this.dtmfToneEnabled = Settings.System.getInt(this.getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

		// Load up the toneGenerator.
		synchronized (this) {
			if (this.toneGenerator == null) {
				try {
					// If construction throws a RuntimeException, the generator stays null and
					// every tone call returns without sound until the next resume tries again.
					this.toneGenerator = new ToneGenerator(this.toneStreamType, this.toneRelativeVolume);
				} catch (RuntimeException e) {
					this.toneGenerator = null;
				}
			}
		}

		this.pressedDialpadKeys.clear();
	}

	@Override
	public void onPause() {
		super.onPause();

		synchronized (this) {
			if (this.toneGenerator != null) {
				this.toneGenerator.release();
				this.toneGenerator = null;
			}
		}

		this.pressedDialpadKeys.clear();
	}

	protected int getToneStreamType() {
		return this.toneStreamType;
	}

	/**
	 * Only takes effect when onResume next creates a generator; an existing generator keeps its
	 * stream until onPause releases it.
	 */
	protected void setToneStreamType(int value) {
		this.toneStreamType = value;
	}

	protected int getToneRelativeVolume() {
		return this.toneRelativeVolume;
	}

	protected void setToneRelativeVolume(int value) {
		// Clamped to 0 to 100; for example, 120 becomes 100 and -5 becomes 0.
		if (value < 0) value = 0;
		else if (value > 100) value = 100;
		this.toneRelativeVolume = value;
	}

	protected void playTone(int tone, int durationMs) {
		// if DTMF tones are disabled or ringer currently muted, don't play any tone
		if (!this.dtmfToneEnabled) {
			return;
		}

		// Silent and vibrate ringer modes suppress tones as well; the mode is checked on every
		// call, not cached.
		int ringerMode = ((AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (this) {
			if (this.toneGenerator == null) {
				return;
			}

			// A duration of TONE_LENGTH_INFINITE (-1) plays until stopTone is called.
			this.toneGenerator.startTone(tone, durationMs);
		}
	}

	private void playTone(int tone) {
		this.playTone(tone, TONE_LENGTH_MS);
	}

	protected void stopTone() {
		// Skipped when tones are disabled, since playTone could not have started one.
		if (!this.dtmfToneEnabled) {
			return;
		}

		synchronized (this) {
			if (this.toneGenerator == null) {
				return;
			}

			this.toneGenerator.stopTone();
		}
	}

	protected void vibrate() {
		this.haptic.vibrate();
	}

}
