/*
 * Robolectric tests of the tag manager. Tags are seeded directly through ARDatabaseHelper, and
 * openManager then builds the manager activity. Each result is checked twice: on screen through
 * row and AppHost.text, and in the database through tagName. controller keeps the
 * ActivityController so that a test can recreate the activity. manager must then be reassigned,
 * because row reads whichever instance manager holds. editor returns the latest dialog as a
 * support AlertDialog, while the delete warning is read as a framework AlertDialog.
 */
package com.zalverel.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.fourmob.colorpicker.ColorPickerPalette;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.activity.TagsManagerActivity;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsManagerTest {

    private Application app;
    private TagsManagerActivity manager;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Set only by openManager. It is null until that call, and a test must call openManager before
     * it uses row or recreate.
     */
    private ActivityController<TagsManagerActivity> controller;

    private void openManager() {
        controller = Robolectric.buildActivity(TagsManagerActivity.class).setup();
        manager = controller.get();
        AppHost.idle();
    }

    private View row(int position) {
        RecyclerView tags = manager.findViewById(R.id.tags_rv);
        return AppHost.card(tags, position);
    }

    /**
     * The method idles first and then takes the latest dialog. If no new dialog was shown, it
     * returns an older one. If the latest dialog is a framework AlertDialog, the cast throws
     * ClassCastException.
     */
    private static android.support.v7.app.AlertDialog editor() {
        AppHost.idle();
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String tagName(long id) {
        Cursor tag = ARDatabaseHelper.getTag(app, id);
        // The result is null when no tag has this id, which is how the tests check a deletion. The
        // cursor is closed on every call.
        String name = tag.moveToFirst() ? tag.getString(tag.getColumnIndexOrThrow("name")) : null;
        tag.close();
        return name;
    }

    @Test
    public void tagsShowTheirColourAndCountAndANewOneReachesTheListSpinner() throws Exception {
        AppHost.writeWav("a.wav", 1000);
        AppHost.writeWav("b.wav", 1000);
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        ARDatabaseHelper.attachTagTo(app, "a.wav", (int) work);
        ARDatabaseHelper.attachTagTo(app, "b.wav", (int) work);
        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        AppHost.idle();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_tags_manager, 0);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(TagsManagerActivity.class.getName(), opened.intent.getComponent().getClassName());
        openManager();

        assertEquals("Work", AppHost.text(row(0), R.id.tag_name));
        // Two recordings carry Work, so the count placeholder is filled with 2.
        assertEquals(app.getString(R.string.tag_assigned_rec_placeholder, 2), AppHost.text(row(0), R.id.tag_record_assigned));
        assertEquals(Color.BLUE, ((CardView) row(0).findViewById(R.id.tag_main)).getCardBackgroundColor().getDefaultColor());

        manager.findViewById(R.id.fab).performClick();
        android.support.v7.app.AlertDialog dialog = editor();
        // With the name still empty, the positive button must be disabled. Pressing IME done on
        // the empty field must not add a tag, so the count stays at 1.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.tag_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle();
        assertEquals(1, ((RecyclerView) manager.findViewById(R.id.tags_rv)).getAdapter().getItemCount());
        ((EditText) dialog.findViewById(R.id.tag_name)).setText("Music");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ColorPickerPalette palette = dialog.findViewById(R.id.color_palette);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(1).performClick(); // the sixth of 16 colours
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(2, ((RecyclerView) manager.findViewById(R.id.tags_rv)).getAdapter().getItemCount());
        assertEquals("Music", AppHost.text(row(1), R.id.tag_name));
        assertEquals(Color.parseColor("#42A5F5"), ((CardView) row(1).findViewById(R.id.tag_main)).getCardBackgroundColor().getDefaultColor());

        manager.finish();
        // The result that the manager set is handed back to the list by hand, as if the manager
        // had returned it. The spinner is then expected to hold three entries for two tags.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        AppHost.idle();
        assertEquals(3, ((Spinner) list.findViewById(R.id.tag_select)).getAdapter().getCount());
    }

    @Test
    public void aTappedTagIsEditedInPlaceAlsoAfterARecreation() {
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        openManager();
        row(0).findViewById(R.id.tag_main).performClick();
        AppHost.idle();
        // The editor is taken only after the activity is recreated. The test expects the dialog to
        // be shown again with the name "Work" filled in, and saving to rename the same id while
        // the blue colour stays.
        manager = controller.recreate().get();
        android.support.v7.app.AlertDialog dialog = editor();
        EditText name = dialog.findViewById(R.id.tag_name);
        assertEquals("Work", name.getText().toString());
        name.setText("Job");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Job", tagName(work));
        assertEquals("Job", AppHost.text(row(0), R.id.tag_name));
        assertEquals(Color.BLUE, ((CardView) row(0).findViewById(R.id.tag_main)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void storedTagsOutliveAVersionChangeAndOpenCursorsOutliveWrites() throws Exception {
        long work = ARDatabaseHelper.insertTag(app, "Work", Color.BLUE);
        // The cursor is opened before attachTagTo writes and is read after it. It must still
        // report the one tag.
        Cursor tags = ARDatabaseHelper.getTags(app);
        ARDatabaseHelper.attachTagTo(app, "a.wav", (int) work);
        assertEquals(1, tags.getCount());
        tags.close();

        // Storing a version one above DATABASE_VERSION makes the next open see a newer version on
        // disk than the helper's. SQLiteOpenHelper treats that as a downgrade, and the tag "Work"
        // is expected to survive it.
        ARDatabaseHelper.getInstance(app).getWritableDatabase().setVersion(ARDatabaseHelper.DATABASE_VERSION + 1);
        // The shared helper is closed before AppHost is installed again, so the manager opens the
        // database afresh.
        ARDatabaseHelper.getInstance(app).close();
        AppHost.install();
        openManager();
        assertEquals("Work", AppHost.text(row(0), R.id.tag_name));
    }

    @Test
    public void anUnusedTagIsDeletedAtOnceAndAUsedOneAfterAWarning() {
        long used = ARDatabaseHelper.insertTag(app, "Used", Color.BLUE);
        long unused = ARDatabaseHelper.insertTag(app, "Unused", Color.RED);
        ARDatabaseHelper.attachTagTo(app, "a.wav", (int) used);
        openManager();

        // Rows follow insertion order, so row 1 is Unused. Its deletion needs no dialog.
        row(1).findViewById(R.id.delete_tag).performClick();
        AppHost.idle();
        assertEquals(null, tagName(unused));

        row(0).findViewById(R.id.delete_tag).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning names one recording. Until the warning is confirmed, the tag must still be
        // stored.
        assertEquals(app.getString(R.string.tag_delete_warning, 1), shadowOf(warning).getMessage().toString());
        assertEquals("Used", tagName(used));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(null, tagName(used));
        assertEquals(0, ((RecyclerView) manager.findViewById(R.id.tags_rv)).getAdapter().getItemCount());
    }
}
