package com.zalverel.audiorecorder.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Small helpers shared by the screens: view animations, tag colours, durations and file names.
 */
public class Tools {

    private static final int ANIMATION_DURATION = 200; //ms
    private static final String NO_MEDIA = ".nomedia";

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Shows the view, fading it in; a collapse still running is cancelled so it does not hide it.
     */
    public static void expand(View v) {
        v.animate().cancel();
        if (v.getVisibility() != View.VISIBLE) {
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
        }
        v.animate().alpha(1f).setDuration(ANIMATION_DURATION);
    }

    /**
     * Fades the view out and then removes it from the layout.
     */
    public static void collapse(final View v) {
        v.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Tints a shape or gradient background; any other background is left as is. The drawable is
     * mutated first, so views sharing the same resource keep their own colours.
     */
    public static void changeColor(ImageView v, int color) {
        Drawable bg = v.getBackground();
        if (bg instanceof ShapeDrawable) {
            ((ShapeDrawable) bg.mutate()).getPaint().setColor(color);
        } else if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg.mutate()).setColor(color);
        }
    }

    /**
     * "mm:ss"; 125 seconds gives "02:05".
     */
    public static String getDurationString(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The file's name without its extension.
     */
    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static int convertDip2Pixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * True when the folder holds a .nomedia file afterwards.
     */
    public static boolean createNoMediaFile(File dir) throws IOException {
        File noMedia = new File(dir, NO_MEDIA);
        return noMedia.exists() || (dir.exists() || dir.mkdirs()) && noMedia.createNewFile();
    }

    /**
     * True when the folder holds no .nomedia file afterwards.
     */
    public static boolean removeNoMediaFile(File dir) throws IOException {
        File noMedia = new File(dir, NO_MEDIA);
        return !noMedia.exists() || noMedia.delete();
    }
}
