package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a scrolling bar per amplitude, oldest at the left, each bar centred vertically on the
 * View.
 */
public class VisualizerView extends View {

    private static final int LINE_WIDTH = 10; // width of visualizer lines
    private static final int LINE_SCALE = 3; // scales visualizer lines
    private static final int SPACE = 5; // space between visualizer lines
    private List<Float> amplitudes = null;
    private int width; // width of this View
    private int height; // height of this View
    private Paint linePaint;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint(); // create Paint for lines
        linePaint.setColor(Color.RED); // set color to red
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    // called when the dimensions of the View change
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.width = width; // new width of this View
        this.height = height; // new height of this View
        // Capacity is a hint for how many bars fit, e.g. width 480 / (10 + 5) = 32; the list is
        // null until the first layout, so clear and addAmplitude must not run before it.
        amplitudes = new ArrayList<>(this.width / (LINE_WIDTH + SPACE));
    }

    // clear all stored amplitudes
    public void clear() {

        amplitudes.clear();
    }

    public void addAmplitude(float amplitude) // add amplitude magnitude to amplitudes
    {
        amplitudes.add(amplitude); // add newest to the amplitudes ArrayList

        // if the power lines completely fill the VisualizerView
        if (amplitudes.size() * (LINE_WIDTH + SPACE) >= width) {
            amplitudes.remove(0); // remove oldest power value
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        int middle = height / 2; // get the middle of the View
        float curX = 0; // start curX at zero

        for (Float amplitude : amplitudes) {

            // Advancing before drawing leaves a 15 px gap at the left edge; the first bar sits at
            // x = 15.
            curX += LINE_WIDTH + SPACE;

            // An amplitude of 300 gives a 100 px bar, 50 px above and 50 px below the middle.
            float lineLength = amplitude / LINE_SCALE;

            canvas.drawLine(curX, middle + lineLength / 2 , curX, middle - lineLength / 2, linePaint);
        }
    }

}
