/*
 * Plays one recording at a time from a started Android service, keeping a single MediaPlayer and
 * the current recording in static fields so activities can query and control playback through
 * static methods. Intents to onStartCommand drive it: PLAY with an "ar" recording resets the
 * player and prepares it asynchronously, and onPrepared applies any pending seek, starts playback,
 * informs the callback and posts the notification. showNotification mirrors the play or pause
 * state, keeping the service in the foreground only while audio plays. The player exists between
 * onCreate and onDestroy, and most static accessors use it without a null check.
 */
package com.zalverel.audiorecorder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.utils.NotificationChannelsUtils;

import java.io.IOException;

public class PlayService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String ACTION_CLOSE_DISMISSED = "CLOSE_DISMISSED";

	public static final String ACTION_PREVIOUS = "PREVIOUS";
	public static final String ACTION_NEXT = "NEXT";
	public static final String ACTION_CLOSE = "CLOSE";
	public static final String ACTION_PLAY = "PLAY";
	public static final String ACTION_PAUSE = "PAUSE";
	public static final String ACTION_PAUSE_PLAY = "PLAYPAUSE";
	public static final String ACTION_RESET = "RESET";
	
	private static final int NOTIFICATION_ID = 1023;
	
	/**
	 * Static so the static accessors and the running service instance share one player, recording
	 * and callback.
	 */
	private static MediaPlayer mMediaPlayer;
	private static OnMediaPlayerOperations mCallbackPlayer;
	private static AudioRegistration audioRecording;
	
	public static boolean repeating;
	/**
	 * Absolute start position in milliseconds for the next prepare; 0 means none was given.
	 */
	private static int seekToValue;
	/**
	 * Fraction of the duration to seek to after the next prepare; -1 means no fractional seek is
	 * pending.
	 */
	private static double seekToPercentage = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		Log.d("serviceStuff", "onCreate");
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			// A playing player is paused before release, so playback stops when the service goes
			// away; an idle or preparing one cannot be paused.
			if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		// The recording goes with its player, so a later service does not play an unloaded one.
		audioRecording = null;
	}

	private void showNotification() {

		// With no recording there is nothing to show, so the service leaves the foreground, keeps
		// any posted notification, and stops.
		if (audioRecording == null) {
			stopForeground(false);
			stopSelf();
			return;
		}

		// Using RemoteViews to bind custom layouts into Notification

		Intent notificationIntent = new Intent(getApplicationContext(), RecordingsActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent pausePlayIntent = new Intent(getApplicationContext(), PlayService.class);
		pausePlayIntent.setAction(ACTION_PAUSE_PLAY);
		// Both service PendingIntents use request code 0, but their actions differ, so the system
		// keeps them as separate intents.
		PendingIntent pendingPausePlayIntent = PendingIntent.getService(this, 0, pausePlayIntent, 0);

		Intent deleteIntent = new Intent(getApplicationContext(), PlayService.class);
		deleteIntent.setAction(ACTION_CLOSE_DISMISSED);
		PendingIntent deletePendingIntent = PendingIntent.getService(this, 0, deleteIntent, 0);

		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_layout);

		rv.setImageViewResource(R.id.image, R.drawable.ic_notification_app_big);
		rv.setTextViewText(R.id.title, audioRecording.getName());
		rv.setTextViewText(R.id.text, audioRecording.getDateString());

		if (isPlaying()) rv.setImageViewResource(R.id.pause_play_btn, R.drawable.pause_btn);
		else rv.setImageViewResource(R.id.pause_play_btn, R.drawable.play_btn);

		rv.setOnClickPendingIntent(R.id.pause_play_btn, pendingPausePlayIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), NotificationChannelsUtils.PLAY_NOTIFICATION).setContent(rv)
				.setContentTitle(audioRecording.getName()).setContentText(audioRecording.getDateString()).setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(pendingContentIntent).setDeleteIntent(deletePendingIntent).setAutoCancel(true).setOnlyAlertOnce(true);

		Notification notification = builder.build();

		notification.contentView = rv;

		// While playing, startForeground keeps the service alive; once paused it drops foreground
		// status but reposts under the same ID, replacing the old notification instead of adding
		// one.
		if (isPlaying()) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}

		Log.d("PlayServiceStart", "isPlaying: " + isPlaying());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && intent.getAction() != null) {
			Log.d("serviceStuff", "command: " + intent.getAction());
			switch (intent.getAction()) {
				case ACTION_PLAY:
					if (intent.getParcelableExtra("ar") != null) {
						// The "seek" extra is either an absolute position (int) or a fraction of the duration (double)
						seekToValue = intent.getIntExtra("seek", 0);
						setAudio(intent.getParcelableExtra("ar"));
						// If "seek" was put as a double such as 0.5, getIntExtra finds no int and
						// returns 0, so the double is read instead. Setting it after setAudio is
						// fine because prepareAsync reports back in onPrepared only later.
						if (seekToValue == 0) seekToPercentage = intent.getDoubleExtra("seek", -1);
						else seekToPercentage = -1;
					} else {
						// PLAY without a recording resumes whatever the player already holds.
						play();
						showNotification();
					}
					break;
				case ACTION_PAUSE:
					// PAUSE PLAYER
					if (audioRecording != null) {
						pause();
						showNotification();
					}
					break;
				case ACTION_CLOSE:
					// STOP SERVICE
					stopSelf();
					break;
				case ACTION_PAUSE_PLAY:
					if (audioRecording != null) {
						if (isPlaying()) pause();
						else play();
						showNotification();
					}
					break;
				case ACTION_CLOSE_DISMISSED:
					stopSelf();
					break;
				case ACTION_RESET:
					stopSelf();
					break;
			}
		}

		// After the system kills and restarts a sticky service, the intent may be null, which the
		// check at the top skips.
		return START_STICKY;
	}

	public void setAudio(AudioRegistration recording) {
		audioRecording = recording;
		// reset returns the player to the idle state so setDataSource is accepted whatever state
		// the previous recording left it in.
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(recording.getPath());
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be read leaves no recording to play or pause.
			audioRecording = null;
		}
	}

	public void play() {
		mMediaPlayer.start();
		// false tells the callback that playback is not paused.
		if (mCallbackPlayer != null) mCallbackPlayer.stateChanged(false);
	}

	public void pause() {
		mMediaPlayer.pause();
		if (mCallbackPlayer != null) mCallbackPlayer.stateChanged(true);
	}

	public static boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * Returns 0 when no service has created a player.
	 */
	public static int getDuration() {
		if (mMediaPlayer == null) return 0;
		return mMediaPlayer.getDuration();
	}

	public static void seekTo(int time) {
		mMediaPlayer.seekTo(time);
	}

	/**
	 * The player holds a single completion listener, so setting one here replaces the service's
	 * own onCompletion handling.
	 */
	public static void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mMediaPlayer.setOnCompletionListener(listener);
	}

	/**
	 * Only one callback is held; each call replaces the previous one, and null stops callbacks.
	 */
	public static void setOnFirstRecordingLoaded(OnMediaPlayerOperations callback) {
		mCallbackPlayer = callback;
	}

	public static AudioRegistration getAudioRecording() {
		return audioRecording;
	}

	public static MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public static void setRepeating(boolean repeat) {
		repeating = repeat;
	}

	public static boolean isRepeating() {
		return repeating;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("uff", "onPrepared");
		if (seekToValue != 0) mp.seekTo(seekToValue);
		else if (seekToPercentage != -1) mp.seekTo((int) (seekToPercentage * mp.getDuration()));
		seekToPercentage = -1;
		mp.start();
		if (mCallbackPlayer != null) {
			mCallbackPlayer.recordingLoaded();
			mCallbackPlayer.stateChanged(false);
		}
		showNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When repeating, start replays from the beginning and the notification stays as it is;
		// otherwise the notification is refreshed to show the play button and leave the
		// foreground.
		if (repeating) {
			mp.start();
		} else {
			showNotification();
		}
		if (mCallbackPlayer != null) {
			mCallbackPlayer.recordingCompleted(repeating);
		}
	}

	/**
	 * Receives load, completion and play or pause changes; stateChanged gets true when paused, and
	 * recordingCompleted gets the repeat flag in force when playback ended.
	 */
	public interface OnMediaPlayerOperations {
		void recordingLoaded();

		void recordingCompleted(boolean repeating);

		void stateChanged(boolean paused);
	}
}
