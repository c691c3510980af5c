/*
 * Runs recording end to end through RecordActivity and RecordService under Robolectric.
 * Robolectric only records started-service intents, so deliver hands each one to a single
 * ServiceController that is kept for the life of a recording. record types a name, queues
 * microphone buffers, presses the button, delivers, and waits until the buffers are written. stop
 * presses again, delivers, and destroys the service. Preferences are written before openScreen so
 * the screen reads them. Results are checked through file bytes, notifications, snackbars, private
 * fields read by reflection, the tag database, and the result intent handed back to the list.
 */
package com.zalverel.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.wefika.flowlayout.FlowLayout;
import com.zalverel.audiorecorder.activity.RecordActivity;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.services.PlayService;
import com.zalverel.audiorecorder.services.RecordService;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.ExtAudioRecorder;
import com.zalverel.audiorecorder.utils.RecordingsListHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so a test can drive the screen's lifecycle itself, as the pause test does when it
     * destroys the screen.
     */
    private ActivityController<RecordActivity> screenController;
    private RecordActivity screen;
    /**
     * One instance per recording, so pause, resume and stop commands reach the service that
     * started recording. It is null between recordings.
     */
    private ServiceController<RecordService> service;
    /**
     * Grows with each delivery, giving every startCommand a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Resets process-wide state and simulates the microphone before any activity or service is
        // created.
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void openScreen(Intent intent) {
        // setup runs the activity through create, start and resume. The idle afterwards lets its
        // posted layouts run.
        screenController = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        screen = screenController.get();
        AppHost.idle();
    }

    private void openScreen() {
        openScreen(new Intent(app, RecordActivity.class));
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Hands the intent that the app last sent to RecordService on to the service, as Android does.
     */
    private void deliver() {
        // getNextStartedService removes the intent from Robolectric's queue, so every click that
        // starts the service needs exactly one deliver. Otherwise a later deliver would pick up a
        // stale command.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(RecordService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        AppHost.idle();
    }

    /**
     * Buffers are queued before the click so the first reads find data. awaitFed comes after
     * deliver because reading starts only once the service handles the start command.
     */
    private void record(String name, short[]... buffers) throws InterruptedException {
        ((EditText) view(R.id.rec_name)).setText(name);
        AppHost.feed(buffers);
        // The same button starts and stops recording.
        view(R.id.quickRecordBtn).performClick();
        deliver();
        AppHost.awaitFed();
    }

    private void stop() {
        view(R.id.quickRecordBtn).performClick();
        deliver();
        // Destroying the service and clearing the controller makes the next recording build a
        // fresh service.
        service.destroy();
        service = null;
    }

    private static File recording(String name) {
        return new File(AudioRegistration.getAudioRegistrationDirectory(), name);
    }

    private static ByteBuffer wav(String name) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(recording(name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Each buffer is 4800 samples, which is a tenth of a second at the 48000 Hz asserted below.
     */
    private static short[][] buffers(int count, int value) {
        short[][] buffers = new short[count][];
        for (int i = 0; i < count; i++)
            buffers[i] = AppHost.samples(4800, value);
        return buffers;
    }

    /**
     * What the back key ends in on a device; Robolectric's back only marks the activity finished.
     */
    private void leaveScreen() {
        screen.finish();
        AppHost.idle();
    }

    @Test
    public void theListsButtonOpensTheScreenWhichRecordsAWavHandedBackToTheList() throws Exception {
        // Turns off MP3 so this recording is written as WAV; the tests that leave it unset get
        // .mp3 files.
        prefs.edit().putBoolean("mp3_default", false).commit();
        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        AppHost.idle();
        list.findViewById(R.id.button_floating_action).performClick();
        // The record screen is started for a result, and the list later reads its answer through
        // receiveResult.
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertTrue(opened.intent.hasExtra(RecordActivity.CIRCULAR_REVEAL_CENTER_X));
        openScreen(opened.intent);

        short[] first = AppHost.samples(4800, 1000), second = AppHost.samples(4800, 2000);
        record("take", first, second);
        assertTrue(RecordService.isRecording());
        // Advancing the clock one second lets the elapsed-time label tick to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", ((TextView) view(R.id.timeLapsedCount)).getText().toString());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.pause), notification.actions[0].title);
        assertEquals(app.getString(R.string.finish), notification.actions[1].title);
        stop();

        ByteBuffer wav = wav("take.wav");
        // 2 × 4800 = 9600 samples of two bytes, plus the 44 byte header.
        assertEquals(44 + 9600 * 2, wav.limit());
        assertEquals(9600 * 2, wav.getInt(40));
        // Byte 22 holds the channel count and byte 24 the sample rate in the WAV header: mono at
        // 48000 Hz.
        assertEquals(1, wav.getShort(22));
        assertEquals(48000, wav.getInt(24));
        for (int i = 0; i < 4800; i++) {
            assertEquals(first[i], wav.getShort(44 + i * 2));
            // The second buffer starts 9600 bytes past the header, after 4800 two-byte samples.
            assertEquals(second[i], wav.getShort(44 + 9600 + i * 2));
        }

        leaveScreen();
        assertTrue(screen.isFinishing());
        // Robolectric does not return results on its own, so the screen's result intent is passed
        // to the list by hand.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AppHost.idle();
        assertEquals(Arrays.asList("take.wav"), AppHost.names(list));
    }

    @Test
    public void anMp3PausesAndResumesIntoOneFile() throws Exception {
        // With this preference on, the paused notification is expected to carry FLAG_SHOW_LIGHTS.
        prefs.edit().putBoolean("led_enabled_rec", true).commit();
        openScreen();
        // Five buffers now and five after resuming give 48000 samples, one second, which the size
        // window at the end expects.
        record("memo", buffers(5, 8000));
        view(R.id.pauseBtn).performClick();
        deliver();
        assertTrue(RecordService.isPaused());
        Notification paused = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.resume), paused.actions[0].title);
        assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE, paused.flags & (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE));
        // the paused microphone blinks, and stops with the screen that shows it
        View microphone = view(R.id.quickRecordBtn);
        // If blinking went on after the screen is destroyed, the selected state would change
        // during the second of idling.
        screenController.pause().stop().destroy();
        boolean selected = microphone.isSelected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(selected, microphone.isSelected());
        // A new screen is opened on the paused recording. Buffers are queued before resume so the
        // recorder reads them at once.
        openScreen();
        AppHost.feed(buffers(5, 8000));
        view(R.id.pauseBtn).performClick();
        deliver();
        assertTrue(RecordService.isRecording());
        AppHost.awaitFed();
        stop();

        // Resuming appends to the same file, so the directory holds only memo.mp3.
        assertEquals(Arrays.asList("memo.mp3"), Arrays.asList(AudioRegistration.getAudioRegistrationDirectory().list()));
        byte[] mp3 = Files.readAllBytes(recording("memo.mp3").toPath());
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertTrue(mp3.length > 14000 && mp3.length < 18000);
    }

    @Test
    public void aCompressedFormatRecordsThroughMediaRecorderWithoutPause() throws Exception {
        // The saved format and codec positions match the spinner positions chosen below, which the
        // test expects to map to AMR_NB.
        prefs.edit().putString("quick_format", "3").putString("quick_codec", "2").commit();
        openScreen();
        ((Spinner) view(R.id.output_spinner)).setSelection(3);
        AppHost.idle();
        ((Spinner) view(R.id.encoder_spinner)).setSelection(2);
        AppHost.idle();
        ((EditText) view(R.id.rec_name)).setText("voice");
        view(R.id.quickRecordBtn).performClick();
        deliver();
        assertTrue(recording("voice.amr").createNewFile()); // the file that MediaRecorder writes on a device

        assertFalse(RecordService.isHighQuality());
        // A MediaRecorder recording cannot be paused, so the pause button is hidden and the
        // notification has only one action.
        assertEquals(View.INVISIBLE, view(R.id.pauseBtn).getVisibility());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);
        Field recorderField = RecordService.class.getDeclaredField("extAudioRecorder");
        recorderField.setAccessible(true);
        Field mediaRecorderField = ExtAudioRecorder.class.getDeclaredField("mediaRecorder");
        mediaRecorderField.setAccessible(true);
        // extAudioRecorder is static, so it is read with a null target.
        MediaRecorder mediaRecorder = (MediaRecorder) mediaRecorderField.get(recorderField.get(null));
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadowOf(mediaRecorder).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(mediaRecorder).getAudioEncoder());
        assertEquals(recording("voice.amr").getAbsolutePath(), shadowOf(mediaRecorder).getOutputPath());
        stop();
    }

    @Test
    public void aTakenNameAsksBeforeOverwritingAndTheListEntryFollowsTheNewRecording() throws Exception {
        prefs.edit().putBoolean("mp3_default", false).commit();
        // A 5000 ms recording already exists under the name about to be typed.
        AppHost.writeWav("take.wav", 5000);
        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        AppHost.idle();
        list.findViewById(R.id.button_floating_action).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        openScreen(opened.intent);

        ((EditText) view(R.id.rec_name)).setText("take");
        view(R.id.quickRecordBtn).performClick();
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.overwrite_message), shadowOf(overwrite).getMessage().toString());
        overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Declining the overwrite must not start the service.
        assertNull(shadowOf(app).peekNextStartedService());

        AppHost.feed(buffers(10, 1000));
        view(R.id.quickRecordBtn).performClick();
        // Accepting the overwrite starts the recording, so the intent that deliver reads exists
        // only after this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        deliver();
        AppHost.awaitFed();
        stop();
        // 10 × 4800 = 48000 samples at 48000 Hz is 1000 ms, which replaces the 5000 ms file.
        assertEquals(1000, AppHost.wavDurationMillis(recording("take.wav")));

        leaveScreen();
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AppHost.idle();
        android.support.v7.widget.RecyclerView cards = list.findViewById(R.id.my_recycler_view);
        assertEquals(1, cards.getAdapter().getItemCount());
        // A single card showing 00:01 means the existing entry was updated rather than a second
        // one added.
        assertEquals("00:01", AppHost.text(AppHost.card(cards, 0), R.id.recorded_registration_model_duration));
    }

    @Test
    public void aBlankNameIsGeneratedAndOneOver120CharactersIsRefused() {
        openScreen();
        // 121 characters is one more than the allowed 120.
        char[] longName = new char[121];
        Arrays.fill(longName, 'x');
        ((EditText) view(R.id.rec_name)).setText(new String(longName));
        view(R.id.quickRecordBtn).performClick();
        AppHost.idle();
        assertNull(shadowOf(app).peekNextStartedService());
        // The snackbar is attached to the window, so its text is looked up from the decor view.
        assertEquals(app.getString(R.string.filename_limit_description), AppHost.text(screen.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        ((EditText) view(R.id.rec_name)).setText(" ");
        view(R.id.quickRecordBtn).performClick();
        // A name of only whitespace is replaced by a date and time prefix followed by
        // Registration1, and the recording starts.
        assertTrue(((EditText) view(R.id.rec_name)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d Registration1"));
        assertEquals(RecordService.ACTION_START_RECORD, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void leavingWhileRecordingAsksToStopThenLeaves() throws Exception {
        openScreen();
        record("left", buffers(2, 1000));
        // While recording, back opens a confirmation dialog instead of finishing the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.stop_recording_on_exit_alert), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        deliver();
        assertFalse(RecordService.isRecording());
        assertTrue(screen.isFinishing());
        // With MP3 left at its default, the stopped recording is saved as left.mp3.
        assertTrue(recording("left.mp3").exists());
    }

    @Test
    public void smartRecordLeavesOutSilenceUnderTheCalibratedThresholdAndShowsTheTimeSaved() throws Exception {
        prefs.edit().putBoolean("mp3_default", false).commit();
        openScreen();
        ((CheckBox) view(R.id.smartRecord)).setChecked(true);
        // The first pass saves a threshold typed by hand. The second reopens the dialog to measure
        // one from a fed buffer.
        view(R.id.smartRecordCalibrateBtn).performClick();
        AppHost.idle();
        android.support.v7.app.AlertDialog calibration = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) calibration.findViewById(R.id.calibrate_manual)).setText("40000");
        calibration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        view(R.id.smartRecordCalibrateBtn).performClick();
        AppHost.idle();
        calibration = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.feed(AppHost.samples(4800, 1500));
        calibration.findViewById(R.id.calibrateBtn).performClick();
        AppHost.awaitFed();
        // Five seconds of clock let the calibration countdown end before its result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The dialog shows the measured peak of 1500, and the temporary calibration file is
        // removed.
        assertTrue(((TextView) calibration.findViewById(R.id.remainingTime)).getText().toString().endsWith(" 1500"));
        assertFalse(recording("tempsilentThreshold.wav").exists());
        calibration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Ten buffers peaking at 1400 fall under the 1500 threshold: 48000 skipped samples make
        // the second of saved time. Only the buffer at 1600 is written, which is 9600 bytes.
        record("smart", buffers(10, 1400));
        AppHost.feed(AppHost.samples(4800, 1600));
        AppHost.awaitFed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.saved_time, "00:01"), ((TextView) view(R.id.timeSavedTextView)).getText().toString());
        stop();
        assertEquals(4800 * 2, wav("smart.wav").getInt(40));
    }

    @Test
    public void thePlainStartUsesTheThresholdThatSettingsSaved() throws Exception {
        // A threshold of 1500 saved in preferences applies without calibrating: the buffer at 1000
        // is dropped and the one at 2000 kept.
        prefs.edit().putBoolean("mp3_default", false).putBoolean("smart_record", true).putInt("silentThr", 1500).commit();
        openScreen();
        record("quiet", AppHost.samples(4800, 1000), AppHost.samples(4800, 2000));
        stop();
        assertEquals(4800 * 2, wav("quiet.wav").getInt(40));
    }

    @Test
    public void aScreenOpenedOnAPausedSmartRecordingShowsTheSavedTimeInSeconds() throws Exception {
        prefs.edit().putBoolean("mp3_default", false).commit();
        openScreen();
        ((CheckBox) view(R.id.smartRecord)).setChecked(true);
        // Twenty quiet buffers of 4800 samples are 96000 samples, two seconds at 48000 Hz. The
        // reopened screen must show that count.
        record("long", buffers(20, 50));
        view(R.id.pauseBtn).performClick();
        deliver();
        openScreen();
        assertEquals(app.getString(R.string.saved_time, "00:02"), ((TextView) view(R.id.timeSavedTextView)).getText().toString());
        stop();
    }

    @Test
    public void theSnackbarAfterAStopOpensTheRecordingWhichPlaysOnTheList() throws Exception {
        openScreen();
        record("open-me", buffers(2, 1000));
        stop();
        // The snackbar names the saved file, and its action starts RecordingsActivity.
        assertEquals(app.getString(R.string.stopped_rec, "open-me.mp3"), AppHost.text(screen.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppHost.idle();
        Intent toList = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), toList.getComponent().getClassName());

        ActivityController<RecordingsActivity> list = Robolectric.buildActivity(RecordingsActivity.class).setup();
        // Handing that intent to an already open list starts PlayService with the recording passed
        // as the "ar" extra.
        list.newIntent(toList);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.ACTION_PLAY, play.getAction());
        assertEquals("open-me.mp3", ((AudioRegistration) play.getParcelableExtra("ar")).getName());
    }

    @Test
    public void wavSettingsAreKeptWhenTheDeviceTakesThemAndRefusedOtherwise() throws Exception {
        prefs.edit().putBoolean("mp3_default", false).commit();
        openScreen();
        chooseWavSettings(2, 1); // 16000 Hz, stereo
        // With the permission denied, the next choice is expected to be refused, so 16000 Hz
        // stereo stays in effect.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chooseWavSettings(0, 0); // 8000 Hz, mono: refused
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // One buffer of 3200 samples, enough to produce a file whose header can be checked.
        record("stereo", AppHost.samples(3200, 1000));
        stop();
        ByteBuffer wav = wav("stereo.wav");
        assertEquals(2, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
    }

    /**
     * Opens WavConfigurationsDialog from the screen, picks the spinner positions, and confirms
     * with OK.
     */
    private void chooseWavSettings(int rate, int channels) {
        view(R.id.wav_settings_btn).performClick();
        AppHost.idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sample_rate_spinner)).setSelection(rate);
        ((Spinner) dialog.findViewById(R.id.channels_spinner)).setSelection(channels);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void queuedTagsGoToTheRecordingWhichLeavesAListFilteredByATagItLacks() throws Exception {
        prefs.edit().putBoolean("mp3_default", false).commit();
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        long home = ARDatabaseHelper.insertTag(app, "Home", Color.GREEN);
        // With the list filtered by Work, the screen opens with that tag already queued.
        RecordingsListHelper.setTagID(work);
        openScreen();
        FlowLayout chips = view(R.id.tag_record_assigned);
        assertEquals("Work", AppHost.text(chips.getChildAt(0), R.id.tag_title));

        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_tag, 0);
        AppHost.idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.support.v7.widget.RecyclerView tags = dialog.findViewById(R.id.tags_rv);
        // Tags are listed with Work first. The two clicks deselect Work and select Home, leaving
        // only the Home chip.
        tags.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tag_main).performClick();
        tags.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tag_main).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, chips.getChildCount());
        assertEquals("Home", AppHost.text(chips.getChildAt(0), R.id.tag_title));

        record("tagged", buffers(1, 1000));
        stop();
        // The recording gets only the tags queued when it stops: Home and not Work.
        assertEquals(1, ARDatabaseHelper.getRecordsByTag(app, home).getCount());
        assertEquals(0, ARDatabaseHelper.getRecordsByTag(app, work).getCount());
        leaveScreen();
        // Because the recording lacks Work, the result intent asks the Work-filtered list to
        // remove it.
        ArrayList<AudioRegistration> removed = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("rtnRecToRemove");
        assertEquals("tagged.wav", removed.get(0).getName());
    }
}
