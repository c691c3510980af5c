/*
 * Turns touches on a RecyclerView into item click and long-click callbacks with the row's adapter
 * position. Each intercepted event records the row under the finger and the list, then feeds the
 * gesture detector, whose callbacks read those fields.
 */
package com.zalverel.audiorecorder.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RegistrationsRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private OnItemListener mListener;
    /**
     * Only events over a row reach the detector, so a tap or press on empty space produces no
     * callback.
     */
    private final GestureDetector mGestureDetector;
    private View childView;
    private RecyclerView rootView;

    public RegistrationsRecyclerItemClickListener(Context context, OnItemListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // The row and list used here are the ones recorded by the most recent intercepted
                // event, which is the one that completed the tap.
                mListener.onItemClick(childView, rootView.getChildPosition(childView));
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                // The finger may have left the rows since the press, leaving no row to report.
                if (childView != null)
                    mListener.onItemLongClick(childView, rootView.getChildPosition(childView));
            }
        });
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        rootView = recyclerView;
        if (childView != null && mListener != null) {
            mGestureDetector.onTouchEvent(motionEvent);
        }
        // Returning false means the listener only watches, so the list and its rows keep receiving
        // every event for scrolling and their own click handling.
        return false;
    }

    /**
     * Nothing arrives here, because events are never intercepted.
     */
    @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
