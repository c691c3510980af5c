/*
 * Stand-in for the colour picker library com.fourmob.colorpicker, which no registry here serves: a
 * table of round colour swatches, the selected one ringed, each reporting its colour when tapped.
 */
package com.fourmob.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerPalette extends TableLayout {

    private static final int SWATCH_DP = 40;
    private static final int MARGIN_DP = 4;
    private static final int RING_DP = 4;

    private int columns;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the first argument and makes every swatch a fixed 40 dp. In the library,
     * that argument chooses between large and small swatches.
     */
    public void init(int rows, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;
        this.listener = listener;
    }

    public void drawPalette(int[] colors, int selectedColor) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(SWATCH_DP * density), margin = Math.round(MARGIN_DP * density);
        TableRow row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            final int color = colors[i];
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            if (color == selectedColor)
                circle.setStroke(Math.round(RING_DP * density), Color.BLACK);
            View swatch = new View(getContext());
            swatch.setBackground(circle);
            swatch.setSelected(color == selectedColor);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onColorSelected(color);
                }
            });
            TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
    }
}
