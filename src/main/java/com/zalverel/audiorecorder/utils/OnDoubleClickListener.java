/*
 * Splits plain clicks on a view into single and double clicks by comparing each click's time with
 * the previous one.
 */
package com.zalverel.audiorecorder.utils;

import android.view.View;

public abstract class OnDoubleClickListener implements View.OnClickListener{

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // The first click of a pair always reports a single click first. For example, clicks at
        // 1000 and 1200 ms are 200 ms apart, under 300, so the second reports a double.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
