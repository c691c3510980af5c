/*
 * Stand-in for the circular-reveal library io.codetail.animation, which no registry here serves:
 * only the members this app calls. It hands the work on to the platform's
 * android.view.ViewAnimationUtils and android.animation.Animator.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final View view;
    private final int centerX, centerY;
    private final float startRadius, endRadius;
    private long duration = 300;
    private Interpolator interpolator;
    private final List<AnimatorListener> listeners = new ArrayList<>();

    SupportAnimator(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    /**
     * The same reveal run the other way, from the end radius back to the start radius.
     */
    public SupportAnimator reverse() {
        SupportAnimator reversed = new SupportAnimator(view, centerX, centerY, endRadius, startRadius);
        reversed.duration = duration;
        reversed.interpolator = interpolator;
        return reversed;
    }

    public void start() {
        Animator animator = android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        animator.setDuration(duration);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener listener : listeners) listener.onAnimationStart();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                for (AnimatorListener listener : listeners) listener.onAnimationCancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a cancel, this stub does not pass onAnimationEnd on. The platform Animator
                // calls onAnimationEnd right after onAnimationCancel, and the library's Lollipop
                // wrapper passes both calls on.
                if (!cancelled)
                    for (AnimatorListener listener : listeners) listener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (AnimatorListener listener : listeners) listener.onAnimationRepeat();
            }
        });
        animator.start();
    }
}
