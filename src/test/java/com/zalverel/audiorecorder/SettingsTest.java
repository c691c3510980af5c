/*
 * Robolectric tests of the Settings screen's preference fragment. Each test changes a preference
 * through tap, which clicks that preference's row in the list, and then reads back the result: a
 * summary, the snackbar, a dialog, a file on disk or the default SharedPreferences. setUp installs
 * AppHost before it builds the activity, and then takes the fragment placed at
 * android.R.id.content. tap and every other step in these tests rely on that fragment. The tests
 * also call AppHost.idle after each click, before they assert anything.
 */
package com.zalverel.audiorecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;

import com.zalverel.audiorecorder.activity.Settings;
import com.zalverel.audiorecorder.model.AudioRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Settings settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        AppHost.idle();
        // The cast expects a PreferenceFragment at android.R.id.content. Any other fragment there
        // throws ClassCastException. If there is no fragment, fragment is null and the first tap
        // fails.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Taps a preference's row in the settings list.
     */
    private void tap(String key) {
        // The loop compares each adapter item with findPreference(key) by identity. A key with no
        // row clicks nothing. The loop does not stop at a match, so a preference listed twice
        // would be clicked twice.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key))
                ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
        AppHost.idle();
    }

    private String snackbar() {
        return AppHost.text(settings.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    @Test
    public void everyKeyTheAppReadsIsASetting() {
        // Each key is checked only for being present on the screen, not for its type or its
        // default value.
        for (String key : new String[]{"smart_record", "smart_record_calibrate", "led_enabled_rec", "led_enabled_interval",
                "hide_recordings", "quality_category", "noise_suppression_enabled", "agc_enabled", "aec_enabled",
                "mp3_default", "quick_codec", "quick_format"})
            assertNotNull(key, fragment.findPreference(key));
    }

    @Test
    public void hidingRecordingsWritesAndRemovesTheNoMediaFile() {
        // The .nomedia file sits in the recordings directory. The test expects the first tap to
        // create it and show the no_media_warning snackbar, and the second tap to delete it.
        File noMedia = new File(AudioRegistration.getAudioRegistrationDirectory(), ".nomedia");
        tap("hide_recordings");
        assertTrue(noMedia.exists());
        assertEquals(settings.getString(R.string.no_media_warning), snackbar());
        tap("hide_recordings");
        assertFalse(noMedia.exists());
    }

    @Test
    public void theLedIntervalSummaryFollowsTheValue() {
        Preference interval = fragment.findPreference("led_enabled_interval");
        // Before any edit the summary shows 5, which is the value the test expects as the stored
        // default.
        assertEquals(settings.getString(R.string.led_blink_summary, 5), interval.getSummary().toString());
        // led_enabled_rec is tapped before the interval's dialog is opened.
        tap("led_enabled_rec");
        tap("led_enabled_interval");
        ((EditTextPreference) interval).getEditText().setText("7");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(settings.getString(R.string.led_blink_summary, 7), interval.getSummary().toString());

        tap("led_enabled_interval");
        ((EditTextPreference) interval).getEditText().setText("");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(settings.getString(R.string.led_blink_summary, 7), interval.getSummary().toString());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(settings).getString("led_enabled_interval", null));
    }

    @Test
    public void calibrationFromSettingsSavesTheDefaultThreshold() {
        tap("smart_record_calibrate");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.set_default), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((EditText) dialog.findViewById(R.id.calibrate_manual)).setText("40000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("silentThr"));

        tap("smart_record_calibrate");
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.calibrate_manual)).setText("900");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(900, PreferenceManager.getDefaultSharedPreferences(settings).getInt("silentThr", 0));
    }
}
