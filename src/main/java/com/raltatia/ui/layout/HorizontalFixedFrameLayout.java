/*
 * Frame layout whose measured width is a fixed fraction of the width its parent offers: one third,
 * unless the widthRatio attribute or the setter says otherwise. The constructors load the ratio
 * through init. onMeasure then divides the offered width and forces the result as an exact spec,
 * leaving the height spec untouched. It also intercepts every touch event, so gestures go to this
 * layout's own touch handling instead of its children.
 */
package com.raltatia.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.raltatia.ui.R;

public class HorizontalFixedFrameLayout extends FrameLayout {
    private static final int DEFAULT_WIDTH_RATIO = 3;
    private int widthRatio = DEFAULT_WIDTH_RATIO;

    public HorizontalFixedFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HorizontalFixedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HorizontalFixedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HorizontalFixedFrameLayout, 0, 0
        );

        try {
            widthRatio = a.getInt(R.styleable.HorizontalFixedFrameLayout_widthRatio, DEFAULT_WIDTH_RATIO);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The width mode is ignored and only the size is divided. At ratio 3, a 1200 px offer
        // becomes exactly 400 px, and an unspecified spec of size 0 yields 0.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) ((double) widthSize / widthRatio), MeasureSpec.EXACTLY),
                heightMeasureSpec
        );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
