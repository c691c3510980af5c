/*
 * Watches the recordings directory for files being created or deleted and forwards each event's
 * path to one registered callback. The directory is fixed when the observer is constructed; the
 * callback may be set at any time and events arriving without one are dropped.
 */
package com.zalverel.audiorecorder.utils;

import android.os.FileObserver;

import com.zalverel.audiorecorder.model.AudioRegistration;

public class RecordingsDirectoryObserver extends FileObserver {

    public interface OnDirectoryChangeEvent{
        void create(String path);
        void delete(String path);
    }

    private OnDirectoryChangeEvent onDirectoryChangeEvent;

    public RecordingsDirectoryObserver() {
        super(AudioRegistration.getAudioRegistrationDirectory().getPath(),
                FileObserver.CREATE | FileObserver.DELETE);
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS removes flag bits that the system may add to the event code, so
        // the switch matches the bare event.
        switch (event & FileObserver.ALL_EVENTS){
            case FileObserver.CREATE:
                // The path passed on is the one FileObserver reports, which is relative to the
                // watched directory.
                if (onDirectoryChangeEvent != null)
                    onDirectoryChangeEvent.create(path);
                break;
            case FileObserver.DELETE:
                if (onDirectoryChangeEvent != null)
                    onDirectoryChangeEvent.delete(path);
                break;
        }
    }

    public void setOnDirectoryChangeEvent(OnDirectoryChangeEvent onDirectoryChangeEvent){
        this.onDirectoryChangeEvent = onDirectoryChangeEvent;
    }
}
