/*
 * Stand-in for the circular-reveal library io.codetail.animation, which no registry here serves:
 * it builds a SupportAnimator that runs the platform's circular reveal.
 */
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
