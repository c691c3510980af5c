/*
 * Builds the settings screen from the settings XML resource and wires listeners onto the
 * preferences it finds by key. On API levels below Jelly Bean the three audio-effect toggles are
 * removed from the quality category. Calibration opens a threshold dialog, and the LED interval
 * field accepts only numbers. The hide-recordings toggle creates or removes a .nomedia file in the
 * recordings directory and is accepted only when that works. onCreate assigns every field, so
 * onActivityCreated, which sets the LED summary from the stored value, depends on it having run
 * first.
 */
package com.zalverel.audiorecorder.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.design.widget.Snackbar;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.utils.ThresholdDialog;
import com.zalverel.audiorecorder.utils.Tools;

import java.io.IOException;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Each field is looked up by key in onCreate and stays null before that.
     */
    TwoStatePreference smartRecord, hideRecordings;
    EditTextPreference ledEnabledInterval;
    Preference thresholdCalibrate;
    PreferenceCategory qualityCategory;
    TwoStatePreference noiseSuppressionCheckBox, agcCheckBox, aecCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The keys must match those in the settings XML; a preference of another type would fail
        // the cast with a ClassCastException.
        smartRecord = (TwoStatePreference) findPreference("smart_record");
        hideRecordings = (TwoStatePreference) findPreference("hide_recordings");
        thresholdCalibrate = findPreference("smart_record_calibrate");
        ledEnabledInterval = (EditTextPreference) findPreference("led_enabled_interval");

        qualityCategory = (PreferenceCategory) findPreference("quality_category");
        noiseSuppressionCheckBox = (TwoStatePreference) findPreference("noise_suppression_enabled");
        agcCheckBox = (TwoStatePreference) findPreference("agc_enabled");
        aecCheckBox = (TwoStatePreference) findPreference("aec_enabled");

        // API 16 is the cut-off, so older devices never show the noise suppression, AGC and AEC
        // toggles even though the keys stay in the XML.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        { // Hide quality settings
            qualityCategory.removePreference(noiseSuppressionCheckBox);
            qualityCategory.removePreference(agcCheckBox);
            qualityCategory.removePreference(aecCheckBox);
        }

        // Returning false from the click listener lets the preference's default click handling run
        // after the dialog is shown under the tag "thr".
        thresholdCalibrate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ThresholdDialog d= new ThresholdDialog();
                d.show(getFragmentManager(), "thr");
                return false;
            }
        });

        ledEnabledInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as a String from the text field; a non-numeric entry is
                // refused and the interval stays as it was.
                try {
                    // Example: typing "10" sets a summary with 10 formatted into led_blink_summary
                    // and stores the change, while "abc" throws and is refused by the catch below.
                    ledEnabledInterval.setSummary(String.format(getString(R.string.led_blink_summary), Integer.parseInt((String) newValue)));
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
        });

        hideRecordings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The flag holds whether the file operation worked, in either direction, not
                // whether files are hidden; starting at false means an IOException leads to the
                // error snackbar and a rejected toggle.
                boolean isHiding = false;
                try {
                    // Turning the toggle on asks Tools to create the .nomedia file in the
                    // recordings directory, and turning it off asks Tools to remove it.
                    if((Boolean) newValue) isHiding = Tools.createNoMediaFile(AudioRegistration.getAudioRegistrationDirectory());
                    else isHiding = Tools.removeNoMediaFile(AudioRegistration.getAudioRegistrationDirectory());

                } catch (IOException e) {e.printStackTrace();}

                if(isHiding) Snackbar.make(getView(), R.string.no_media_warning, Snackbar.LENGTH_SHORT).show();
                else Snackbar.make(getView(), R.string.no_media_error, Snackbar.LENGTH_SHORT).show();
                // The toggle change is accepted only when the .nomedia file could be created or
                // removed.
                return isHiding;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An unset preference falls back to "5", which parses to 5 for the summary; this runs
        // after onCreate, so ledEnabledInterval is already assigned.
        ledEnabledInterval.setSummary(String.format(getString(R.string.led_blink_summary), Integer.parseInt(sharedPreferences.getString("led_enabled_interval", "5"))));
    }

    /**
     * Shows a one-button dialog with the beta message; the button's listener is empty, so pressing
     * it only dismisses the dialog.
     */
    private void showAlertBeta(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog
            .setMessage(getResources().getString(R.string.beta_alert))
            .setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
            .show();
    }
}
