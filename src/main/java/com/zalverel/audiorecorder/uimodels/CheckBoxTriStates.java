/*
 * Shows a three-state check box by swapping between a CheckBox and a separate indeterminate image,
 * both inflated from one layout, with one of the two visible at a time. The state field records
 * whether the widget is indeterminate. Only setChecked leaves that state, and only
 * setIndeterminate returns to it.
 */
package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalverel.audiorecorder.R;

public class CheckBoxTriStates extends FrameLayout {

    private static final int CHECKED = 1;
    private static final int UNCHECKED = 0;
    private static final int INDETERMINATE = -1;
    private CheckBox checkBox;
    private ImageView indeterminateView;
    private int state;

    public CheckBoxTriStates(Context context) {
        super(context);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout is inflated with a null root and added by hand, so this frame wraps the layout's
     * root view. Every constructor runs this, so a new widget starts indeterminate.
     */
    private void init (){
        View v = inflate(getContext(), R.layout.checkbox_tri_state, null);
        this.addView(v);
        checkBox = v.findViewById(R.id.checkbox);
        indeterminateView = v.findViewById(R.id.half_checked);
        this.state = INDETERMINATE;
        checkBox.setVisibility(View.GONE);
        indeterminateView.setVisibility(View.VISIBLE);
    }

    /**
     * Unchecks the hidden CheckBox so that isChecked reports false after this call. Calling it
     * when already indeterminate changes nothing.
     */
    public void setIndeterminate(){
        if(state != INDETERMINATE) {
            state = INDETERMINATE;
            indeterminateView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
    }

    public boolean isIndeterminate(){
        return state == INDETERMINATE;
    }

    /**
     * The first call after the indeterminate state swaps which view is visible. Later calls only
     * pass the value on to the CheckBox.
     */
    public void setChecked(boolean value){
        if(state == INDETERMINATE){
            state = value ? CHECKED : UNCHECKED;
            checkBox.setVisibility(VISIBLE);
            indeterminateView.setVisibility(GONE);
        }
        checkBox.setChecked(value);
    }

    /**
     * Reads the CheckBox itself rather than the state field.
     */
    public boolean isChecked (){
        return checkBox.isChecked();
    }
}
