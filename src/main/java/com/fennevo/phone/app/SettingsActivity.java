/*
 * Hosts the phone settings as a framework PreferenceFragment and keeps each preference's summary
 * and enabled state in line with the current values. SettingsFragment loads preferences_phone and
 * runs updatePreferencesUI once when created. It listens for changes only while resumed, and each
 * change is reported to analytics and runs updatePreferencesUI again with the changed key. That
 * method rewrites the audio mode summary and enables the manual audio controls according to
 * platform version, effect availability and the manual-control switch.
 */
package com.fennevo.phone.app;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fennevo.phone.R;
import com.fennevo.phone.util.Compatibility;

public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// PreferenceFragment comes from android.preference, so it goes through the framework
		// fragment manager, filling the activity's content area.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Application.sendGoogleAnalyticsScreenView("/app/settings");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences_phone);

			// A null key sets summaries and enabled states without switching any effect preference
			// on.
			updatePreferencesUI(null);
		}

		@Override
		public void onResume() {
			super.onResume();
			SharedPreferences prefs = getPreferenceManager()
					.getSharedPreferences();
			// Registered here and unregistered in onPause, so change callbacks arrive only while
			// the fragment is resumed.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			SharedPreferences prefs = getPreferenceManager()
					.getSharedPreferences();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			// The changed key is sent as the event label.
			Application.sendGoogleAnalyticsEvent("settings", "changed", key,
					null);

			updatePreferencesUI(key);
		}

		private void updatePreferencesUI(String changedKey) {
			// AUDIO MODE
			ListPreference audioModePreference = (ListPreference) findPreference(getString(R.string.preference_com_fennevo_phone_call_audio_mode));
			String audioModeValue = audioModePreference.getValue();
			// With the default choice, the summary names the mode Compatibility reports for calls:
			// MODE_IN_CALL uses array entry 3, MODE_IN_COMMUNICATION entry 2, and any other mode
			// entry 1, so phone_audio_modes needs at least four entries.
			if (getString(R.string.phone_audio_mode_value_default).equals(
					audioModeValue)) {
				int mode = Compatibility.getAudioManagerModeInCall();
				String[] valueAudioModes = getResources().getStringArray(
						R.array.phone_audio_modes);
				String summary;
				switch (mode) {
				case AudioManager.MODE_IN_CALL:
					summary = valueAudioModes[3];
					break;
				case AudioManager.MODE_IN_COMMUNICATION:
					summary = valueAudioModes[2];
					break;
				case AudioManager.MODE_NORMAL:
				default:
					summary = valueAudioModes[1];
					break;
				}

				audioModePreference.setSummary(summary + "\n\n"
						+ getString(R.string.phone_audio_mode_summary));
			} else {
				// With any other choice, the summary shows the selected entry's label followed by
				// the shared explanation.
				audioModePreference.setSummary(audioModePreference.getEntry()
						+ "\n\n"
						+ getString(R.string.phone_audio_mode_summary));
			}

			// MANUAL CONTROLS
			String manualAudioControlKey = getString(R.string.preference_com_fennevo_phone_call_manual_audio_control_enabled);
			TwoStatePreference manualAudioControlPreference = (TwoStatePreference) findPreference(manualAudioControlKey);
			// The echo canceler, gain control and noise suppressor classes exist only from API 16,
			// so below it the switch and all five controls are disabled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				manualAudioControlPreference.setEnabled(false);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_input_gain))
						.setEnabled(false);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_output_gain))
						.setEnabled(false);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_aec_enabled))
						.setEnabled(false);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_agc_enabled))
						.setEnabled(false);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_noise_supressor_enabled))
						.setEnabled(false);
			} else {
				manualAudioControlPreference.setEnabled(true);
				boolean manualAudioControlEnabled = manualAudioControlPreference
						.isChecked();

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_input_gain))
						.setEnabled(manualAudioControlEnabled);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_output_gain))
						.setEnabled(manualAudioControlEnabled);

				// Each effect switch is enabled only if the device reports the effect as available
				// and manual control is on.
				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_aec_enabled))
						.setEnabled(
								AcousticEchoCanceler.isAvailable()
										&& manualAudioControlEnabled);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_agc_enabled))
						.setEnabled(
								AutomaticGainControl.isAvailable()
										&& manualAudioControlEnabled);

				findPreference(
						getString(R.string.preference_com_fennevo_phone_call_noise_supressor_enabled))
						.setEnabled(
								NoiseSuppressor.isAvailable()
										&& manualAudioControlEnabled);

				// The check looks only at the key, so the three effect switches are set checked
				// both when manual control turns on and when it turns off. The change callbacks
				// these setChecked calls trigger carry other keys, so they do not reach this
				// branch again.
				if (manualAudioControlKey.equals(changedKey)) {
					// Is was just enabled...
					// We recommend use default enabled option.
					((TwoStatePreference) (findPreference(getString(R.string.preference_com_fennevo_phone_call_aec_enabled))))
							.setChecked(true);
					((TwoStatePreference) (findPreference(getString(R.string.preference_com_fennevo_phone_call_agc_enabled))))
							.setChecked(true);
					((TwoStatePreference) (findPreference(getString(R.string.preference_com_fennevo_phone_call_noise_supressor_enabled))))
							.setChecked(true);
				}
			}
		}
	}
}
