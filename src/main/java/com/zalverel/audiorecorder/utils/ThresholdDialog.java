/*
 * Measures a silence threshold: a five-second recording to a temporary WAV file gives its peak
 * amplitude, or the user types a value. The Set button passes the value as a short to a listener
 * if one was given before the dialog was built; otherwise it saves the value as the default
 * "silentThr" preference. A Handler ticks once per second to update the countdown and ends the run
 * when it reaches zero. onStop ends a run that is still going.
 */
package com.zalverel.audiorecorder.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;

import java.io.File;

public class ThresholdDialog extends DialogFragment {
    protected OnSetDialogListener callback;
    private ExtAudioRecorder extAudioRecorder;
    /**
     * Starts at 5, and each run resets it to 5. Ticks at 1 s steps bring it 5→4→…→0, so a run
     * lasts about five seconds.
     */
    private int remainingTime=5;
    private TextView remainingTxt;
    private Button startBtn;
    private EditText calibrateManual;
    /**
     * Stays 0 unless a run finishes or a number is typed, so pressing Set without either gives 0.
     */
    private int threshold;
    private Handler mHandler=new Handler();
    private Runnable timeTask=new Runnable() {
        @Override
        public void run() {
            remainingTime--;
            remainingTxt.setText(String.format(getString(R.string.calibrate_remaining),remainingTime));
            // On the last tick the peak amplitude becomes the threshold, the recorder is stopped
            // and the temp file is deleted. Values above 700 are still kept, only shown with a
            // warning text.
            if(remainingTime==0){
                //calibration complete
                threshold = extAudioRecorder.getMaxAmplitude();
                extAudioRecorder.stop();
                tempFile.delete();
                if(threshold<=700) {
                    remainingTxt.setText(getString(R.string.done) + " " + getString(R.string.threshold) + " " + threshold);

                }else{
                    remainingTxt.setText(getString(R.string.calibrate_high_value) + " " + getString(R.string.threshold) + " " + threshold);
                }

                // Re-enables the start button, which was disabled for the run, and drops any
                // queued tick.
                startBtn.setEnabled(true);
                mHandler.removeCallbacks(timeTask);

            }else{
                mHandler.postDelayed(this,1000);
            }
        }
    };
    private SharedPreferences sharedPreferences;
    private boolean setThisTime;
    private File tempFile;

    /**
     * Must be called before the dialog is created, since onCreateDialog reads setThisTime to pick
     * between the two Set buttons.
     */
    public void setOnSetDialogListener(OnSetDialogListener listener){
        callback= listener;
        setThisTime=callback!=null;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getDialog().cancel();
            }
        });
        View view=getActivity().getLayoutInflater().inflate(R.layout.fragment_threshold,null);
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        builder.setView(view);


        if(setThisTime){
            builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Typed text overrides any calibrated value. Text that is not a number in short
                    // range is ignored and nothing is set.
                    if (!calibrateManual.getText().toString().equals(""))
                        try {
                            threshold = Short.valueOf(calibrateManual.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                    // The int threshold is cast to short for the listener.
                    callback.onDialogSetClick((short)threshold);
                }
            });
        }else {
            // Without a listener the value is saved as the app-wide default in the default shared
            // preferences.
            builder.setPositiveButton(R.string.set_default, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!calibrateManual.getText().toString().equals(""))
                        try {
                            threshold = Short.valueOf(calibrateManual.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                    sharedPreferences.edit().putInt("silentThr", threshold).apply();
                }
            });
        }

        builder.setInverseBackgroundForced(true);

        startBtn=view.findViewById(R.id.calibrateBtn);
        remainingTxt=view.findViewById(R.id.remainingTime);
        calibrateManual=view.findViewById(R.id.calibrate_manual);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears typed text so that it doesn't override the new calibrated value on Set.
                // The reset counter gives each run a full five seconds, and the disabled button
                // stops a second recorder starting mid-run.
                calibrateManual.setText("");
                remainingTime=5;
                startBtn.setEnabled(false);
                tempFile=new File(Environment.getExternalStorageDirectory()+File.separator+"AudioRecorder"+File.separator+"tempsilentThreshold.wav");
                extAudioRecorder=ExtAudioRecorder.getInstanceDefault(false,MediaRecorder.AudioEncoder.DEFAULT,MediaRecorder.OutputFormat.DEFAULT,true);

                // The recording is used only to read its peak amplitude; the file is deleted when
                // the run ends or when the dialog stops.
                extAudioRecorder.setOutputFile(tempFile.getAbsolutePath());
                extAudioRecorder.prepare();
                extAudioRecorder.start();
                remainingTxt.setText(String.format(getResources().getString(R.string.calibrate_remaining),remainingTime));
                mHandler.postDelayed(timeTask,1000);

            }
        });
        remainingTxt.setText(String.format(getResources().getString(R.string.calibrate_remaining),remainingTime));
        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the dialog stops during a run, the recorder is stopped, the temp file deleted and
        // pending ticks dropped, so that timeTask never reads a stopped recorder.
        if((extAudioRecorder!=null)&&(extAudioRecorder.getState()==ExtAudioRecorder.State.RECORDING)){
            extAudioRecorder.stop();
            tempFile.delete();
            mHandler.removeCallbacks(timeTask);
        }
    }

    public interface OnSetDialogListener {

        void onDialogSetClick(short argument);
    }

}
