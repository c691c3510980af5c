/*
 * Stand-in for the colour picker library com.fourmob.colorpicker, which no registry here serves:
 * only the listener that ColorPickerPalette reports a tapped colour through.
 */
package com.fourmob.colorpicker;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
