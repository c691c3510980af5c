/*
 * Runs audio recording as a started Android service driven by intent actions, with its listener
 * and settings supplied beforehand through static setters. onStartCommand sends START, PAUSE,
 * RESUME and STOP to methods that drive one static ExtAudioRecorder. A one-second handler task
 * counts elapsed seconds, reports them to the listener and rebuilds the foreground notification,
 * whose buttons send the same actions back to the service. Recorder, file, counter and settings
 * are static, so the static query methods expose the current recording to other components without
 * binding. stopRecording builds an AudioRegistration for the finished file, measures its duration,
 * notifies the listener and stops the service.
 */
package com.zalverel.audiorecorder.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.activity.RecordActivity;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.uimodels.RecordSpectrumVisualizer;
import com.zalverel.audiorecorder.utils.ExtAudioRecorder;
import com.zalverel.audiorecorder.utils.NotificationChannelsUtils;
import com.zalverel.audiorecorder.utils.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordService extends Service {

    /**
     * Actions handled by onStartCommand; the notification buttons send PAUSE, RESUME and STOP back
     * to this service through PendingIntents.
     */
    public static final String ACTION_START_RECORD = "START";
    public static final String ACTION_PAUSE = "PAUSE";
    public static final String ACTION_RESUME = "RESUME";
    public static final String ACTION_STOP = "STOP";


    private SharedPreferences sharedPreference;

    /**
     * One static listener shared by every service instance; onCreate stops the service when it is
     * null, and each callback site checks it again.
     */
    private static OnRecordingOperations onRecordingOperations;
    /**
     * Settings live in statics so callers can set them before starting the service; they persist
     * across service instances until set again.
     */
    private static boolean noiseSuppression = true;
    private static boolean agcEnabled;
    private static boolean aecEnabled;
    private static short mThreshold;
    private static boolean highQuality;
    private static boolean mp3Encoding;
    private static boolean silentExclude;
    private static int sampleRate;
    private static int channelConfig;
    private static int PCMValue;
    private static int audioEncoder;
    private static int outputFormat;
    /**
     * When true, stopRecording reloads the existing AudioRegistration for the file instead of
     * creating a new one; every stop resets it to false.
     */
    private static boolean overwrittenRec = false;
    private static boolean ledOnEnabled;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static void setOverwrittenRec(boolean overwritten) {
        overwrittenRec = overwritten;
    }

    /**
     * Indexed by getFormat's result when quick compression is off, so that method must return a
     * value from 0 to 4.
     */
    private static final String[] extensionsArray = new String[]{".3gp", ".3gp", ".mpg4", ".amr", ".awb"};


    /**
     * Returns an empty string rather than null before setRecord has run.
     */
    public static String getFileName() {
        return fileName == null ? "" : fileName;
    }

    private static String fileName;
    public static void setOnRecordingOperations(OnRecordingOperations onRecordingOperations) {
        RecordService.onRecordingOperations = onRecordingOperations;
    }

    @Override
    public void onCreate() {
        // If the listener is missing, the thrown exception is caught and stopSelf is requested; a
        // non-numeric interval preference throws NumberFormatException, which lands in the same
        // catch. The analytics instance is still obtained after the catch.
        try {
            sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
            if (onRecordingOperations == null) {
                throw new RuntimeException("setOnRecordingOperations MUST be called before starting the service");
            }
            Log.d(this.getClass().getName(), "onCreate");
            ledOnEnabled = sharedPreference.getBoolean("led_enabled_rec",false);
            blinkLedInterval = Integer.parseInt(sharedPreference.getString("led_enabled_interval","5"));
        }catch (RuntimeException e){
            this.stopSelf();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private static final int NOTIFICATION_ID = 1022;
    private String CHANNEL_ID_RECORD = NotificationChannelsUtils.RECORD_NOTIFICATION;


    @Override
    public void onDestroy() {
        // If the service is destroyed without going through stopRecording, the recording is
        // finalized here first; the flag and counter are then reset for the next start.
        if (!stoppedNormally)
            stopRecording();
        stoppedNormally = false;
        timeCounter = 0;
    }

    private static File record;

    /**
     * Sets the output file ahead of a START; when no file is set, startRecording generates one
     * through loadRecordName.
     */
    public static void setRecord(File recordN) {
        record = recordN;
        fileName = Tools.getFileName(record);
    }

    public static void setNoiseSuppression(boolean noise) {
        noiseSuppression = noise;
    }

    public static void setAGC(boolean agcE) {
        agcEnabled = agcE;
    }

    public static void setAEC(boolean aecE) {
        aecEnabled = aecE;
    }

    /**
     * Created while the service is constructed on the main thread, so timeTask runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * These values shape only the high-quality recorder, except mp3Encoding, which also picks the
     * .mp3 or .wav extension in loadRecordName and the analytics type.
     */
    public static void setRecordConfigurations(boolean high, boolean comp, boolean exclude, short threshold, int sampleR, int channelC, int pcM, int encoder, int format) {
        highQuality = high;
        mp3Encoding = comp;
        silentExclude = exclude;
        mThreshold = threshold;
        sampleRate = sampleR;
        channelConfig = channelC;
        PCMValue = pcM;
        audioEncoder = encoder;
        outputFormat = format;
    }

    /**
     * Builds either a fully configured high-quality recorder with optional audio effects on its
     * session, or a default one using codec and format from preferences. On ERROR state it deletes
     * the file and calls errorAtStart; otherwise it starts the one-second tick and calls
     * recordingStarted.
     */
    public void startRecording() {
        Log.d(this.getClass().getName(), "startRecording");
        if (record == null) {
            loadRecordName();
        }
        logRecordStart();
        if (highQuality) {
            extAudioRecorder = new ExtAudioRecorder(true, noiseSuppression ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, PCMValue, audioEncoder, outputFormat);
            extAudioRecorder.setOutputFile(record.getAbsolutePath());
            extAudioRecorder.setMp3Encoding(mp3Encoding);
            extAudioRecorder.prepare();
            extAudioRecorder.setSilentExclude(silentExclude, mThreshold);

            // NoiseSuppressor, AutomaticGainControl and AcousticEchoCanceler need API 16, so older
            // devices record without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (NoiseSuppressor.isAvailable() && noiseSuppression) {
                    NoiseSuppressor.create(extAudioRecorder.getAudioRecorderSessionId());
                }

                if (AutomaticGainControl.isAvailable() && agcEnabled) {
                    AutomaticGainControl.create(extAudioRecorder.getAudioRecorderSessionId());
                }

                if (AcousticEchoCanceler.isAvailable() && aecEnabled) {
                    AcousticEchoCanceler.create(extAudioRecorder.getAudioRecorderSessionId());
                }
            }
            Log.d("RecordService","starting...");
            extAudioRecorder.start();
        } else {
            extAudioRecorder = ExtAudioRecorder.getInstanceDefault(true, getEncoder(), getFormat(), noiseSuppression);
            extAudioRecorder.setOutputFile(record.getAbsolutePath());
            extAudioRecorder.prepare();
            extAudioRecorder.start();
        }

        // Checked after start so a failure in either branch is caught here.
        if (extAudioRecorder.getState() == ExtAudioRecorder.State.ERROR) {
            Toast.makeText(this, getResources().getString(R.string.custom_error), Toast.LENGTH_SHORT).show();
            record.delete();
            if (onRecordingOperations != null) {
                onRecordingOperations.errorAtStart();
            }
        } else {
            // Removing pending callbacks before posting keeps a single tick chain, so the counter
            // advances once per second even if START arrives twice.
            mHandler.removeCallbacks(timeTask);
            mHandler.postDelayed(timeTask, 1000);
            if (onRecordingOperations != null) {
                onRecordingOperations.recordingStarted(highQuality);
            }
        }
    }
    private void logRecordStart() {
        Bundle params = new Bundle();
        // Gives "mp3" for high quality with mp3 encoding, "wav" for high quality alone, and
        // "low_quality_codecs" otherwise.
        params.putString("record_type",
                highQuality && mp3Encoding
                        ? "mp3" : highQuality ? "wav" : "low_quality_codecs");
        mFirebaseAnalytics.logEvent("record_started", params);
    }
    private void logRecordStop(int durationInMillis) {
        Bundle params = new Bundle();
        // Truncates to whole seconds, e.g. 2750 ms becomes 2.75 and then 2.
        params.putString("record_duration", "" + Double.valueOf(durationInMillis / 1000.0)
        .intValue());
        mFirebaseAnalytics.logEvent("record_stopped", params);
    }

    public static boolean isHighQuality() {
        // Reflects what the current recorder writes, not the highQuality setting.
        return extAudioRecorder != null && extAudioRecorder.isWAVRecording();
    }

    public static boolean isRecording() {
        return extAudioRecorder != null && extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING;
    }


    public static boolean isPaused() {
        return extAudioRecorder != null && extAudioRecorder.getState() == ExtAudioRecorder.State.PAUSED;
    }

    /**
     * Seconds elapsed; frozen while paused because pauseRecording removes the tick, and reset only
     * in onDestroy.
     */
    private static int timeCounter = 0;


    public static int getCurrentTime() {
        return timeCounter;
    }

    public static int getSavedTime() {
        // Reported in milliseconds by the recorder; timeTask divides by 1000 before passing it on.
        return extAudioRecorder != null ? extAudioRecorder.getTimeSaved() : 0;
    }

    public static int getMaxAmplitude() {
        return extAudioRecorder != null ? extAudioRecorder.getMaxAmplitude() : 0;
    }

    /**
     * Set by stopRecording so onDestroy knows the recording was already finalized.
     */
    private static boolean stoppedNormally = false;

    public interface OnRecordingOperations {
        void errorAtStart();

        void recordingStarted(boolean hq);

        void recordingResumed();

        void recordingPaused();

        void recordingStopped(boolean hq, AudioRegistration registration,boolean isOverwritten);

        void timeChanged(int seconds, int savedSeconds);
    }

    /**
     * Lets the spectrum visualizer poll the current amplitude, returning 0 when no recorder
     * exists.
     */
    public static RecordSpectrumVisualizer.OnAudioSampleRequest onAudioSampleRequestSetter = new RecordSpectrumVisualizer.OnAudioSampleRequest(){

        @Override
        public int sampleLevelRequest() {
            return extAudioRecorder != null ? extAudioRecorder.getMaxAmplitude() : 0;
        }
    };


    private static ExtAudioRecorder extAudioRecorder;

    /**
     * Finalizes only when the recorder is recording or paused; otherwise it shows an error toast
     * and notifies nobody. The cleanup at the end runs on every path.
     */
    public void stopRecording() {
        AudioRegistration recorded = null;
        boolean hq = false;
        if (extAudioRecorder != null && (extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING || extAudioRecorder.getState() == ExtAudioRecorder.State.PAUSED)) {
            // A RuntimeException from stop is treated as a too-short recording and reported by
            // toast; the recorder is released either way and building the registration continues.
            try {
                extAudioRecorder.stop();
            } catch (RuntimeException e) {
                Toast.makeText(getBaseContext(), "Stop too quick. Recording is empty so it's deleted", Toast.LENGTH_SHORT).show();
            } finally {
                extAudioRecorder.release();
            }
            hq = extAudioRecorder.isWAVRecording();

            if(overwrittenRec) {
                recorded = AudioRegistration.getAudioRegistrationByName(record);
                Log.d("asd","overwritten");
            }
            else {
                recorded = new AudioRegistration();
                Log.d("asd","new");
            }

            recorded.setName(record.getName(),false);
            // The date comes from the file's last-modified time, to the minute.
            recorded.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.lastModified())));
            recorded.setPath(record.getAbsolutePath());
            // A temporary MediaPlayer reads the file's duration in milliseconds; on IOException
            // the duration is left unset.
            MediaPlayer tmpMP = new MediaPlayer();
            try {
                tmpMP.reset();
                tmpMP.setDataSource(recorded.getPath());
                tmpMP.prepare();
                recorded.setDuration(tmpMP.getDuration());
            } catch (IOException e) {
                e.printStackTrace();
            }
            tmpMP.release();

        } else {
            Toast.makeText(this, "There was an unknown error!", Toast.LENGTH_SHORT).show();
        }
        if (onRecordingOperations != null && recorded != null) {
            onRecordingOperations.recordingStopped(hq, recorded,overwrittenRec);
        }
        if (recorded != null) {
            // Logged only when a registration was built, using the duration read above.
            logRecordStop(recorded.getDuration());
        }
        mHandler.removeCallbacks(timeTask);
        // Clearing the file makes the next startRecording generate a fresh name unless setRecord
        // is called again.
        record = null;
        stoppedNormally = true;
        // Removes the notification before the service stops itself.
        stopForeground(true);
        setOverwrittenRec(false);
        stopSelf();
    }

    /**
     * Removing the tick freezes the counter and notification time while paused.
     */
    public void pauseRecording() {
        extAudioRecorder.pause();
        mHandler.removeCallbacks(timeTask);
        if (onRecordingOperations != null) {
            onRecordingOperations.recordingPaused();
        }
    }

    public void resumeRecording() {
        extAudioRecorder.resume();
        // The first tick after resuming comes one second later, matching the delay used at start.
        mHandler.postDelayed(timeTask, 1000);
        if (onRecordingOperations != null) {
            onRecordingOperations.recordingResumed();
        }
    }

    /**
     * Each tick adds one second, reports elapsed and saved seconds, redraws the notification and
     * reschedules itself; the chain ends only through removeCallbacks.
     */
    private Runnable timeTask = new Runnable() {
        public void run() {
            timeCounter++;
            if (onRecordingOperations != null) {
                onRecordingOperations.timeChanged(timeCounter, extAudioRecorder.getTimeSaved() / 1000);
            }
            showNotification();
            mHandler.postDelayed(this, 1000);
        }
    };

    private void loadRecordName() {
        // Creates the AudioRecorder folder on external storage if needed.
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioRecorder" + File.separator);
        directory.mkdirs();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
        int number = 0;
        // Defaults to true, giving .wav or .mp3 unless the preference is turned off.
        boolean quick = sharedPreference.getBoolean("quick_compress", true);
        // Tries "<timestamp> Registration1", then 2 and so on until no such file exists; if
        // Registration1 and Registration2 already exist for the current minute, the file becomes
        // Registration3.
        do {
            number++;
            String name = df.format(new Date()) + " Registration" + number;
            record = new File(directory, name + getFormatString(quick, mp3Encoding));
        } while (record.exists());

    }

    private String getFormatString(boolean quickCompress, boolean mp3encoding) {
        if (quickCompress) {
            return mp3encoding ? ".mp3" : ".wav";
        } else {
            // The format preference also decides which codec-specific extension the default
            // recorder's file gets.
            return extensionsArray[getFormat()];
        }
    }

    // Maps the codec preference to a MediaRecorder audio encoder value
    private int getEncoder() {
        // For example "2" gives AMR_NB and "3" gives AAC; "1" and any unknown value fall to AMR_WB.
        switch (sharedPreference.getString("quick_codec", "0")) {
            case "0":
                return MediaRecorder.AudioEncoder.DEFAULT;
            case "2":
                return MediaRecorder.AudioEncoder.AMR_NB;
            case "3":
                return MediaRecorder.AudioEncoder.AAC;
            default:
                return MediaRecorder.AudioEncoder.AMR_WB;
        }
    }

    // Maps the format preference to a MediaRecorder output format value, also an index into extensionsArray
    private int getFormat() {
        // "1" and any unknown value give THREE_GPP, which selects ".3gp" just like DEFAULT.
        switch (sharedPreference.getString("quick_format", "0")) {
            case "0":
                return MediaRecorder.OutputFormat.DEFAULT;
            case "2":
                return MediaRecorder.OutputFormat.MPEG_4;
            case "3":
                return MediaRecorder.OutputFormat.AMR_NB;
            case "4":
                return MediaRecorder.OutputFormat.AMR_WB;
            default:
                return MediaRecorder.OutputFormat.THREE_GPP;
        }
    }


    private static int blinkLedInterval;

    /**
     * Rebuilds and reposts the foreground notification on every call with the same id, so it
     * updates in place; setOnlyAlertOnce keeps the per-second refresh silent. Pause and resume
     * buttons appear only for WAV recordings, with pause while recording and resume while paused,
     * while the finish button is always shown.
     */
    private void showNotification() {
            Intent notificationIntent = new Intent(getApplicationContext(), RecordActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

            // Tapping the notification opens RecordActivity with its parent stack rebuilt.
            stackBuilder.addParentStack(RecordActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent pendingNotificationIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            // The three service intents share request code 0 but differ in action, so each
            // PendingIntent stays distinct and delivers its own action.
            Intent pauseService = new Intent(getApplicationContext(), RecordService.class);
            pauseService.setAction(ACTION_PAUSE);
            PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseService, 0);

            Intent resumeService = new Intent(getApplicationContext(), RecordService.class);
            resumeService.setAction(ACTION_RESUME);
            PendingIntent pendingResumeIntent = PendingIntent.getService(this, 0, resumeService, 0);

            Intent stopService = new Intent(getApplicationContext(), RecordService.class);
            stopService.setAction(ACTION_STOP);
            PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopService, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_RECORD);

            builder.setContentTitle(record.getName())
                    .setContentText(Tools.getDurationString(timeCounter))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true);

        if(extAudioRecorder.isWAVRecording()) {
            if (extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
                builder.addAction(R.drawable.pause_normal, getString(R.string.pause), pendingPauseIntent);
            } else if (extAudioRecorder.getState() == ExtAudioRecorder.State.PAUSED) {
                builder.addAction(R.drawable.play_normal, getString(R.string.resume), pendingResumeIntent);
            }
        }
            builder.addAction(R.drawable.ic_stop_white, getString(R.string.finish), pendingStopIntent);
            Notification notification = builder.build();

        // The LED shows red, on for the interval in seconds and off for 200 ms; an interval of 5
        // gives 5000 ms on.
        if (ledOnEnabled) {
            notification.ledARGB = Color.RED;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = blinkLedInterval * 1000;
            notification.ledOffMS = 200;
        }

        startForeground(NOTIFICATION_ID, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered after a sticky restart, or an intent without an action, is
        // ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d("serviceStuff", "command: " + intent.getAction());
            switch (action) {
                case ACTION_START_RECORD:
                    startRecording();
                    showNotification();
                    break;

                case ACTION_PAUSE:
                    pauseRecording();
                    // stopForeground(false) leaves the notification in place, and showNotification
                    // then reposts it as foreground with the switched button.
                    stopForeground(false);
                    showNotification();

                    break;

                case ACTION_RESUME:
                    resumeRecording();
                    stopForeground(false);
                    showNotification();
                    break;

                case ACTION_STOP:
                    // stopRecording ends with stopSelf, so no notification is reposted.
                    stopRecording();
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported.
        return null;
    }

}
