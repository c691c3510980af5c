/*
 * Registers the two notification channels used for recording and playback, on Android 8.0 (API 26)
 * and later, and exposes their IDs as constants; a notification names one of these IDs to be
 * placed in that channel.
 */
package com.zalverel.audiorecorder.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zalverel.audiorecorder.R;

public class NotificationChannelsUtils {

    /**
     * The channel ID strings are passed to the NotificationChannel constructors below, so changing
     * one creates a new channel instead of renaming the existing one.
     */
    public final static String RECORD_NOTIFICATION = "record";
    public final static String PLAY_NOTIFICATION = "play";

    public static void createChannels(Context context)
    {
        // Notification channels exist only from API 26 on, so on older versions the method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // create android channel
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the NotificationChannel
            NotificationChannel notificationChannelRecord = new NotificationChannel(RECORD_NOTIFICATION, context.getString(R.string.notification_channels_record_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannelRecord.setDescription(context.getString(R.string.notification_channels_record_description));

            notificationChannelRecord.enableLights(true);
            notificationChannelRecord.setLightColor(Color.RED);

            // Passing null clears the channel's sound, so both channels stay silent while still
            // using default importance.
            notificationChannelRecord.setSound(null, null);

            NotificationChannel notificationChannelPlay = new NotificationChannel(PLAY_NOTIFICATION, context.getString(R.string.notification_channels_play_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannelPlay.setDescription(context.getString(R.string.notification_channels_play_description));

            notificationChannelPlay.enableLights(false);
            notificationChannelPlay.setSound(null, null);

            // The system keeps channels by ID, so calling this again with the same IDs does not
            // add duplicates.
            notificationManager.createNotificationChannel(notificationChannelRecord);
            notificationManager.createNotificationChannel(notificationChannelPlay);
        }
    }
}
