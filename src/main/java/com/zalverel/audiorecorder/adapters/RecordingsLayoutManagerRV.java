/*
 * Grid layout manager that reports support for predictive item animations, so RecyclerView can
 * animate items moving in from off screen.
 */
package com.zalverel.audiorecorder.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class RecordingsLayoutManagerRV extends GridLayoutManager {

    public RecordingsLayoutManagerRV(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }
}
