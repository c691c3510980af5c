/*
 * Slides a LinearLayout open and shut by animating its layout height, and records whether it is
 * open in the expanded flag. expand measures the unconstrained natural height and animates from 0
 * up to it. collapse animates from the current height down to 0 and then hides the view. Both set
 * the flag only when their animation ends, so a toggle during an animation sees the old value.
 * updateHeightInAdvance and updateHeightWithAnimation re-animate a visible layout to a newly
 * measured height.
 */
package com.zalverel.audiorecorder.uimodels;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalverel.audiorecorder.R;

public class ExpandableLinearLayout extends LinearLayout {

    /**
     * Stays false for the one- and three-argument constructors, which do not read
     * initiallyExpanded.
     */
    private boolean expanded = false;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the initiallyExpanded attribute the layout starts collapsed and hidden.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandableLinearLayout,0,0);
        expanded = a.getBoolean(R.styleable.ExpandableLinearLayout_initiallyExpanded, false);
        a.recycle();
        if(!expanded)
            setVisibility(View.GONE);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int expand() {
        this.setVisibility(View.VISIBLE);
        // Both specs are UNSPECIFIED, so the measured height is what the children want with no
        // parent limit; that height becomes the animation's target.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.measure(widthSpec, heightSpec);
        Log.d("Ciao mondo", "Here!" + getMeasuredHeight());
        // Starting from 0 means the now-visible view shows nothing until the first update sets a
        // height.
        ValueAnimator mAnimator = slideAnimator(0, this.getMeasuredHeight());
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            expanded = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mAnimator.start();
        // Returns the target height immediately, before the animation has run.
        return getMeasuredHeight();
    }

    public int collapse() {
        // The current laid-out height is the starting point, and it is returned so callers know
        // how far the view will shrink.
        int finalHeight = getHeight();
        ValueAnimator mAnimator = slideAnimator(finalHeight, 0);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The view is hidden only after reaching height 0, so it stays visible during the
                // slide.
                setVisibility(View.GONE);
                expanded = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        mAnimator.start();
        return finalHeight;
    }

    /**
     * Each frame writes the animated int into layoutParams.height and reassigns the params to
     * trigger a new layout pass. This needs getLayoutParams to be non-null, which holds once the
     * view has a parent.
     */
    private ValueAnimator slideAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = value;
                setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    public boolean isExpanded (){
        return expanded;
    }

    public void toggle(){
        if(isExpanded())
            collapse();
        else
            expand();
    }

    public void updateHeightInAdvance(int heightSpec){
            // Starts from the last measured height, not the on-screen height.
            int oldHeight = getMeasuredHeight();
            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec);
            // The end value is the height measured with heightSpec.
            slideAnimator(oldHeight, getMeasuredHeight()).start();
            // The flag is set immediately here, not at animation end as in expand.
            expanded = true;
    }

    public void updateHeightWithAnimation() {
        // Animates from the on-screen height to whatever the last measure pass produced, so it
        // moves only when those two differ.
        slideAnimator(this.getHeight(), this.getMeasuredHeight()).start();
    }
}
