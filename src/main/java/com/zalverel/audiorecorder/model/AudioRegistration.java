/*
 * Models one recording file in the AudioRecorder directory of external storage, with its name,
 * path, favourite flag, formatted modified date and duration in milliseconds. Static methods scan
 * the directory or the record_tag table and build each entry through getRecordForFile, which
 * probes the duration with MediaPlayer and reads the favourite flag from SharedPreferences keyed
 * by file name. Instance methods open confirmation dialogs to delete or rename a file, keeping tag
 * rows and the favourite key in step with the file name, or open a share chooser.
 * getAudioRegistrationArray fills a static list that getAudioRegistrationByName searches, so the
 * scan has to run first. Instances travel through a Parcel as an array of five strings.
 */
package com.zalverel.audiorecorder.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.TagsAttacherDialog;
import com.zalverel.audiorecorder.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AudioRegistration implements Parcelable {
    private String name;
    private String path;
    private boolean isFavourite;
    private boolean isSelected;
    private String date;
    private int duration;
    /**
     * Shared by every caller and replaced on each directory scan; name lookups search it.
     */
    private static ArrayList<AudioRegistration> allRegistrationsArray;

    public AudioRegistration() {}

    public static File getAudioRegistrationDirectory() {
        // The path ends with a separator, so callers append a bare file name after File.separator.
        return new File(Environment.getExternalStorageDirectory() +
                File.separator + "AudioRecorder" + File.separator);
    }
    public interface OnRenamedListener {
        void renamed();
    }

    public interface OnMultipleDeletedListener {
        void deleted(AudioRegistration registration);
        void finished();
    }

    public interface OnDeletedListener {
        void deleted();
    }

    public interface OnFavouriteChangedListener {
        void favouriteChanged();
    }

    /**
     * Returns null when the directory lists no entries or cannot be listed; otherwise it holds
     * every plain file except .nomedia. Example: a directory holding only .nomedia gives an empty
     * list rather than null. mkdirs creates the directory first if needed.
     */
    public static ArrayList<AudioRegistration> getAudioRegistrationArray(SharedPreferences sharedPref) {
        allRegistrationsArray = new ArrayList<>();
        File dir = getAudioRegistrationDirectory();
        dir.mkdirs();
        File[] files = dir.listFiles();
        if(files != null && files.length != 0) {
            for (File file : files) {
                if (!file.isDirectory())
                    if (!file.getName().equals(".nomedia")) allRegistrationsArray.add(getRecordForFile(sharedPref, file));
            }
        } else return null;
        return allRegistrationsArray;
    }

    /**
     * Walks the cursor of record names for tagID. A readable file is added, an unreadable one is
     * skipped, and a missing one has all its tag rows detached. The cursor is closed after the
     * loop.
     */
    public static ArrayList<AudioRegistration> getAudioRegistrationArrayForTag(
            Context context, SharedPreferences sharedPref, long tagID) {

        ArrayList<AudioRegistration> recordList = new ArrayList<>();
        Cursor recordsWithTag = ARDatabaseHelper.getRecordsByTag(context, tagID);
        while(recordsWithTag.moveToNext()) {
            String currentWithTagName = recordsWithTag.getString(recordsWithTag.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME));
            File currentWithTagRecord = new File(AudioRegistration.getAudioRegistrationDirectory().getAbsolutePath() + File.separator + currentWithTagName);
            if(currentWithTagRecord.exists()) { // Some tag entries may be orphan to file if they have been removed
                if(currentWithTagRecord.canRead()) recordList.add(AudioRegistration.getRecordForFile(sharedPref, currentWithTagRecord));
            }
            else ARDatabaseHelper.detachTagsTo(context, currentWithTagName);
        }
        recordsWithTag.close();

        return recordList;
    }

    /**
     * The favourite flag is read under the file name with a default of false.
     */
    public static AudioRegistration getRecordForFile(SharedPreferences sharedPref, File file) {

        AudioRegistration currentRegistration =  new AudioRegistration();
        currentRegistration.name = file.getName();
        currentRegistration.path = file.getAbsolutePath();

        // The duration comes from preparing the file; if that throws, duration stays 0. The
        // player is released either way.
        MediaPlayer player = new MediaPlayer();
        try {
            player.reset();
            player.setDataSource(currentRegistration.path);
            player.prepare();
            // MediaPlayer reports the duration in milliseconds.
            currentRegistration.duration = player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("Filename error", currentRegistration.path);
        }
        player.release();

        currentRegistration.isFavourite = sharedPref.getBoolean(currentRegistration.name, false);
        // The date uses the pattern yyyy-MM-dd HH:mm in the default locale and time zone, and is
        // fixed at load time.
        currentRegistration.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));

        return currentRegistration;
    }

    /**
     * Reads the five strings in the order writeToParcel writes them: name, path, favourite, date
     * and duration; isSelected is not carried, so it comes back false.
     */
    public AudioRegistration(Parcel in) {
        String [] data = new String[5];

        in.readStringArray(data);
        name = data[0];
        path = data[1];
        isFavourite = Boolean.valueOf(data[2]);
        date = data[3];
        duration = Integer.valueOf(data[4]);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {this.name, this.path, String.valueOf(this.isFavourite), this.date, String.valueOf(this.duration)});
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getDateString() {
        return date;
    }

    /**
     * Unlike getDateString, this reads the file's current modified time in milliseconds, and
     * File.lastModified gives 0 when the file no longer exists.
     */
    public long getDate() {
        return new File(getPath()).lastModified();
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationString() {
        // The division is integer division, so 90500 ms becomes 90 seconds before Tools formats
        // it.
        return Tools.getDurationString(duration / 1000);
    }

    /**
     * With setPath true, the path is rebuilt as the recordings directory plus the name; with
     * false, the path is left as it is. The favourite key is not moved either way.
     */
    public void setName(String name, boolean setPath) {
        this.name = name;
        if(setPath)
            setPath(AudioRegistration.getAudioRegistrationDirectory() + File.separator + name);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The flag is stored under the current name, so a rename must call setName before this to move
     * the key; apply() writes asynchronously.
     */
    public void setFavourite(boolean isFavourite, SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(this.name, isFavourite);
        editor.apply();
        this.isFavourite = isFavourite;
    }

    public void setSelected(boolean b) {
        this.isSelected = b;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Only the positive button acts: it detaches the recording's tag rows, deletes the file and
     * then calls the callback whether or not the delete succeeded.
     */
    public void deleteRecording(final OnDeletedListener callback, final Activity activity) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        File file = new File(getPath());
                        ARDatabaseHelper.detachTagsTo(activity, getName()); // Delete tag entry
                        file.delete();
                        callback.deleted();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(activity.getResources().getString(R.string.delete_confirm)).
                setPositiveButton(activity.getResources().getString(android.R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getResources().getString(android.R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * After one confirmation each item has its tags detached, its file deleted and
     * deleted(registration) called, then finished() is called once; an empty list leads straight
     * to finished().
     */
    public static void deleteRecordings(final List<AudioRegistration> list, final OnMultipleDeletedListener callback, final Activity activity) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        for(AudioRegistration registration : list) {
                            File file = new File(registration.getPath());
                            ARDatabaseHelper.detachTagsTo(activity, registration.getName()); // Delete tag entry
                            file.delete();
                            callback.deleted(registration);
                        }
                        callback.finished();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(activity.getResources().getString(R.string.delete_confirm_plural)).
                setPositiveButton(activity.getResources().getString(android.R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getResources().getString(android.R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * The extension runs from the last '.' only when that dot comes after the last slash or
     * backslash. Example: ".../AudioRecorder/talk.3gp" gives ".3gp" and the field shows "talk",
     * while a name with no dot gives "". The cut assumes the name ends with that extension, as it
     * does when the name came from the file.
     */
    public void renameRecording(final OnRenamedListener callback, final Activity activity) {

        final EditText newName = new EditText(activity);

        final File oldFile = new File(getPath());
        String ext;

        if (oldFile.getAbsolutePath().lastIndexOf('.') > Math.max(oldFile.getAbsolutePath().lastIndexOf('/'), oldFile.getAbsolutePath().lastIndexOf('\\'))) {
            ext = oldFile.getAbsolutePath().substring(oldFile.getAbsolutePath().lastIndexOf('.'));
        } else ext = "";

        final String finalExtensionFile = ext;
        // Cut file extension
        final String actualNameWithoutExt = this.name.substring(0, this.name.length() - finalExtensionFile.length());
        newName.setText(actualNameWithoutExt);

        newName.requestFocus();
        // The whole name is selected so typing replaces it.
        newName.setSelection(0, newName.getText().length());

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // An unchanged trimmed name calls the callback without touching the file,
                        // database or preferences.
                        if (newName.getText().toString().trim().equals(actualNameWithoutExt))
                            callback.renamed();
                        else { // Change name, it checks after if there is not an input
                            // A blank name opens an information dialog instead, and the callback
                            // is not called.
                            if(!newName.getText().toString().trim().equals("")) {
                                final File newFile = new File(oldFile.getParent() + File.separator +
                                        newName.getText().toString().trim()
                                        + finalExtensionFile);
                                // If the target already exists, a second dialog asks before
                                // overwriting; whether renameTo replaces an existing file depends
                                // on the platform.
                                if (newFile.exists()) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case (DialogInterface.BUTTON_POSITIVE): {
                                                    // Once the file is renamed, tag rows and the
                                                    // favourite key move to the new name, using the old
                                                    // name still held in the field.
                                                    if (oldFile.renameTo(newFile)) {
                                                        ARDatabaseHelper.renameAttachedTagsRecord(activity, name, newFile.getName());
                                                        activity.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE).edit().remove(name).apply();
                                                        setName(newName.getText().toString().trim()
                                                                + finalExtensionFile, false);
                                                        setPath(newFile.getPath());
                                                        setFavourite(AudioRegistration.this.isFavourite(), activity.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE));
                                                    }
                                                    // The callback runs even when renameTo fails, in
                                                    // which case the name, path, tags and favourite key
                                                    // are left as they were.
                                                    callback.renamed();
                                                }
                                            }
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(activity.getResources().getString(R.string.overwrite_message)).
                                            setPositiveButton(activity.getResources().getString(android.R.string.yes), dialogClickListener)
                                            .setNegativeButton(activity.getResources().getString(android.R.string.cancel), dialogClickListener)
                                            .show();
                                } else {
                                    // Same steps as the overwrite branch, without asking.
                                    if (oldFile.renameTo(newFile)) {
                                        ARDatabaseHelper.renameAttachedTagsRecord(activity, name, newFile.getName());
                                        activity.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE).edit().remove(name).apply();
                                        setName(newName.getText().toString().trim() +
                                                finalExtensionFile, false);
                                        setPath(newFile.getPath());
                                        // setName runs before setFavourite, so the in-memory flag
                                        // is written under the new name after the old key was
                                        // removed.
                                        setFavourite(AudioRegistration.this.isFavourite(), activity.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE));
                                    }
                                    callback.renamed();
                                }
                            } else {
                                // The listener is empty, so the button only closes the blank-name
                                // notice.
                                DialogInterface.OnClickListener d = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                };
                                new AlertDialog.Builder(activity).
                                        setMessage(activity.getResources().getString(R.string.null_filename)).
                                        setPositiveButton(activity.getResources().getString(android.R.string.yes), d).
                                        show();
                            }
                        }
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(activity.getResources().getString(R.string.rename_message)).
                setPositiveButton(activity.getResources().getString(android.R.string.ok), dialogClickListener)
                .setNegativeButton(activity.getResources().getString(android.R.string.cancel), dialogClickListener)
                .setView(newName)
                .show();

        // Show keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the selected name can be typed over at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void sendRecording(Activity activity) {
        File file = new File(getPath());
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Intent chooserIntent = Intent.createChooser(sendIntent, activity.getResources().getString(R.string.chooser_title_send));
        sendIntent.setType("audio/*");
        // The content URI comes from FileProvider with the package name plus ".provider" as its
        // authority, and the chooser carries this same send intent.
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file));
        activity.startActivity(chooserIntent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Finds the loaded registration with the file's name, extension included; an empty
     * registration is returned on no match.
     */
    public static AudioRegistration getAudioRegistrationByName(File searchFile) {
        String filename = searchFile.getName();
        Log.d("getAudioByName", "name: " + filename);

        for(AudioRegistration registration : allRegistrationsArray) {
            Log.d("getAudioByName", registration.name);
            if(registration.name.equals(filename)) return registration;
        }
        return new AudioRegistration();
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray returns an array of the given
     * size filled with nulls.
     */
    public static final Creator<AudioRegistration> CREATOR = new Creator<AudioRegistration>()
    {
        @Override
        public AudioRegistration createFromParcel (Parcel parcel){
            return new AudioRegistration(parcel);
        }

        @Override
        public AudioRegistration[] newArray (int i){
            return new AudioRegistration[i];
        }
    };

    /**
     * Hands the whole list to a TagsAttacherDialog shown under the tag "tagsAttacherSet", so one
     * tag choice can apply to every record in it.
     */
    public static void attachTagsToList(ArrayList<AudioRegistration> records, Activity activity) {
        TagsAttacherDialog tagsAttacherDialog = new TagsAttacherDialog();
        tagsAttacherDialog.initializeRecordsSet(records);
        tagsAttacherDialog.show(activity.getFragmentManager(), "tagsAttacherSet");
    }

    @Override
    public boolean equals(Object o) {
        // Two registrations are equal when both path and name match; favourite, date, duration and
        // selection are ignored.
        if(o instanceof AudioRegistration) {
            AudioRegistration ar = (AudioRegistration) o;
            return getPath().equals(ar.getPath()) && getName().equals(ar.getName());
        } else return false;
    }
}
