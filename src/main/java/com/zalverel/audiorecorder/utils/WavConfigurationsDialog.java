/*
 * Fills a sample rate spinner and a channels spinner from resource arrays and preselects them from
 * the stored fields. On OK it turns the chosen positions into numbers: the rate string is parsed
 * as an integer, and the channel position is looked up in CHANNEL_CONFIGS and, plus one, used as
 * the channel count. Cancel reports nothing.
 */
package com.zalverel.audiorecorder.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.zalverel.audiorecorder.R;

import java.util.Arrays;

/**
 * Dialog choosing the WAV sample rate and channels; it opens on the values set before show and
 * hands the choice to the StatusListener on OK.
 */
public class WavConfigurationsDialog extends DialogFragment {

    /**
     * Channel configurations in the order of R.array.wav_channels: mono, stereo.
     */
    private static final int[] CHANNEL_CONFIGS = {AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO};

    /**
     * maxChannelsCount is the channels spinner position plus one, so mono gives 1 and stereo gives
     * 2.
     */
    public interface StatusListener {
        void onOkClick(DialogFragment dialog, int sampleRate, int channelConfig, int maxChannelsCount);
    }

    private StatusListener statusListener;
    /**
     * Any value other than CHANNEL_CONFIGS[1] opens the dialog on mono.
     */
    private int defaultConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * Stays 0 until set. Zero matches no entry of the rate array, so the spinner then keeps its
     * first item.
     */
    private int defaultSampleRate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wav_configurations_dialog, null);
        final Spinner sampleRateSpinner = view.findViewById(R.id.sample_rate_spinner);
        final Spinner channelsSpinner = view.findViewById(R.id.channels_spinner);
        final String[] sampleRates = getResources().getStringArray(R.array.wav_sample_rates);

        // The rate is matched as decimal text. For example, 16000 selects the entry "16000" only
        // if the array holds exactly that string; an index of -1 leaves the selection unchanged.
        int rateIndex = Arrays.asList(sampleRates).indexOf(String.valueOf(defaultSampleRate));
        if (rateIndex >= 0)
            sampleRateSpinner.setSelection(rateIndex);
        // Only the exact stereo constant selects position 1; anything else falls back to position
        // 0.
        channelsSpinner.setSelection(defaultConfig == CHANNEL_CONFIGS[1] ? 1 : 0);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wav_settings)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position indexes CHANNEL_CONFIGS, so the channels array must list
                        // mono then stereo and have no more than two entries.
                        int channels = channelsSpinner.getSelectedItemPosition();
                        // With no listener set, OK only closes the dialog.
                        if (statusListener != null)
                            statusListener.onOkClick(WavConfigurationsDialog.this,
                                    Integer.parseInt(sampleRates[sampleRateSpinner.getSelectedItemPosition()]),
                                    CHANNEL_CONFIGS[channels], channels + 1);
                    }
                })
                .create();
    }

    /**
     * Must be set before the dialog is shown, because the OK handler reads the field when the
     * button is pressed.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Read only in onCreateDialog, so a change after the dialog is built does not move the
     * spinner.
     */
    public void setDefaultConfig(int channelConfig) {
        this.defaultConfig = channelConfig;
    }

    /**
     * Like the channel default, this is read only when the dialog is created.
     */
    public void setDefaultSampleRate(int sampleRate) {
        this.defaultSampleRate = sampleRate;
    }
}
