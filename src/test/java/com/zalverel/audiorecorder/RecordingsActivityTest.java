/*
 * Drives RecordingsActivity under Robolectric. Each test writes WAV files, tags and preferences
 * through AppHost, ARDatabaseHelper and SharedPreferences, starts the screen, then acts on its
 * cards, toolbar menu, selection menu, dialogs and the PlayService. It then checks the list, the
 * preferences, the database and the recordings folder. The helpers share the controller and
 * activity fields that start() sets, so start() must run before list(), card(), names(), menu() or
 * selectionMenu(). AppHost.idle or AppHost.waitFor comes between an action and the assertions that
 * depend on it.
 */
package com.zalverel.audiorecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalverel.audiorecorder.activity.RecordActivity;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.activity.Settings;
import com.zalverel.audiorecorder.adapters.RecordingsAdapterRecyclerView;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.services.PlayService;
import com.zalverel.audiorecorder.uimodels.CheckBoxTriStates;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.NotificationChannelsUtils;
import com.zalverel.audiorecorder.utils.RecordingsListHelper;
import com.zalverel.audiorecorder.utils.RegistrationsRecyclerItemClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner gives each test its own Robolectric application, while PlayService and
 * RecordingsListHelper are reached through static calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    private Application app;
    /**
     * Kept so a test can pause, stop, destroy or recreate the same activity instance it started.
     */
    private ActivityController<RecordingsActivity> controller;
    /**
     * Reassigned by every start() and by recreate(), so the helpers always read the screen in
     * front.
     */
    private RecordingsActivity activity;

    /**
     * Runs before each test, so app is set even for tests that write files before calling start().
     */
    @Before
    public void setUp() throws Exception {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through its creation lifecycle until it is visible. A second call
     * replaces both fields, which lets a test check a fresh start in the same process.
     */
    private void start() {
        controller = Robolectric.buildActivity(RecordingsActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /**
     * The card that the list shows at a position, as laid out.
     */
    private View card(int position) {
        // Idling first lets the latest changes be laid out. findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, and the dereference would then throw.
        AppHost.idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return AppHost.text(view, id);
    }

    private List<String> names() {
        return AppHost.names(activity);
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private Menu selectionMenu() {
        return AppHost.actionModeMenu(activity.getWindow().getDecorView()).getMenu();
    }

    private static int count(Cursor cursor) {
        // The count is read before close(), so each assertion that counts database rows releases
        // its cursor.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void startCreatesChannelsCleansTagsOfGoneFilesAndLoadsOnceStorageIsGranted() throws Exception {
        // Only kept.wav exists on disk, while the tag is attached to both kept.wav and gone.wav,
        // so cleanup must drop exactly one link.
        AppHost.writeWav("kept.wav", 1000);
        final long tag = ARDatabaseHelper.insertTag(app, "Work", Color.RED);
        ARDatabaseHelper.attachTagTo(app, "kept.wav", (int) tag);
        ARDatabaseHelper.attachTagTo(app, "gone.wav", (int) tag);
        // Storage is denied at first so that the channels and the tag cleanup can be shown to
        // happen before any list is loaded.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(NotificationChannelsUtils.RECORD_NOTIFICATION));
        assertNotNull(notifications.getNotificationChannel(NotificationChannelsUtils.PLAY_NOTIFICATION));
        // Polls until cleanup leaves one link (kept.wav). The next line then confirms that the
        // count stays at 1 and does not drop further.
        AppHost.waitFor(() -> count(ARDatabaseHelper.getRecordsByTag(app, tag)) == 1);
        assertEquals(1, count(ARDatabaseHelper.getRecordsByTag(app, tag)));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With permission denied, no adapter is ever attached.
        assertNull(list().getAdapter());
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Opening and closing search with no adapter must not throw.
        search.expandActionView();
        search.collapseActionView();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is given to the shadow and also delivered through the callback with the
        // activity's request code, because Robolectric does not call onRequestPermissionsResult by
        // itself.
        activity.onRequestPermissionsResult(RecordActivity.REQUEST_PERMISSIONS_CODE_RECORDINGS_ACTIVITY,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertEquals(Arrays.asList("kept.wav"), names());
    }

    @Test
    public void aNewStartInTheSameProcessLoadsTheFolderAgain() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 1000);
        start();
        // The activity is finished and fully torn down before c.wav appears, so the second start
        // must read the folder again rather than reuse a list it already had.
        activity.finish();
        controller.pause().stop().destroy();
        AppHost.writeWav("c.wav", 1000);
        start();
        // Sets are compared because this test is not about sort order.
        assertEquals(new HashSet<>(Arrays.asList("a.wav", "b.wav", "c.wav")), new HashSet<>(names()));
    }

    @Test
    public void eachFileIsACardWithNameDateAndDuration() throws Exception {
        // 65400 ms rounds down to 65 whole seconds, which is 1 minute 5 seconds, so the duration
        // label reads "01:05".
        File file = AppHost.writeWav("talk.wav", 65400);
        start();
        View card = card(0);
        assertEquals("talk.wav", text(card, R.id.recorded_registration_model_name));
        // The expected date is built with the same pattern from the file's own modification time,
        // so the check does not depend on the time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified())), text(card, R.id.recorded_registration_model_date));
        assertEquals("01:05", text(card, R.id.recorded_registration_model_duration));
        assertEquals(app.getResources().getInteger(R.integer.registrations_columns), ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.findViewById(R.id.registration_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void anEmptyFolderShowsTheEmptyViewAndTheRecordButton() {
        start();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_floating_action).getVisibility());
    }

    @Test
    public void sortsByDateDurationOrNameWithFavouritesFirstAndKeepsTheChoice() throws Exception {
        // Modification times: a-long is newest (3e12), then c-short (2e12), then b-medium (1e12).
        // Durations: a 9000, b 3000, c 1000 ms.
        AppHost.writeWav("b-medium.wav", 3000).setLastModified(1_000_000_000_000L);
        AppHost.writeWav("a-long.wav", 9000).setLastModified(3_000_000_000_000L);
        AppHost.writeWav("c-short.wav", 1000).setLastModified(2_000_000_000_000L);
        app.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE).edit().putBoolean("c-short.wav", true).commit();
        start();
        // The first order, a, c, b, follows the modification times from newest to oldest, and c is
        // not lifted even though it is a favourite.
        assertEquals(Arrays.asList("a-long.wav", "c-short.wav", "b-medium.wav"), names());
        menu(R.id.sort_name);
        assertEquals(Arrays.asList("a-long.wav", "b-medium.wav", "c-short.wav"), names());
        menu(R.id.sort_duration);
        // By duration the order is longest first: 9000, 3000, 1000 ms gives a, b, c.
        assertEquals(Arrays.asList("a-long.wav", "b-medium.wav", "c-short.wav"), names());
        menu(R.id.favourite_first);
        // Turning favourite_first on moves c-short ahead of the others and keeps the duration
        // order after it.
        assertEquals(Arrays.asList("c-short.wav", "a-long.wav", "b-medium.wav"), names());

        controller.pause().stop().destroy();
        // Destroying the activity stores the chosen sort id and the favourites flag under sortID
        // and sortFavFirst in localPreferences.
        assertEquals(R.id.sort_duration, app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getInt("sortID", 0));
        assertTrue(app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("sortFavFirst", false));
    }

    @Test
    public void theStarMarksAndUnmarksAFavourite() throws Exception {
        AppHost.writeWav("x.wav", 1000);
        start();
        View star = card(0).findViewById(R.id.recorded_registration_model_image);
        star.performClick();
        assertTrue(star.isSelected());
        assertTrue(app.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE).getBoolean("x.wav", false));
        star.performClick();
        // The default value true makes sure this checks that the stored value is false, and would
        // not pass if the key were simply absent.
        assertFalse(app.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE).getBoolean("x.wav", true));
    }

    @Test
    public void searchMatchesPartOfTheNameInAnyCaseAndClosingRestoresTheList() throws Exception {
        // Two names contain "meeting" in different cases ("Meeting", "MEETING"), and lecture.wav
        // does not.
        AppHost.writeWav("Meeting notes.wav", 1000);
        AppHost.writeWav("lecture.wav", 1000);
        AppHost.writeWav("team MEETING.wav", 1000);
        start();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("meeting", false);
        // Filtering completes later, so the test polls until two items remain instead of checking
        // at once.
        AppHost.waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Meeting notes.wav", "team MEETING.wav")), new HashSet<>(names()));
        search.collapseActionView();
        AppHost.idle();
        // Closing the search view brings back all three items without a new query.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void theTagSpinnerOffersAllAndEachTagAndFiltersTheList() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 1000);
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        ARDatabaseHelper.attachTagTo(app, "a.wav", (int) work);
        start();
        Spinner spinner = activity.findViewById(R.id.tag_select);
        // Two entries: the "All" row at index 0, then the single Work tag.
        assertEquals(2, spinner.getAdapter().getCount());
        // The entry's label is in column 1 of its cursor row.
        assertEquals("All", ((Cursor) spinner.getAdapter().getItem(0)).getString(1));
        spinner.setSelection(1);
        AppHost.idle();
        assertEquals(Arrays.asList("a.wav"), names());
        // Called only to bind a drop-down row. No assertion follows, so it only has to run without
        // throwing.
        spinner.getAdapter().getDropDownView(0, null, spinner);
        assertEquals("Work", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());
        spinner.setSelection(0);
        AppHost.idle();
        assertEquals(2, names().size());
    }

    @Test
    public void cardsReportTheirPlaceAfterAnInsertionAndARemovalUnderAFilterLeavesTheFullList() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 2000);
        start();
        // With name sort the list is a (0), b (1), so b's view is taken from position 1.
        menu(R.id.sort_name);
        RecordingsAdapterRecyclerView adapter = (RecordingsAdapterRecyclerView) list().getAdapter();
        View b = list().findViewHolderForAdapterPosition(1).itemView;
        // Inserting c at position 0 moves b to position 2. Its old view must now report b, not
        // whatever item sits at its first position.
        adapter.add(0, AudioRegistration.getRecordForFile(app.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE), AppHost.writeWav("c.wav", 1000)));
        b.findViewById(R.id.registration_model_main).performLongClick();
        assertEquals("b.wav", adapter.getSelectedRecordings().get(0).getName());
        // A long press selects just the pressed card.
        assertEquals(1, adapter.getSelectedRecordings().size());

        // The filter "a." leaves only a.wav once it completes.
        adapter.getFilter().filter("a.");
        AppHost.waitFor(() -> adapter.getItemCount() == 1);
        // The helper's records are c, a, b after the insert, so index 1 is a.wav. It is removed
        // while the filter hides the others.
        adapter.remove(RecordingsListHelper.getRecords().get(1));
        adapter.resetData();
        // resetData shows the full list again, now without a: c, then b.
        assertEquals(Arrays.asList("c.wav", "b.wav"), names());
    }

    @Test
    public void aLongPressHeldAfterTheFingerLeftTheRowsReportsNoRow() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        start();
        List<Integer> reported = new ArrayList<>();
        RegistrationsRecyclerItemClickListener touches = new RegistrationsRecyclerItemClickListener(activity, new RegistrationsRecyclerItemClickListener.OnItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                reported.add(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                reported.add(position);
            }
        });
        View row = card(0);
        // Down lands 5 px inside the only row. The move goes to the bottom edge of the list, below
        // that row.
        touches.onInterceptTouchEvent(list(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        touches.onInterceptTouchEvent(list(), MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, row.getX() + 5, list().getHeight() - 1, 0));
        // One second of main-loop time passes with the finger held at a spot that has no row, so
        // neither callback may fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reported.isEmpty());
    }

    @Test
    public void selectionModeDeletesAfterConfirming() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 2000);
        AppHost.writeWav("c.wav", 3000);
        start();
        // A long press starts selection mode, and a plain click then adds a second card.
        card(0).performLongClick();
        card(1).performClick();
        AppHost.idle();
        selectionMenu().performIdentifierAction(R.id.action_registration_selecting_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(3, names().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, names().size());
        // Two files are gone from disk, not only from the list, and confirming also ends selection
        // mode.
        assertEquals(1, AudioRegistration.getAudioRegistrationDirectory().list().length);
        assertNull(AppHost.actionModeMenu(activity.getWindow().getDecorView()));
    }

    @Test
    public void selectionModeSendsOneOrManyThroughTheFileProvider() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 2000);
        start();
        card(0).performLongClick();
        AppHost.idle();
        selectionMenu().performIdentifierAction(R.id.action_registration_selecting_send, 0);
        // The send intent comes wrapped in a chooser as its EXTRA_INTENT. getNextStartedActivity
        // consumes it, so the second send is read fresh.
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalverel.audiorecorder.provider", uri.getAuthority());

        // Adding a second card switches sending to ACTION_SEND_MULTIPLE, with one stream per file.
        card(1).performClick();
        selectionMenu().performIdentifierAction(R.id.action_registration_selecting_send, 0);
        Intent many = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void selectionModeRenamesOneSelectedRecording() throws Exception {
        AppHost.writeWav("old.wav", 1000);
        AppHost.writeWav("other.wav", 1000);
        start();
        card(0).performLongClick();
        card(1).performClick();
        AppHost.idle();
        // Rename is hidden while two cards are selected.
        assertFalse(selectionMenu().findItem(R.id.action_play_rename).isVisible());
        // Clicking the second card again deselects it, so one selection remains and rename shows.
        card(1).performClick();
        AppHost.idle();
        assertTrue(selectionMenu().findItem(R.id.action_play_rename).isVisible());
        // The selected name is read before renaming, because the rename changes that card's text.
        String selected = text(card(0), R.id.recorded_registration_model_name);

        selectionMenu().performIdentifierAction(R.id.action_play_rename, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Typing "renamed" gives "renamed.wav": the extension is added, and the file on disk is
        // moved, not copied.
        assertTrue(names().contains("renamed.wav"));
        assertFalse(new File(AudioRegistration.getAudioRegistrationDirectory(), selected).exists());
        assertTrue(new File(AudioRegistration.getAudioRegistrationDirectory(), "renamed.wav").exists());
    }

    @Test
    public void attachingTagsShowsTagsOnSomeRecordingsAsMixedAndAttachesToAll() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 1000);
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        long home = ARDatabaseHelper.insertTag(app, "Home", Color.GREEN);
        // Work is on a.wav only and Home is on neither, so across both selected recordings Work is
        // mixed and Home is absent.
        ARDatabaseHelper.attachTagTo(app, "a.wav", (int) work);
        start();
        card(0).performLongClick();
        card(1).performClick();
        AppHost.idle();
        selectionMenu().performIdentifierAction(R.id.action_tag, 0);
        AppHost.idle();

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tags = dialog.findViewById(R.id.tags_rv);
        View workRow = tags.findViewHolderForAdapterPosition(0).itemView;
        View homeRow = tags.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Color.BLUE, indicatorColor(workRow));
        assertEquals(Color.GREEN, indicatorColor(homeRow));
        // A mixed tag shows the third, indeterminate state. A tag that is on none of the
        // recordings does not.
        assertTrue(((CheckBoxTriStates) workRow.findViewById(R.id.tag_cbx)).isIndeterminate());
        assertFalse(((CheckBoxTriStates) homeRow.findViewById(R.id.tag_cbx)).isIndeterminate());
        workRow.findViewById(R.id.tag_main).performClick();
        // The row is fetched again through AppHost.card because the click can rebind the row.
        // Tapping a mixed tag makes it checked for all recordings.
        CheckBoxTriStates rebound = AppHost.card(tags, 0).findViewById(R.id.tag_cbx);
        assertFalse(rebound.isIndeterminate());
        assertTrue(rebound.isChecked());
        homeRow.findViewById(R.id.tag_main).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Confirming attaches both tags to both recordings, so each tag has two records.
        assertEquals(2, count(ARDatabaseHelper.getRecordsByTag(app, work)));
        assertEquals(2, count(ARDatabaseHelper.getRecordsByTag(app, home)));
    }

    private static int indicatorColor(View tagRow) {
        // Reads the default color of the GradientDrawable behind the indicator. This is the color
        // the tag was stored with.
        return ((GradientDrawable) tagRow.findViewById(R.id.tag_color_indicator).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void aTappedRecordingPlaysInThePanelWhichPausesRepeatsAndSeeks() throws Exception {
        AppHost.writeWav("song.wav", 60000);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.player_panel).getVisibility());
        card(0).performClick();
        // Tapping a card only sends an intent. The test builds the service from that intent
        // itself, with flags 0 and start id 1.
        Intent play = shadowOf(app).getNextStartedService();
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
        AppHost.idle();
        assertTrue(PlayService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_panel).getVisibility());
        assertEquals("song.wav", text(activity.getWindow().getDecorView(), R.id.player_title));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        activity.findViewById(R.id.player_play_pause).performClick();
        // The play/pause button sends another intent, which is delivered to the same service with
        // start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(PlayService.isPlaying());

        // Repeat mode switches on in the service and marks the button selected.
        activity.findViewById(R.id.player_repeat).performClick();
        assertTrue(PlayService.isRepeating());
        assertTrue(activity.findViewById(R.id.player_repeat).isSelected());

        int position = PlayService.getMediaPlayer().getCurrentPosition();
        View forward = activity.findViewById(R.id.player_forward);
        forward.performClick();
        forward.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of main-loop time, two forward presses add 10000 ms, so each press
        // skips 5000 ms. Two rewinds bring the position back.
        assertEquals(position + 10000, PlayService.getMediaPlayer().getCurrentPosition());
        View rewind = activity.findViewById(R.id.player_rewind);
        rewind.performClick();
        rewind.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position, PlayService.getMediaPlayer().getCurrentPosition());

        service.destroy();
        // After the service is destroyed, checkSlidingPanel hides the panel.
        activity.checkSlidingPanel();
        assertEquals(View.GONE, activity.findViewById(R.id.player_panel).getVisibility());
    }

    @Test
    public void aRecreatedListScreenShowsThePanelOfThePlayingRecording() throws Exception {
        AppHost.writeWav("song.wav", 60000);
        start();
        card(0).performClick();
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppHost.idle();
        // The service keeps playing through the recreate, so the new activity must rebuild the
        // panel from the service's state.
        activity = controller.recreate().get();
        AppHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_panel).getVisibility());
        assertEquals("song.wav", text(activity.getWindow().getDecorView(), R.id.player_title));
        ImageButton playPause = activity.findViewById(R.id.player_play_pause);
        // While playing, the button shows the pause image. After pausing it shows the play image.
        assertEquals(R.drawable.pause_btn, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(PlayService.isPlaying());
        assertEquals(R.drawable.play_btn, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        service.destroy();
    }

    /**
     * A player started in a state it can't be, as after a reset, fails the test, as it throws on
     * a device.
     */
    private ServiceController<PlayService> playService() {
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();
        // The media player is read after create(), so the stricter behavior applies to the player
        // that this service instance uses.
        shadowOf(PlayService.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        return service;
    }

    @Test
    public void thePlayerClosesWhilePreparingOrPausedAndIgnoresCommandsWithNothingLoaded() throws Exception {
        AppHost.writeWav("song.wav", 60000);
        File gone = AppHost.writeWav("gone.wav", 1000);
        start();
        Intent pausePlay = new Intent(app, PlayService.class).setAction(PlayService.ACTION_PAUSE_PLAY);
        int songCard = names().indexOf("song.wav");
        // Every file reports a 60000 ms duration with a 500 ms preparation delay, which leaves
        // time to act while the player is still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 500));

        card(songCard).performClick();
        ServiceController<PlayService> service = playService();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Destroying the service right after the start command closes the player while it is still
        // preparing.
        service.destroy();

        card(songCard).performClick();
        service = playService();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // One second is longer than the 500 ms delay, so preparation finishes and playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PlayService.isPlaying());
        service.withIntent(pausePlay).startCommand(0, 2);
        assertFalse(PlayService.isPlaying());
        service.destroy();
        // A fresh service given only play/pause, with nothing loaded, must not start playing.
        playService().withIntent(pausePlay).startCommand(0, 1);
        assertFalse(PlayService.isPlaying());

        // Opening gone.wav now throws IOException. With two cards, 1 - songCard is the index of
        // that file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getAbsolutePath()), new IOException("gone"));
        card(1 - songCard).performClick();
        service = playService();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        service.withIntent(pausePlay).startCommand(0, 2);
        assertFalse(PlayService.isPlaying());
        // A pause after the failed load leaves nothing playing, and the panel stays hidden.
        activity.checkSlidingPanel();
        assertEquals(View.GONE, activity.findViewById(R.id.player_panel).getVisibility());
    }

    @Test
    public void theMp3AdviceShowsUntilTheSettingIsSetAndItsEditOpensSettings() {
        start();
        // On first start, with the mp3_default setting not yet set, a snackbar shows the mp3
        // advice.
        assertEquals(app.getString(R.string.mp3_use_ask), text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // The snackbar's action opens the Settings activity.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once mp3_default is set, even to false, a new start shows no snackbar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mp3_default", false).commit();
        start();
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }
}
