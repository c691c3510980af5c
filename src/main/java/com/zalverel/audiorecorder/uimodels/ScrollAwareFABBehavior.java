/*
 * Attached to the scrolling content view in a CoordinatorLayout, this behavior keeps the parent
 * ScrollingViewBehavior's layout. It also hides floating action buttons while the content advances
 * and shows them again when it scrolls back. layoutDependsOn provides the link: marking each
 * FloatingActionButton as a dependency puts it in the list that onNestedScroll iterates.
 */
package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ScrollAwareFABBehavior extends AppBarLayout.ScrollingViewBehavior {

    public ScrollAwareFABBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof FloatingActionButton;
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        // A behavior receives onNestedScroll only if it returned true here. Purely vertical
        // scrolls are accepted, and combined or horizontal axes go to the parent class.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            return true;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final View child,
                               final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The sign of dyConsumed chooses the action. For example, 12 hides each button, -12 shows
        // it, and 0 does nothing, as when the whole scroll was unconsumed.
        if (dyConsumed > 0) {
            final List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (final View view : dependencies) {
                if (view instanceof FloatingActionButton) {
                    final FloatingActionButton fab = (FloatingActionButton) view;
                    fab.hide();
                }
            }
        } else if (dyConsumed < 0) {
            final List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (final View view : dependencies) {
                if (view instanceof FloatingActionButton) {
                    final FloatingActionButton fab = (FloatingActionButton) view;
                    fab.show();
                }
            }
        }
    }
}
