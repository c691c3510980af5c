/*
 * Keeps a SQLite database of colored tags and of links that attach tags to recordings by name, all
 * behind one shared SQLiteOpenHelper. Each static method gets the helper through getInstance,
 * opens the database and runs one insert, update, delete or query. Queries return an open Cursor
 * that the caller must close. Tags sit in one table with an autoincrement id and a color stored as
 * a six-digit hex string. The link table pairs a record name with a tag id, keyed on both, so
 * links follow recordings only by name and must be renamed or detached when the recording changes.
 */
package com.zalverel.audiorecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalverel.audiorecorder.model.AudioRecordDBModel;
import com.zalverel.audiorecorder.model.AudioRegistration;

import java.util.ArrayList;

public class ARDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open; lowering it
     * calls onDowngrade.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "arDatabase.db";
    /**
     * The one shared helper, built lazily by getInstance and kept for the life of the process.
     */
    private static ARDatabaseHelper mInstance;

    public static ARDatabaseHelper getInstance(Context context){
        if(mInstance == null){
            // Built from the application context so the cached helper never holds on to an
            // Activity that was passed in.
            mInstance = new ARDatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private ARDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the tag table first, then the link table whose foreign key names the tag id
        // column.
        db.execSQL(SQL_CREATE_TAG_TABLE_ENTRIES);
        db.execSQL(SQL_CREATE_TAGS_RECORDS_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Calls onCreate on the existing database; its tables are created only where missing, so
        // the tags already stored stay.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default; delegating here instead only creates
        // missing tables and keeps existing rows.
        onUpgrade(db, oldVersion, newVersion);
    }


    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Link table: the composite primary key lets a record name carry a given tag at most once,
     * while one record may have many tags and one tag many records.
     */
    private static final String SQL_CREATE_TAGS_RECORDS_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + AudioRecordDBModel.AudioRecordTags.TABLE_NAME + " (" +
                    AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + TEXT_TYPE + COMMA_SEP +
                    AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + INTEGER_TYPE + COMMA_SEP +
                    "FOREIGN KEY(" + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + ") REFERENCES " +
                    AudioRecordDBModel.AudioRecordTag.TABLE_NAME + "(" + AudioRecordDBModel.AudioRecordTag._ID + ")" + COMMA_SEP +
                    "CONSTRAINT PK_TAGS_RECORDS" +
                    " PRIMARY KEY (" + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + COMMA_SEP +
                    AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + ")" +
            " )";

    /**
     * AUTOINCREMENT keeps the ids of deleted tags from being handed out again.
     */
    private static final String SQL_CREATE_TAG_TABLE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + AudioRecordDBModel.AudioRecordTag.TABLE_NAME + " (" +
                    AudioRecordDBModel.AudioRecordTag._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR + TEXT_TYPE + COMMA_SEP +
                    AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + AudioRecordDBModel.AudioRecordTags.TABLE_NAME + ";" +
            "DROP TABLE IF EXISTS " + AudioRecordDBModel.AudioRecordTag.TABLE_NAME;

    /**
     * Adds one record-to-tag link. A pair already stored breaks the primary key;
     * SQLiteDatabase.insert then logs the error and returns -1, which is ignored here, so
     * attaching twice leaves a single row.
     */
    public static void attachTagTo(Context context, String name,int tagId){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME, name);
        value.put(AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID, tagId);
        database.insert(
                AudioRecordDBModel.AudioRecordTags.TABLE_NAME,
                null,
                value
        );
    }

    public static void detachTagTo(Context context, String name,int tagId){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        // The name is compared exactly, so % and _ in it match only themselves.
        String selection = AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + " = ?" +
                " AND " + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID  + " = ?";
        String[] selectionArgs = {name, String.valueOf(tagId)};
        database.delete(
                AudioRecordDBModel.AudioRecordTags.TABLE_NAME,
                selection,
                selectionArgs
        );
    }

    /**
     * Removes every link for the record name, whatever the tag; a name with no links deletes
     * nothing.
     */
    public static void detachTagsTo(Context context, String name){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        String selection = AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + " = ?";
        String[] selectionArgs = {name};
        database.delete(
                AudioRecordDBModel.AudioRecordTags.TABLE_NAME,
                selection,
                selectionArgs
        );
    }

    /**
     * Joins links with tags on the tag id, so each row carries the link columns plus the tag's id,
     * name and color; links whose tag row is gone drop out of the result.
     */
    public static Cursor getTagsForRecord(Context context, String name){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();

        String[] selectionArgs = {name};
        String sqlStatement = "SELECT * " +
                "FROM " + AudioRecordDBModel.AudioRecordTags.TABLE_NAME +" rt, "+ AudioRecordDBModel.AudioRecordTag.TABLE_NAME +" t " +
                "WHERE rt." + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + "=" + "t." + AudioRecordDBModel.AudioRecordTag._ID +
                      " AND " + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + "=?;";

        // The name is bound as the only ? argument, so it is never spliced into the SQL text.
        return database.rawQuery(sqlStatement, selectionArgs);
    }

    /**
     * Moves every link of oldName to newName in one UPDATE; the tag rows themselves are left as
     * they are.
     */
    public static void renameAttachedTagsRecord(Context context, String oldName, String newName){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();
        ContentValues value = new ContentValues();
        value.put(AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME, newName);
        database.update(
                AudioRecordDBModel.AudioRecordTags.TABLE_NAME,
                value,
                AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + "=?",
                new String[]{oldName}
        );
    }


    //Tags related
    public static long insertTag(Context context, String tag, int color){
        // Returns the new tag's row id, or -1 when SQLiteDatabase.insert fails.
        SQLiteDatabase database = getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME, tag);
        // Keeps only the low 24 bits of the ARGB int, so alpha is dropped: opaque red 0xFFFF0000
        // is stored as #FF0000.
        values.put(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR,String.format("#%06X", 0xFFFFFF & color));
        return database.insert(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                null,
                values
        );
    }

    public static void deleteTag(Context context, int tagId){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        // The id text holds only digits and perhaps a leading minus, so LIKE has no wildcard to
        // expand and matches just this id.
        String selection = AudioRecordDBModel.AudioRecordTag._ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(tagId)};
        database.delete(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                selection,
                selectionArgs
        );
    }

    /**
     * tagsId must hold at least one id: with an empty array, reading tagsId[-1] throws
     * ArrayIndexOutOfBoundsException. The ids are ints, so they go straight into the SQL text with
     * no bound arguments.
     */
    public static void deleteTags(Context context, int[] tagsId){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        String selection;
        String rawArgs = "(";
        // Writes every id but the last with a trailing separator, then the last one closes the
        // list: {3, 7, 9} gives (3, 7, 9).
        for(int i=0; i < tagsId.length - 1; i++){
            rawArgs += tagsId[i] + ", ";
        }
        rawArgs += tagsId[tagsId.length - 1] + ")";
        selection = AudioRecordDBModel.AudioRecordTag._ID + " in " + rawArgs;

        database.delete(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                selection,
                null
        );
    }
    public static void editTag(Context context, int tagId, String tag, int color){
        SQLiteDatabase database = getInstance(context).getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME, tag);
        // Uses the same #RRGGBB format as insertTag, so alpha is dropped here too.
        value.put(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR, String.format("#%06X", 0xFFFFFF & color));
        // The int id is joined straight into the WHERE clause; an id with no row updates nothing.
        database.update(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                value,
                AudioRecordDBModel.AudioRecordTag._ID + "=" + tagId,
                null
        );
    }



    /**
     * Returns id, name and color of every tag, in no set order because orderBy is null.
     */
    public static Cursor getTags(Context context){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();

        String orderBy = null;
        String[] projection = {AudioRecordDBModel.AudioRecordTag._ID, AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME, AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR};
        String selection = null;
        String[] selectionArgs = null;
        return database.query(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                orderBy
        );
    }

    /**
     * _ID is the primary key, so the cursor has one row, or none for an unknown id.
     */
    public static Cursor getTag(Context context, long id){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();

        String[] projection = {AudioRecordDBModel.AudioRecordTag._ID, AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME, AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR};
        String selection = AudioRecordDBModel.AudioRecordTag._ID + " = ?";
        String[] selectionArgs = {"" + id};

        return database.query(
                AudioRecordDBModel.AudioRecordTag.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
    }

    /**
     * Lists the record names linked to the tag; as in deleteTag, the numeric LIKE argument matches
     * only this id.
     */
    public static Cursor getRecordsByTag(Context context, long tagId){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();

        String[] projection = { AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME };
        String selection = AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + " LIKE ?";
        String[] selectionArgs = {"" + tagId};

        return database.query(
                AudioRecordDBModel.AudioRecordTags.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
    }

    /**
     * Returns one joined row for each tag attached to at least one of the given records, plus a
     * count column giving how many of those records carry it, ordered by tag id.
     */
    public static Cursor getTagsForRecords(Context context, ArrayList<AudioRegistration> records){
        SQLiteDatabase database = getInstance(context).getReadableDatabase();

        String sqlSelect =
                "SELECT *, COUNT(*) as count" +
                " FROM " + AudioRecordDBModel.AudioRecordTags.TABLE_NAME + " rt, " + AudioRecordDBModel.AudioRecordTag.TABLE_NAME + " t" +
                " WHERE rt." + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + "=" + "t." + AudioRecordDBModel.AudioRecordTag._ID +
                " AND (";

        // Sized to the record count, which gives one argument for each placeholder added below.
        String[] selectionArgs = new String[records.size()];
        int argsCounter = 0;
        for(AudioRegistration record : records){
            // Each record name adds one "=? OR " term, and selectionArgs is filled in the same
            // order as these placeholders.
            sqlSelect += AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_RECORD_NAME + "=? OR ";
            selectionArgs[argsCounter++] = record.getName();
        }
        // The trailing 0 closes the chain of ORs: two records give (name=? OR name=? OR 0), and an
        // empty list gives (0), which matches no rows.
        sqlSelect = sqlSelect + "0) GROUP BY " + AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + " ORDER BY " +
                AudioRecordDBModel.AudioRecordTags.COLUMN_NAME_TAG_ID + ";";

        // Logs the built SQL at debug level.
        Log.d("Asd",sqlSelect);
        return database.rawQuery(sqlSelect, selectionArgs);
    }
}
