/*
 * Item touch listener that watches a RecyclerView's touch stream for flings and turns them into
 * four directional swipe hooks. Each intercepted event is fed to a GestureDetector. Its inner
 * listener classifies a fling by dominant axis, distance and speed, then calls the matching hook.
 * The hooks return false here, and subclasses override them; a hook's result becomes the fling's
 * return value. Interception itself is still decided by the superclass, so the RecyclerView keeps
 * handling its own scrolling and clicks.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnRecyclerViewSwipeTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    private final GestureDetector gestureDetector;

    public OnRecyclerViewSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);

        // The detector only observes. The return value comes from SimpleOnItemTouchListener, which
        // does not claim the gesture.
        return super.onInterceptTouchEvent(recyclerView, motionEvent);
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

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger axis decides; when |diffX| equals |diffY| the fling counts as vertical.
            // Example: a 150 px move right with 40 px drift at 500 px/s calls onSwipeRight.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Both limits are strict, so a move of exactly 100 px, or a fling of exactly 100
                // px/s, calls no hook and returns false.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        result = onSwipeRight();
                    } else {
                        result = onSwipeLeft();
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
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
