/*
 * Draws a scrolling line graph of audio levels. start launches a worker thread that requests one
 * level per pass and posts it to the UI thread, where it is pushed onto a fixed-size deque and the
 * view is redrawn. The deque holds SAMPLES values, newest first, and onDraw places the newest at
 * the right edge with older values stepping leftward. stop ends the loop once the worker next
 * checks its flag.
 */
package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Iterator;

public class RecordSpectrumVisualizer extends View {
    private static final int SAMPLES = 30;
    /**
     * volatile so the worker thread sees the write made by stop.
     */
    private volatile boolean listen;
    private Paint mPaint;
    private OnAudioSampleRequest onAudioSampleRequest;
    Thread thread;

    public RecordSpectrumVisualizer(Context context) {
        super(context);
        init();
    }

    public RecordSpectrumVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordSpectrumVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Path path = new Path();
    /**
     * Field initializers run before the constructor bodies despite their position in the file, so
     * init can fill this deque.
     */
    private ArrayDeque <Integer> levels = new ArrayDeque<>(SAMPLES);
    private int sampleRate = 1000;

    private void init (){
        for(int i = 0; i < SAMPLES; i++){
            addAudioLevel(0, false);
        }
    }

    private void addAudioLevel (int level, boolean redraw){
        // Dropping the oldest value before adding keeps the deque at SAMPLES entries once init has
        // filled it with zeros.
        if(levels.size() >= SAMPLES){
            levels.removeLast();
        }
        levels.addFirst(level);
        if(redraw)
            invalidate();
    }

    /**
     * Reached from the worker's post, so every new sample redraws the view.
     */
    public void addAudioLevel(int level) {
       addAudioLevel(level, true);
        Log.d("Received", "asd: "+level);
    }

    @Override
    public void onDraw(Canvas canvas) {


        // The Paint is created on the first draw and reused after that.
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(1f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
        }

        path.reset();

        // x is (SAMPLES - i) * width / SAMPLES; at width 300 the newest point sits at 300, the
        // next at 290, and the oldest at 10. y is the raw level in pixels from the top, unscaled,
        // so a level of 0 lies on the top edge.
        int i = 0;
        Iterator<Integer> iterator = levels.iterator();
        while (iterator.hasNext()) {
            Integer level = iterator.next();
            if(i == 0) {
                path.moveTo((SAMPLES - i) * getMeasuredWidth() / SAMPLES, level);
            }
            else {
                path.lineTo((SAMPLES - i) * getMeasuredWidth() / SAMPLES, level);
            }
            i++;
        }

        canvas.drawPath(path, mPaint);
    }

    public void setAudioLevelSetter(OnAudioSampleRequest getAudioLevelListener) {
        this.onAudioSampleRequest = getAudioLevelListener;
    }

    /**
     * Throws unless a sampler has been set; each call starts a new thread.
     */
    public void start (){
        if(onAudioSampleRequest == null)
            throw new RuntimeException("Call setAudioLevelSetter(OnAudioSampleRequest)");
        // The worker thread samples once per sampleRate ms, which is 1 s, and hands each level to
        // the UI thread, which alone changes the levels and redraws.
        listen = true;
        thread = new Thread() {
            @Override
            public void run() {
                // The loop runs while listen is true; stop clears it.
                while (listen) {
                    // The sampler callback runs on this worker thread, not on the UI thread.
                    final int level = onAudioSampleRequest.sampleLevelRequest();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            addAudioLevel(level);
                        }
                    });
                    // An interrupt is only printed, and the loop carries on while listen is true.
                    try {
                        Thread.sleep(sampleRate);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        this.thread.start();
    }

    /**
     * Only clears the flag. The thread exits at its next check, so at most one more level may
     * still be posted.
     */
    public void stop (){
        listen = false;
    }


    public interface OnAudioSampleRequest {
        int sampleLevelRequest ();
    }

}
