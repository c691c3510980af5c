/*
 * Stores in a local SQLite database one image path per recording name, with the name as the
 * primary key. addNewPhoto inserts a row, getPhoto reads back the path, and the two rename methods
 * change the name or the path of an existing row.
 */
package com.zalverel.audiorecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoManager extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "registrationPhoto";

    private static final String TABLE_NAME = "photo";
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";

    public PhotoManager(Context context) {
        // Version 1 is passed here; raising it makes the framework call onUpgrade on existing
        // databases.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_NAME + " TEXT PRIMARY KEY," + KEY_PATH + " TEXT" + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and rebuilds it empty, so every stored name-to-path link is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long addNewPhoto(String imagePath, String name){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_NAME, name);
        values.put(KEY_PATH, imagePath);

        // Because the name is the primary key, inserting a name that already exists fails, and
        // SQLiteDatabase.insert then returns -1 instead of a row ID.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();
        return id;
    }

    public String getPhoto(String name){
        SQLiteDatabase db = this.getReadableDatabase();

        final Cursor recordCursor = db.query(TABLE_NAME, new String[]{KEY_NAME
                , KEY_PATH}, KEY_NAME + "=?", new String[]{name}, null, null, null, null);
        if (recordCursor != null) {
            recordCursor.moveToFirst();
        }

        if (recordCursor != null && recordCursor.getCount() > 0){
            // Column 1 is the path, because the query's projection lists the name first and the
            // path second.
            String path = recordCursor.getString(1);
            recordCursor.close();
            return path;
        }
        if (recordCursor != null)
            recordCursor.close();

        // An empty string, not null, signals that no photo is stored for this name.
        return "";
    }

    /**
     * Changes the key of the row so the stored path follows a renamed recording; if no row has the
     * old name, nothing changes.
     */
    public void renameRegistrationName(String existingName, String newName){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues dataToInsert = new ContentValues();
        dataToInsert.put(KEY_NAME, newName);

        db.update(TABLE_NAME, dataToInsert, KEY_NAME + " = ?", new String[]{existingName});
    }

    /**
     * Points an existing name at a new image path; a missing name updates no rows.
     */
    public void renameLinkedPhotoPath(String name, String newPath){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues dataToInsert = new ContentValues();
        dataToInsert.put(KEY_PATH, newPath);

        db.update(TABLE_NAME, dataToInsert, KEY_NAME + " = ?", new String[]{name});
    }

}
