/*
 * Callbacks that report changes to one recording, each passing the recording affected.
 */
package com.zalverel.audiorecorder.utils;

import com.zalverel.audiorecorder.model.AudioRegistration;

public interface OnRecordingEditedListener {
    void onRecordingAdded(AudioRegistration audioRegistration);
    void onRecordingDeleted(AudioRegistration audioRegistration);
    void onRecordingRenamed(AudioRegistration audioRegistration);
    void onRecordingFavourite(AudioRegistration audioRegistration);
    /**
     * The two tag callbacks carry a name suffix suggesting they apply when the tag matches the
     * list being shown; the code here defines only the calls.
     */
    void onTagAttachedSameAsList(AudioRegistration audioRegistration);
    void onTagDetachedSameAsList(AudioRegistration audioRegistration);
}
