/*
 * Opens SettingsActivity and works its PreferenceFragment directly. The audio mode list shows the
 * chosen entry above a fixed summary. The input gain list is enabled only once manual audio
 * control is switched on. The chosen values land in the default shared preferences under the keys
 * named by the string resources.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.fennevo.phone.api.mapp.FeedbackClient;
import com.fennevo.phone.app.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
    }

    @Test
    public void audioSettingsShowTheirStateAndAreStoredForTheNextCall() {
        SettingsActivity activity = Host.start(new Intent(Host.app(), SettingsActivity.class));
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        String summary = activity.getString(R.string.phone_audio_mode_summary);

        ListPreference audioMode = (ListPreference) fragment.findPreference(activity.getString(R.string.preference_com_fennevo_phone_call_audio_mode));
        // The summary is the selected entry, a blank line, then the fixed text: "Communication" by
        // default, and "In call" once the value is in_call.
        assertEquals("Communication\n\n" + summary, audioMode.getSummary().toString());
        audioMode.setValue("in_call");
        assertEquals("In call\n\n" + summary, audioMode.getSummary().toString());

        String inputGainKey = activity.getString(R.string.preference_com_fennevo_phone_call_input_gain);
        ListPreference inputGain = (ListPreference) fragment.findPreference(inputGainKey);
        TwoStatePreference manual = (TwoStatePreference) fragment.findPreference(activity.getString(R.string.preference_com_fennevo_phone_call_manual_audio_control_enabled));
        TwoStatePreference echo = (TwoStatePreference) fragment.findPreference(activity.getString(R.string.preference_com_fennevo_phone_call_aec_enabled));
        assertFalse(inputGain.isEnabled());
        // Echo cancellation is unchecked before manual control is switched on, yet it ends up
        // checked, as asserted below.
        echo.setChecked(false);
        manual.setChecked(true);
        assertTrue(inputGain.isEnabled());
        assertTrue(echo.isChecked());

        // The value is set as the string "6" but stored as an int; getInt would throw
        // ClassCastException if a string were stored under the key.
        inputGain.setValue("6");
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt(inputGainKey, 0));
        // The key falls under the feedback client's preference prefix.
        assertTrue(inputGainKey.startsWith(FeedbackClient.PREFERENCE_PREFIX));
        assertEquals("in_call", PreferenceManager.getDefaultSharedPreferences(activity).getString(
                activity.getString(R.string.preference_com_fennevo_phone_call_audio_mode), null));
    }
}
