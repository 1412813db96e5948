/*
 * Frame layout that keeps a width-to-height ratio, 16:9 unless XML attributes or the setters
 * change it. Each constructor loads xRatio and yRatio through init. onMeasure then derives the
 * loose dimension from the fixed one and hands both to FrameLayout as exact specs. When both
 * dimensions are exact, or neither is, the parent's specs pass through unchanged and the ratio has
 * no effect. Values from the setters are read at the next measure pass.
 */
package com.raltatia.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltatia.ui.R;

public class AspectFrameLayout extends FrameLayout {
    private static final int DEFAULT_XRATIO = 16;
    private static final int DEFAULT_YRATIO = 9;
    /**
     * Only the quotient of the two terms matters, so 32:18 lays out the same as 16:9: 1920 / 32 *
     * 18 is 1080.
     */
    private int xRatio = DEFAULT_XRATIO;
    private int yRatio = DEFAULT_YRATIO;

    public AspectFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public int getXRatio() {
        return xRatio;
    }

    public void setXRatio(int xRatio) {
        this.xRatio = xRatio;
    }

    public int getYRatio() {
        return yRatio;
    }

    public void setYRatio(int yRatio) {
        this.yRatio = yRatio;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With null attrs, as from the one-argument constructor, both reads fall back to the
        // defaults.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.AspectFrameLayout, 0, 0
        );

        try {
            xRatio = a.getInt(R.styleable.AspectFrameLayout_xRatio, DEFAULT_XRATIO);
            yRatio = a.getInt(R.styleable.AspectFrameLayout_yRatio, DEFAULT_YRATIO);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Fixed width, loose height: height = width / xRatio * yRatio, truncated by the int cast.
        // At 16:9 a 1000 px width gives 562.5, which is measured as 562.
        if (widthMode == MeasureSpec.EXACTLY && (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) ((double) widthSize / xRatio * yRatio), MeasureSpec.EXACTLY)
            );
        } else if (heightMode == MeasureSpec.EXACTLY && (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED)) {
            // Fixed height, loose width: width = height / yRatio * xRatio, so a 720 px height at
            // 16:9 yields 1280 px.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) ((double) heightSize / yRatio * xRatio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            );
        } else {
            // Both exact or both loose leaves no single fixed side to derive from, so FrameLayout
            // measures normally.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
