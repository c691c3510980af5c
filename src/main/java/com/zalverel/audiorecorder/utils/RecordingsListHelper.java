/*
 * Holds one process-wide list of recordings and a selected tag ID in static fields, so every
 * screen reading them shares the same state.
 */
package com.zalverel.audiorecorder.utils;

import com.zalverel.audiorecorder.model.AudioRegistration;

import java.util.ArrayList;

public class RecordingsListHelper {
    /**
     * This is null before the first setRecords call and after reset, which callers can use to tell
     * an unloaded list from an empty one.
     */
    private static ArrayList<AudioRegistration> mRecords;
    /**
     * Holds -1 until setTagID is called.
     */
    private static long tagID = -1;

    public static ArrayList<AudioRegistration> getRecords() {
        return mRecords;
    }

    public static void setRecords(ArrayList<AudioRegistration> records) {
        if (records == null){
            // A null argument still leaves a loaded, empty list, unlike reset.
            mRecords = new ArrayList<>();
        } else {
            mRecords = records;
        }
    }

    public static ArrayList<AudioRegistration> getFavRecords() {
        // Null is passed through so the unloaded state stays distinguishable from an empty
        // favourites list.
        if (mRecords == null)
            return null;
        ArrayList<AudioRegistration> favouriteRecords = new ArrayList<>();
        for (AudioRegistration audioRegistration : mRecords){
            if (audioRegistration.isFavourite())
                favouriteRecords.add(audioRegistration);
        }
        return favouriteRecords;
    }

    public static void reset(){
        mRecords = null;
    }

    public static void setTagID(long id){
        tagID = id;
    }

    public static long getTagID(){
        return tagID;
    }
}
