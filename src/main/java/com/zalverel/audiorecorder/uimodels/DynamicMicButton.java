/*
 * Draws a pulsing microphone button: a fixed inner circle, with a larger circle behind it whose
 * radius follows the recorder's peak amplitude. Once a recorder is set, each onDraw schedules the
 * next redraw, so the animation keeps itself running after animateMic or any invalidate starts it.
 * With no recorder, a draw only steps the outer circle down once and schedules nothing.
 */
package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalverel.audiorecorder.utils.ExtAudioRecorder;
import com.zalverel.audiorecorder.utils.Tools;

public class DynamicMicButton extends View {
    private int internalColor;
    private int externalColor;
    /**
     * Radii are in dp and are converted to pixels only when drawing.
     */
    private int maxRadius = 150;
    private int minRadius = 50;
    private int currentRadius;
    private Paint externalPaint;
    private Paint internalPaint;
    private static final int RADIUS_DECREMENT = 10;
    private static final long ANIMATION_INTERVAL = 70;
    private ExtAudioRecorder recorder;

    public void setExtAudioRecorder(ExtAudioRecorder recorder) {
        this.recorder = recorder;
    }

    public DynamicMicButton(Context context) {
        super(context);
        init(context, null);
    }

    public DynamicMicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DynamicMicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setClickable(true);
        internalColor = Color.BLUE;
        externalColor = Color.YELLOW;
        internalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        internalPaint.setStyle(Paint.Style.FILL);
        internalPaint.setColor(internalColor);
        externalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        externalPaint.setStyle(Paint.Style.FILL);
        externalPaint.setColor(externalColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps the peak amplitude onto 0..maxRadius relative to Short.MAX_VALUE. For example, an
        // amplitude of 16383 gives 16383/32767*150 ≈ 74.99, truncated to 74.
        int maxAmpVolumePercent = recorder != null ? (int) ((recorder.getMaxAmplitude()/(double) Short.MAX_VALUE)*maxRadius) : 0;
        // A louder peak raises the radius at once, while quieter frames shrink it by
        // RADIUS_DECREMENT down to minRadius. From 120 the frames give 110, 100, … 50 and then
        // stay at 50; the first frame goes from 0 straight to 50.
        if(maxAmpVolumePercent > currentRadius) {
            currentRadius = maxAmpVolumePercent;
        }
        else {
            currentRadius = currentRadius - RADIUS_DECREMENT > minRadius ? currentRadius - RADIUS_DECREMENT : minRadius;
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Tools.convertDip2Pixels(getContext(),currentRadius), externalPaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Tools.convertDip2Pixels(getContext(), minRadius), internalPaint);
        // Rescheduling every ANIMATION_INTERVAL ms only while a recorder is set keeps the loop
        // alive; clearing the recorder ends it after the current frame.
        if(recorder != null) {
            postInvalidateDelayed(ANIMATION_INTERVAL);
        }
    }

    public void animateMic (){
        invalidate();
    }
}
