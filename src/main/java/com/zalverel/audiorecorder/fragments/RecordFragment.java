/*
 * Lays out the recording screen and drives a background RecordService by sending it START, STOP,
 * PAUSE and RESUME intents. The service reports back through the OnRecordingOperations callbacks,
 * which update recordState and the widgets. Spinner positions map to file extensions and to
 * MediaRecorder format and encoder codes, with 1100 and 1101 standing for WAV and MP3, and a
 * changed choice is checked against the device. Before each start the fragment pushes the file,
 * the audio effect flags and the configuration into static setters on RecordService, so those
 * setters must run before startService. When a recording stops, the result goes to the host
 * activity, which must implement OnRecordingCompletedListener, and the queued tags are attached to
 * the new recording in the database.
 */
package com.zalverel.audiorecorder.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.activity.RecordActivity;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.model.RecordTag;
import com.zalverel.audiorecorder.services.RecordService;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.ExtAudioRecorder;
import com.zalverel.audiorecorder.utils.RecordingsListHelper;
import com.zalverel.audiorecorder.utils.TagsAttacherDialog;
import com.zalverel.audiorecorder.utils.ThresholdDialog;
import com.zalverel.audiorecorder.utils.Tools;
import com.zalverel.audiorecorder.utils.WavConfigurationsDialog;
import com.wefika.flowlayout.FlowLayout;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple {@link Fragment} subclass.
 */
public class RecordFragment extends Fragment implements RecordService.OnRecordingOperations, WavConfigurationsDialog.StatusListener {
    /**
     * Half-period of the paused-state blink: blinkingTask flips the microphone's selected state
     * every 700 ms.
     */
    private static final int MICROPHONE_BLINKING_RATE = 700; //ms
    private static final int REPEAT_INTERVAL = 10; //ms
    private Handler blinkingHandler = new Handler();
    /**
     * Current selected state of the microphone while blinking; only blinkingTask toggles it.
     */
    private boolean blinkingRed = true;
    private ImageButton microphoneBtn;
    private ImageButton pauseBtn;
    private TextView timeLapsed;
    /**
     * Local mirror of the service state. STOPPED or ERROR means a microphone click starts a
     * recording, and RECORDING or PAUSED means it stops one. It changes only in the service
     * callbacks and in onCreateView when the service is already running.
     */
    private ExtAudioRecorder.State recordState = ExtAudioRecorder.State.STOPPED;
    private File recordingDirectory;
    /**
     * Result of the last finished recording, set in recordingStopped; it stays null until a
     * recording finishes.
     */
    private AudioRegistration audioRegistration;
    private EditText recNameEditText;
    private SharedPreferences sharedPreferences;
    /**
     * Candidate file probed by createFilenameByName; after that method returns it points at the
     * first free name.
     */
    private File registration;
    private OnRecordingCompletedListener mOnRecordingCompletedListener;
    private ImageButton customBtn;
    private LinearLayout customControlsLayout, customControlsRootLayout, encoderLayout, smartControlsLayout;
    /**
     * True while the custom panel is collapsed; toggleCustomPanel flips it after starting the
     * animation.
     */
    private boolean customActionsHidden = true;
    private Spinner outputFormatSpinner;
    private Spinner encoderSpinner;
    private ImageButton wavSettingsBtn, smartRecordCalibrate;
    private ScrollView scrollView;
    private TextView timeSavedTextView;

    /**
     * Maps the output format spinner position to a file extension. For example, position 5 gives
     * ".wav" and 6 gives ".mp3", while positions 0, 1 and any unmatched position keep ".3gp". It
     * reads the same position as getFormat, so the two switches must stay in step.
     */
    public String getExtension() {
        String extension = ".3gp";
        switch (outputFormatSpinner.getSelectedItemPosition()) {
            case 0:
            case 1:
                extension = ".3gp";
                break;
            case 2:
                extension = ".mpg4";
                break;
            case 3:
                extension = ".amr";
                break;
            case 4:
                extension = ".awb";
                break;
            case 5:
                extension = ".wav";
                break;
            case 6:
                extension = ".mp3";
                break;
        }
        return extension;
    }

