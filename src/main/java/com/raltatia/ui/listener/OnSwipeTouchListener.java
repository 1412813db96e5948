/*
 * Turns raw touch events on a view into swipe and tap callbacks by passing every event to a
 * GestureDetector, whose inner listener measures each fling and calls at most one of the four
 * overridable swipe methods. Those methods return false by default, so a fling stays unconsumed
 * unless a subclass returns true.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * View touch listener that classifies flings into four directions and reports confirmed single
 * taps; override the callbacks to react.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    /**
     * Called for a tap that the detector has ruled out as the first half of a double tap.
     */
    public void onSingleTapConfirmed() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the rest of the gesture flowing to the detector;
            // returning false here would mean no fling or confirmed tap is ever reported.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            OnSwipeTouchListener.this.onSingleTapConfirmed();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the detector missed the down event.
            if (e1 == null || e2 == null) {
                return false;
            }
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The axis with more travel decides, e.g. dx=150, dy=-40 counts as horizontal and
            // calls onSwipeRight despite the upward drift.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Distance and velocity must both exceed 100 (pixels, pixels per second); a short
                // or slow fling calls nothing and returns false.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        result = onSwipeRight();
                    } else {
                        result = onSwipeLeft();
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a downward swipe.
                    if (diffY > 0) {
                        result = onSwipeBottom();
                    } else {
                        result = onSwipeTop();
                    }
                }
            }
            return result;
        }
    }
}
