/*
 * Holds the SQLite table and column names for tags: "tag" holds each tag's name and colour plus
 * the BaseColumns ID, and "record_tag" links a tag ID to a recording's file name.
 */
package com.zalverel.audiorecorder.model;

import android.provider.BaseColumns;

public final class AudioRecordDBModel {

    /* Inner class that defines the table contents */
    public static abstract class AudioRecordTag implements BaseColumns {
        public static final String TABLE_NAME                   = "tag";
        public static final String COLUMN_NAME_TAG_NAME         = "name";
        public static final String COLUMN_NAME_TAG_COLOR        = "color";
    }

    /**
     * Unlike the tag table, this class does not implement BaseColumns; record_name holds a bare
     * file name, which AudioRegistration joins with the recordings directory.
     */
    public static abstract class AudioRecordTags {
        public static final String TABLE_NAME                   = "record_tag";
        public static final String COLUMN_NAME_TAG_ID           = "tag_id";
        public static final String COLUMN_NAME_RECORD_NAME      = "record_name";
    }
}