    /**
     * Threshold for smart record, seeded from the default that Settings' calibration saves as
     * "silentThr" (200 while none was saved) and replaced by one chosen in ThresholdDialog; both
     * starts pass it to the service.
     */
    private short smartRecordThresholdValue;
    /**
     * WAV sample rate and channel configuration. onCreateView seeds them with the device maximum
     * rate and mono channel configuration, and onOkClick keeps new values only when they pass
     * checkCompatibility.
     */
    private int actualSampleRate, actualChannelConfig;
    private CheckBox smartRecordCheckBox;
    private MenuItem attachTagItem;
    private FlowLayout tagsAssignedLayout;
    /**
     * Tags queued for the next recording; updateTagsView shows them as chips and recordingStopped
     * attaches them to the finished file.
     */
    private ArrayList<RecordTag> tagsToAssign = new ArrayList<>();
    // The first selection of each spinner is made by the system and skips the compatibility check
    private boolean selectedBySystemEncoder = true;
    private boolean selectedBySystemFormat = true;

    public RecordFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the tag action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_record, container, false);

        microphoneBtn = view.findViewById(R.id.quickRecordBtn);
        // Stays disabled until the permission callback reports that every requested permission was
        // granted.
        microphoneBtn.setEnabled(false);
        pauseBtn = view.findViewById(R.id.pauseBtn);
        timeLapsed = view.findViewById(R.id.timeLapsedCount);
        scrollView = view.findViewById(R.id.quick_scrollView);
        recNameEditText = view.findViewById(R.id.rec_name);
        customBtn = view.findViewById(R.id.custom_btn_expand);
        customControlsLayout = view.findViewById(R.id.custom_controls);
        smartControlsLayout = view.findViewById(R.id.smart_layout);
        customControlsRootLayout = view.findViewById(R.id.custom_controls_root);
        outputFormatSpinner = view.findViewById(R.id.output_spinner);
        encoderSpinner = view.findViewById(R.id.encoder_spinner);
        wavSettingsBtn = view.findViewById(R.id.wav_settings_btn);
        encoderLayout = view.findViewById(R.id.encoder_layout);
        timeSavedTextView = view.findViewById(R.id.timeSavedTextView);
        smartRecordCheckBox = view.findViewById(R.id.smartRecord);
        smartRecordCalibrate = view.findViewById(R.id.smartRecordCalibrateBtn);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        smartRecordThresholdValue = (short) sharedPreferences.getInt("silentThr", 200);

        // One-shot pre-draw listener: the panel is laid out and measured first, so the later
        // reveal has real sizes. It is then hidden, and returning false cancels this frame's draw
        // so the panel never flashes on screen. It removes itself so it fires only once.
        customControlsRootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                customControlsRootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                customControlsRootLayout.setVisibility(View.GONE);
                return false;
            }
        });

        // Preselects MP3 (position 6) or WAV (5). The initial selection event that results reaches
        // outputFormatItemSelector, which skips the compatibility check for it through
        // selectedBySystemFormat.
        boolean mp3IsDefault = sharedPreferences.getBoolean("mp3_default", true);
        outputFormatSpinner.setSelection(mp3IsDefault ? 6 : 5);
        smartRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle resets the saved-time label to zero before expanding or collapsing
                // it.
                timeSavedTextView.setText(getResources().getString(R.string.saved_time, "00:00"));
                if (isChecked)
                    Tools.expand(timeSavedTextView);
                else
                    Tools.collapse(timeSavedTextView);

            }
        });
        smartRecordCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThresholdDialog dialog = new ThresholdDialog();
                dialog.setOnSetDialogListener(new ThresholdDialog.OnSetDialogListener() {
                    @Override
                    public void onDialogSetClick(short newValue) {
                        // Stored for the next start; the dialog's value replaces any earlier
                        // threshold.
                        smartRecordThresholdValue = newValue;
                    }
                });
                dialog.show(getFragmentManager(), "thr");
            }
        });
        outputFormatSpinner.setOnItemSelectedListener(outputFormatItemSelector);
        encoderSpinner.setOnItemSelectedListener(encoderItemSelector);
        wavSettingsBtn.setOnClickListener(wavSettingsClickListener);

        // Recordings live in an AudioRecorder folder at the external storage root; mkdirs simply
        // returns false when the folder already exists.
        recordingDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioRecorder" + File.separator);
        recordingDirectory.mkdirs();

        // Registers this fragment as the service's static callback target; onDestroy clears it
        // again.
        RecordService.setOnRecordingOperations(this);
        microphoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), RecordService.class);

                // ERROR is treated like STOPPED, so a failed start can be retried with the same
                // button.
                if (recordState == ExtAudioRecorder.State.STOPPED || recordState == ExtAudioRecorder.State.ERROR) {
                    intent.setAction(RecordService.ACTION_START_RECORD);
                    String name = recNameEditText.getText().toString().trim();
                    // A blank name gets a generated one of the form "yyyy-MM-dd_HH-mm
                    // Registration" plus a counter.
                    if (name.equals(""))
                        name = createFilenameByName();
                    recNameEditText.setText(name);
                    // The effect flags are static on the service and must be set before
                    // startService so that the START action sees them.
                    RecordService.setNoiseSuppression(sharedPreferences.getBoolean("noise_suppression_enabled", true));
                    RecordService.setAGC(sharedPreferences.getBoolean("agc_enabled", true));
                    RecordService.setAEC(sharedPreferences.getBoolean("aec_enabled", true));

                    // Same folder as recordingDirectory plus the current format's extension. An
                    // existing file leads to an overwrite prompt instead of an immediate start.
                    final File tmpFile = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioRecorder" + File.separator + name + getExtension());
                    if (tmpFile.exists()) {//meaning file name is already taken
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button starts the recording; Cancel closes the
                                // dialog and leaves recordState unchanged.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    RecordService.setRecord(tmpFile);
                                    // The first flag is true for formats 1100 and 1101 and the
                                    // second only for 1101; the encoder and format codes come from
                                    // the two spinners.
                                    RecordService.setRecordConfigurations(getFormat() == 1100 || getFormat() == 1101, getFormat() == 1101, smartRecordCheckBox.isChecked(), smartRecordThresholdValue, actualSampleRate, actualChannelConfig, AudioFormat.ENCODING_PCM_16BIT, getEncoder(), getFormat());
                                    RecordService.setOverwrittenRec(tmpFile.exists());
                                    getActivity().startService(intent);
                                }
                            }
                        };

                        new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.overwrite_message)).setPositiveButton(getResources().getString(android.R.string.yes), onClickListener).setNegativeButton(getResources().getString(android.R.string.cancel), onClickListener).show();
                        // The dialog is asynchronous, so the click ends here and the start, if
                        // any, happens in the dialog callback; the 120-character check below is
                        // not reached on this path.
                        return;
                    }
                    // A name over 120 characters shows a snackbar and starts nothing.
                    if (name.length() > 120) {
                        if (getView() != null)
                            Snackbar.make(getView(), R.string.filename_limit_description, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    RecordService.setRecord(tmpFile);
                    RecordService.setRecordConfigurations(getFormat() == 1100 || getFormat() == 1101, getFormat() == 1101, smartRecordCheckBox.isChecked(), smartRecordThresholdValue, actualSampleRate, actualChannelConfig, AudioFormat.ENCODING_PCM_16BIT, getEncoder(), getFormat());
                    getActivity().startService(intent);
                } else if (recordState == ExtAudioRecorder.State.RECORDING || recordState == ExtAudioRecorder.State.PAUSED) {
                    // Stays disabled until recordingStopped re-enables it, so repeated taps cannot
                    // send more STOP intents while the service finishes.
                    microphoneBtn.setEnabled(false);
                    intent.setAction(RecordService.ACTION_STOP);
                    getActivity().startService(intent);
                }
            }
        });

        tagsAssignedLayout = view.findViewById(R.id.tag_record_assigned);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), RecordService.class);
                // The pause button is visible only while recording or paused, so one of the two
                // actions is normally set.
                if (recordState == ExtAudioRecorder.State.RECORDING)
                    intent.setAction(RecordService.ACTION_PAUSE);
                else if (recordState == ExtAudioRecorder.State.PAUSED)
                    intent.setAction(RecordService.ACTION_RESUME);
                getActivity().startService(intent);
            }
        });

        // Restores the widgets when the view is rebuilt while the service is still recording, for
        // example after the screen is recreated.
        if (RecordService.isRecording()) {
            microphoneBtn.setSelected(true);
            recordState = ExtAudioRecorder.State.RECORDING;
            disableControls();
            recNameEditText.setText(RecordService.getFileName());
        }
        // Pause applies only to high-quality recordings; a paused session also restarts the
        // blinking microphone.
        if (RecordService.isHighQuality()) {
            if (RecordService.isPaused()) {
                recordState = ExtAudioRecorder.State.PAUSED;
                pauseBtn.setImageResource(R.drawable.play_btn);
                microphoneEnableBlinking(true);
            } else
                pauseBtn.setImageResource(R.drawable.pause_btn);
        }
        if (RecordService.isHighQuality() && (RecordService.isRecording() || RecordService.isPaused()))
            pauseBtn.setVisibility(View.VISIBLE);
        else
            pauseBtn.setVisibility(View.INVISIBLE);


        // Shows whatever elapsed and saved seconds the service currently reports.
        timeChanged(RecordService.getCurrentTime(), RecordService.getSavedTime() / 1000);
        // The listener is already attached, so restoring a stored true value fires
        // onCheckedChanged and expands the saved-time label.
        smartRecordCheckBox.setChecked(sharedPreferences.getBoolean("smart_record", false));
        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCustomPanel();
            }
        });
        actualSampleRate = ExtAudioRecorder.getMaxSampleRate();
        actualChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        //Tag ID passed to assign to the new recording
        if (RecordingsListHelper.getTagID() != -1) {
            // A tag id with no matching row gives an empty cursor, so nothing is queued, but the
            // chips view is still refreshed.
            Cursor temp = ARDatabaseHelper.getTag(getActivity(), RecordingsListHelper.getTagID());
            if (temp.getCount() > 0) {
                temp.moveToFirst();
                RecordTag tag = new RecordTag(temp);
                tagsToAssign.add(tag);
            }
            temp.close();
            updateTagsView();
        }

        return view;
    }

    /**
     * Rotates the expand button by 180 degrees and reveals or hides the panel from its top edge
     * (cy is 0). customActionsHidden records which way the next call goes.
     */
    private void toggleCustomPanel() {
        int cx = (customControlsRootLayout.getLeft() + customControlsRootLayout.getRight());
        int cy = 0;
        if (customActionsHidden) {
            // The pivot is the button's centre, and setFillAfter keeps the final angle so the
            // arrow stays flipped after the animation.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, customBtn.getMeasuredWidth() / 2, customBtn.getMeasuredHeight() / 2);
            rotateAnimation.setDuration(200L);
            rotateAnimation.setFillAfter(true);
            customBtn.startAnimation(rotateAnimation);
            showWithCircularReveal(customControlsRootLayout, cx, cy, true);
            customActionsHidden = false;
        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, customBtn.getMeasuredWidth() / 2, customBtn.getMeasuredHeight() / 2);
            rotateAnimation.setDuration(200L);
            rotateAnimation.setFillAfter(true);
            customBtn.startAnimation(rotateAnimation);
            hideWithCircularReveal(customControlsRootLayout, cx, cy, true);
            customActionsHidden = true;
        }
    }

    /**
     * Builds one circular reveal that grows from radius 0 at (cx, cy). Showing expands the view
     * first and plays it forward. Hiding plays the reversed animator and sets the view GONE when
     * it ends or is cancelled, and the expand flag is honoured only when showing.
     */
    private void toggleWithCircularReveal(final View view, boolean show, int cx, int cy, boolean expand) {
        SupportAnimator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, Math.max(view.getMeasuredWidth(), view.getMeasuredHeight()));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(200);
        final SupportAnimator animator_reverse = animator.reverse();
        if (show) {
            if (expand) {
                Tools.expand(view);
            }
            animator.start();
        } else {
            // When reverse() gives null, hiding does nothing and the view keeps its current
            // visibility.
            if (animator_reverse != null) {
                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel() {
                        view.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                animator_reverse.start();
            }
        }
    }

    private void hideWithCircularReveal(View view, int cx, int cy, boolean expand) {
        toggleWithCircularReveal(view, false, cx, cy, expand);
    }

    private void showWithCircularReveal(View view, int cx, int cy, boolean expand) {
        toggleWithCircularReveal(view, true, cx, cy, expand);
    }

    /**
     * Builds "yyyy-MM-dd_HH-mm Registration" plus the lowest counter, starting at 1, for which no
     * file with the current extension exists in recordingDirectory. For example, if
     * "...Registration1.mp3" already exists, it returns "...Registration2".
     */
    private String createFilenameByName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
        String datetime = sdf.format(new Date());

        String filename = datetime + " Registration";
        int suffix = 0;

        do {
            suffix++;
            registration = new File(recordingDirectory, filename + suffix + getExtension());
        } while (registration.exists());

        return filename + suffix;
    }

    /**
     * Returns false without any dialog if the microphone or storage permission is missing.
     * Otherwise it asks ExtAudioRecorder whether the current configuration works, shows an error
     * dialog when it does not, and returns the answer.
     */
    private boolean checkCompatibility() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        boolean compatible = true;

        // Positions 5 and 6 (WAV and MP3) are checked on the PCM path with the chosen sample rate
        // and channels; the others are checked as a MediaRecorder encoder and format pair.
        if (outputFormatSpinner.getSelectedItemPosition() >= 5) {
            compatible = ExtAudioRecorder.checkCompatibilityUncompressed(actualSampleRate, actualChannelConfig, AudioFormat.ENCODING_PCM_16BIT, sharedPreferences.getBoolean("noise_suppression_enabled", true));
        } else {
            compatible = ExtAudioRecorder.checkCompatibilityCompressed(getEncoder(), getFormat(), sharedPreferences.getBoolean("noise_suppression_enabled", true));
        }
        if (!compatible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.custom_error).setTitle(R.string.config_compatibility_error_title);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return compatible;
    }

    /**
     * Maps the encoder spinner position to a MediaRecorder encoder constant, so the spinner's item
     * order must match these cases; -1 means no matching position.
     */
    private int getEncoder() {
        switch (encoderSpinner.getSelectedItemPosition()) {
            case 0:
                return MediaRecorder.AudioEncoder.DEFAULT;
            case 1:
                return MediaRecorder.AudioEncoder.AMR_WB;
            case 2:
                return MediaRecorder.AudioEncoder.AMR_NB;
            case 3:
                return MediaRecorder.AudioEncoder.AAC;
            default:
                return -1;
        }
    }

    /**
     * Positions 0 to 4 map to MediaRecorder output formats. 1100 and 1101 are this app's own
     * codes, which the microphone click handler tests to build the service configuration.
     */
    private int getFormat() {
        switch (outputFormatSpinner.getSelectedItemPosition()) {
            case 0:
                return MediaRecorder.OutputFormat.DEFAULT;
            case 1:
                return MediaRecorder.OutputFormat.THREE_GPP;
            case 2:
                return MediaRecorder.OutputFormat.MPEG_4;
            case 3:
                return MediaRecorder.OutputFormat.AMR_NB;
            case 4:
                return MediaRecorder.OutputFormat.AMR_WB;
            case 5:
                return 1100; // WAV
            case 6:
                return 1101; // MP3
            default:
                return -1;
        }
    }

    /**
     * Starting schedules blinkingTask after 700 ms, and the task then reposts itself. Stopping
     * removes pending posts and leaves the microphone shown as selected.
     */
    private void microphoneEnableBlinking(boolean blinking) {
        if (blinking)
            blinkingHandler.postDelayed(blinkingTask, MICROPHONE_BLINKING_RATE);
        else {
            blinkingHandler.removeCallbacks(blinkingTask);
            if (microphoneBtn != null)
                microphoneBtn.setSelected(true);
        }
    }

    /**
     * Self-rescheduling toggle on the main-thread handler; it keeps running until removeCallbacks
     * drops it.
     */
    private Runnable blinkingTask = new Runnable() {
        @Override
        public void run() {
            blinkingRed = !blinkingRed;
            microphoneBtn.setSelected(blinkingRed);
            blinkingHandler.postDelayed(blinkingTask, MICROPHONE_BLINKING_RATE);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The host must implement OnRecordingCompletedListener and be a RecordActivity. If either
        // cast fails, a ClassCastException is thrown, and its message names only the listener.
        super.onAttach(activity);
        try {
            mOnRecordingCompletedListener = (OnRecordingCompletedListener) activity;
            ((RecordActivity) activity).setPermissionsResultsListener(permissionsResult);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRecordingCompletedListener");
        }
    }

    /**
     * Receives permission results from RecordActivity; the microphone button is enabled only when
     * every entry in responsePermission is true.
     */
    RecordActivity.OnPermissionsResult permissionsResult = new RecordActivity.OnPermissionsResult() {
        @Override
        public void granted(int position, boolean[] responsePermission) {
            boolean accepted = true;
            for (boolean b : responsePermission) {
                accepted &= b;
            }
            checkCompatibility();
            if (microphoneBtn != null)
                microphoneBtn.setEnabled(accepted);
        }

        @Override
        public void denied(int position, boolean[] responsePermission) {
            boolean accepted = true;
            for (boolean b : responsePermission)
                accepted &= b;
            if (microphoneBtn != null)
                microphoneBtn.setEnabled(accepted);

            // position picks the message: 0 for the microphone and 1 for storage, with nothing
            // shown for other values. The snackbar stays until it is dismissed.
            if (position == RecordActivity.MICROPHONE_PERMISSION_CODE) {
                if (getView() != null)
                    Snackbar.make(getView(), R.string.permission_microphone_denied, Snackbar.LENGTH_INDEFINITE).show();
            } else if (position == RecordActivity.EXTERNAL_STORAGE_PERMISSION_CODE) {
                if (getView() != null)
                    Snackbar.make(getView(), R.string.permission_storage_denied, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static callback so the service stops calling into a destroyed fragment, and
        // stops the blinking of its microphone.
        RecordService.setOnRecordingOperations(null);
        blinkingHandler.removeCallbacks(blinkingTask);
        Log.d(RecordFragment.class.getCanonicalName(), "onDestroy called");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the host put in the menu before inflating the record menu.
        menu.clear();
        inflater.inflate(R.menu.record, menu);
        attachTagItem = menu.findItem(R.id.action_tag);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tag) {

            TagsAttacherDialog dialog = new TagsAttacherDialog();
            dialog.initialize(tagsToAssign);
            dialog.setTagsAdderListener(new TagsAttacherDialog.TagsAdderListener() {

                // Per-dialog flag: whichever of the two callbacks arrives first only updates
                // tagsToAssign, and later callbacks also refresh the chips.
                AtomicBoolean firstToUpdateTags = new AtomicBoolean(true);

                @Override
                public void newAttachedTags(HashSet<RecordTag> tags) {
                    tagsToAssign.addAll(tags);
                    if (!firstToUpdateTags.getAndSet(false))
                        updateTagsView();
                }

                @Override
                public void deAttachedTags(HashSet<RecordTag> tags) {
                    tagsToAssign.removeAll(tags);
                    // Only the removal path clears the chip views before rebuilding them.
                    tagsAssignedLayout.removeAllViews();
                    if (!firstToUpdateTags.getAndSet(false))
                        updateTagsView();
                }
            });
            dialog.show(getFragmentManager(), "taggerAdder");
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Inflates one chip per queued tag and appends it without removing existing chips;
     * deAttachedTags clears the layout before calling it.
     */
    private void updateTagsView() {
        for (RecordTag currentTag : tagsToAssign) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.tag_chips_model, tagsAssignedLayout, false);
            ((TextView) view.findViewById(R.id.tag_title)).setText(currentTag.getName());
            Tools.changeColor(view.findViewById(R.id.tag_color_indicator), currentTag.getColor());
            tagsAssignedLayout.addView(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK and an "exit_name" extra renames the last recording to
        // "newName". This needs audioRegistration to have been set by an earlier recordingStopped.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.getBooleanExtra("exit_name", false))
                audioRegistration.setName(data.getStringExtra("newName"), true);
            else
                data.getBooleanExtra("exit_deleted", false);
        }
    }

    /**
     * A paused session still counts as recording.
     */
    public boolean isRecording() {
        return recordState == ExtAudioRecorder.State.RECORDING || recordState == ExtAudioRecorder.State.PAUSED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dimension resources can differ per configuration, so the margins are re-read and applied
        // as scroll view padding.
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int paddingVertical = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        scrollView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }

    /**
     * Re-enables the setup widgets and restores the tag icon to full alpha (255).
     */
    private void enableControls() {
        smartControlsLayout.setEnabled(true);
        customControlsLayout.setEnabled(true);
        recNameEditText.setEnabled(true);
        customBtn.setEnabled(true);
        if (attachTagItem != null) {
            attachTagItem.setEnabled(true);
            attachTagItem.getIcon().setAlpha(255);
        }
    }

    /**
     * Dims the tag icon to alpha 130, locks the setup widgets and collapses the custom panel if it
     * is open, so settings cannot change mid-recording.
     */
    private void disableControls() {
        smartControlsLayout.setEnabled(false);
        customControlsLayout.setEnabled(false);
        recNameEditText.setEnabled(false);
        customBtn.setEnabled(false);
        if (attachTagItem != null) {
            attachTagItem.setEnabled(false);
            attachTagItem.getIcon().setAlpha(130);
        }
        if (!customActionsHidden)
            toggleCustomPanel();
    }

    @Override
    public void recordingStarted(boolean highQuality) {
        recordState = ExtAudioRecorder.State.RECORDING;
        disableControls();
        microphoneBtn.setSelected(true);
        if (highQuality) {
            pauseBtn.setImageResource(R.drawable.pause_btn);
            pauseBtn.setVisibility(View.VISIBLE);
            pauseBtn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_complete));
        }
    }

    @Override
    public void errorAtStart() {
        // ERROR re-enables the controls and lets the microphone button start a new attempt.
        recordState = ExtAudioRecorder.State.ERROR;
        microphoneBtn.setSelected(false);
        enableControls();
    }

    @Override
    public void timeChanged(int sec, int secSaved) {
        timeLapsed.setText(Tools.getDurationString(sec));
        timeSavedTextView.setText(getResources().getString(R.string.saved_time, Tools.getDurationString(secSaved)));
    }

    @Override
    public void recordingPaused() {
        // While paused the button shows the play icon and the microphone blinks.
        recordState = ExtAudioRecorder.State.PAUSED;
        pauseBtn.setImageResource(R.drawable.play_btn);
        microphoneEnableBlinking(true);
    }

    @Override
    public void recordingResumed() {
        recordState = ExtAudioRecorder.State.RECORDING;
        pauseBtn.setImageResource(R.drawable.pause_btn);
        microphoneEnableBlinking(false);
    }

    @Override
    public void recordingStopped(boolean highQuality, AudioRegistration audioRegistration, boolean stopAll) {
        recordState = ExtAudioRecorder.State.STOPPED;
        this.audioRegistration = audioRegistration;

        microphoneEnableBlinking(false);

        microphoneBtn.setSelected(false);
        enableControls();
        if (highQuality)
            pauseBtn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_complete));
        pauseBtn.setVisibility(View.INVISIBLE);

        if (getView() != null)
            Snackbar.make(getView(), getString(R.string.stopped_rec, this.audioRegistration.getName()), Snackbar.LENGTH_LONG).setAction(R.string.open, recordFinishedOpenListener).show();

        boolean launchedWithTag;
        // launchedWithTag is true when no tag id was passed in, or when that tag is still among
        // tagsToAssign; the loop stops at the first match.
        if (RecordingsListHelper.getTagID() == -1)//Launched without a tag ID to assign
            launchedWithTag = true;
        else {
            launchedWithTag = false;
            for (int i = 0; i < tagsToAssign.size() && !launchedWithTag; i++) {
                if (tagsToAssign.get(i).getId() == RecordingsListHelper.getTagID())
                    launchedWithTag = true;
                else
                    launchedWithTag = false;
            }
        }
        mOnRecordingCompletedListener.recordingCompleted(this.audioRegistration, stopAll, launchedWithTag);

        recNameEditText.setText("");
        microphoneBtn.setEnabled(true);
        timeLapsed.setText("00:00");
        timeSavedTextView.setText(getResources().getString(R.string.saved_time, "00:00"));

        //Assign all tags to the newly recorded registration
        for (RecordTag r : tagsToAssign) {
            // Tags are linked by recording name. tagsToAssign is not cleared here, so the same tags
            // are also queued for the next recording.
            ARDatabaseHelper.attachTagTo(getActivity(), this.audioRegistration.getName(), r.getId());
        }
    }

    @Override
    public void onOkClick(DialogFragment dialog, int sampleRate, int channelConfig, int maxChannelsCount) {
        // Tries the dialog's values and rolls back to the previous pair when checkCompatibility
        // fails, which also happens when a permission is missing.
        int oldSample = actualSampleRate, oldConfig = actualChannelConfig;
        actualSampleRate = sampleRate;
        actualChannelConfig = channelConfig;
        if (!checkCompatibility()) {
            actualSampleRate = oldSample;
            actualChannelConfig = oldConfig;
        }
    }

    private AdapterView.OnItemSelectedListener outputFormatItemSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // WAV and MP3 hide the encoder choice and reveal the smart controls, and only WAV
            // shows the settings button. Compressed formats show the encoder and hide the smart
            // controls.
            if (position == 5 || position == 6) {
                wavSettingsBtn.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
                Tools.collapse(encoderLayout);
                if (smartControlsLayout.getVisibility() != View.VISIBLE) {
                    showWithCircularReveal(smartControlsLayout, smartControlsLayout.getRight(), 0, true);
                }
            } else {
                wavSettingsBtn.setVisibility(View.GONE);
                Tools.expand(encoderLayout);
                hideWithCircularReveal(smartControlsLayout, smartControlsLayout.getRight(), 0, true);
            }

            // The first call comes from the initial selection and is not checked; every later
            // change runs checkCompatibility.
            if (selectedBySystemFormat)
                selectedBySystemFormat = false;
            else checkCompatibility();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemSelectedListener encoderItemSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Same rule for the encoder: the initial selection is skipped and user changes are
            // checked.
            if (selectedBySystemEncoder)
                selectedBySystemEncoder = false;
            else
                checkCompatibility();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private View.OnClickListener wavSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WavConfigurationsDialog dialog = new WavConfigurationsDialog();
            dialog.setStatusListener(RecordFragment.this);
            // Opens the dialog on the current channel configuration and sample rate; its result
            // comes back through onOkClick.
            dialog.setDefaultConfig(actualChannelConfig);
            dialog.setDefaultSampleRate(actualSampleRate);
            dialog.show(getFragmentManager(), "WavConfigurationsDialog");
        }
    };
    private View.OnClickListener recordFinishedOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the last recording to the host and closes the activity; nothing happens when
            // no listener is attached.
            if (mOnRecordingCompletedListener != null) {
                mOnRecordingCompletedListener.recordingSelectedToOpen(audioRegistration);
                getActivity().finish();
            }
        }
    };

    /**
     * Implemented by the host activity: recordingCompleted is called once for each stopped
     * recording, and recordingSelectedToOpen is called from recordFinishedOpenListener.
     */
    public interface OnRecordingCompletedListener {
        void recordingCompleted(AudioRegistration audioRegistration, boolean addToList, boolean openAfter);

        void recordingSelectedToOpen(AudioRegistration audioRegistration);
    }
}
