package com.zalverel.audiorecorder.model;

import android.database.Cursor;
import android.graphics.Color;

import java.io.Serializable;

/**
 * One tag read from a cursor row; two tags are the same tag when their ids match.
 */
public class RecordTag implements Serializable {
    private final int id;
    private final String name;
    private final int color;

    /**
     * The colour column holds "#RRGGBB" or a colour name such as "white".
     */
    public RecordTag(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTag._ID));
        name = cursor.getString(cursor.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_NAME));
        color = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow(AudioRecordDBModel.AudioRecordTag.COLUMN_NAME_TAG_COLOR)));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordTag && ((RecordTag) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
