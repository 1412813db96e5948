/*
 * Keeps its view clear of a Snackbar in a CoordinatorLayout by shifting the view up as the
 * snackbar slides in, then putting it back when the snackbar is removed.
 */
package com.raltatia.ui.channel;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link CoordinatorLayout.Behavior} that moves its view up along with a {@link Snackbar}.
 */
public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {
    public MoveUpwardBehavior() {
    }

    /**
     * This two-argument constructor is the one CoordinatorLayout calls when the behavior is
     * declared in XML.
     */
    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // We're dependent on all SnackbarLayouts
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // With a snackbar 100px tall, hidden at translation 100 the result is min(0, 0) = 0;
        // halfway at 50 it is -50; fully shown at 0 it is -100, so the child rises by the visible
        // part.
        ViewCompat.setTranslationY(child, Math.min(0, (ViewCompat.getTranslationY(dependency)
                - dependency.getHeight())));
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        // Clears the offset so the view returns to its laid-out spot after the snackbar is gone.
        ViewCompat.setTranslationY(child, 0);
    }
}
