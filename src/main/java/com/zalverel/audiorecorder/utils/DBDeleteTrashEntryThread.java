/*
 * Runs a background pass that removes the tag links of recordings whose audio file no longer
 * exists. The constructor starts a HandlerThread and binds a Handler to its looper.
 * startDeletingTrashEntry posts one job that walks every tag, then every record name linked to
 * that tag, and calls ARDatabaseHelper.detachTagsTo when the file is missing from the registration
 * directory. The job quits the thread when it finishes.
 */
package com.zalverel.audiorecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;

import com.zalverel.audiorecorder.model.AudioRecordDBModel;
import com.zalverel.audiorecorder.model.AudioRegistration;

import java.io.File;

public class DBDeleteTrashEntryThread extends HandlerThread {
    private Handler handler;
    private Context context;
    public DBDeleteTrashEntryThread(Context context){
        super("DBDeleteTrashEntryThread");

        this.context = context.getApplicationContext();
        // start must come before getLooper, which waits until the new thread has made its looper;
        // the handler then runs posted work on this thread, not on the caller's.
        start();
        Looper looper = getLooper();
        handler = new Handler(looper);
    }

    public void startDeletingTrashEntry(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Trace sections exist only from API 18, hence the version check around both begin
                // and end.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    Trace.beginSection("DB trash entry");
                Cursor tagCursor = ARDatabaseHelper.getTags(context);
                while(tagCursor.moveToNext()){
                    Long tagID = tagCursor.getLong(tagCursor.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTag._ID));
                    Cursor recordCursor = ARDatabaseHelper.getRecordsByTag(context, tagID);
                    while(recordCursor.moveToNext()){
                        String recordName = recordCursor.getString(recordCursor.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME));

                        File file = new File(
                                AudioRegistration.getAudioRegistrationDirectory(),
                                recordName
                        );
                        // A missing file detaches the record from all of its tags at once, not
                        // only from the current tag.
                        if(!file.exists())
                            ARDatabaseHelper.detachTagsTo(context, recordName);
                    }
                    // Each tag's record cursor is closed before moving on to the next tag.
                    recordCursor.close();
                }
                tagCursor.close();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    Trace.endSection();
                // Quitting ends the looper, so each instance performs a single sweep.
                quit();
            }
        });
    }
}
