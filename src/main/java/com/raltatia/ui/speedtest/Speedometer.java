package com.raltatia.ui.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * Gauge of the speed test: a 240 degree dial from 0 to 100 Mbps on a stepped scale, a needle at
 * the current download speed, the speed and the download progress in its middle and the internet
 * provider under it. SpeedTestActivity feeds it through update and resets it through stop.
 */
public class Speedometer extends View {
    /**
     * Canvas angles run clockwise from three o'clock: 150 is lower left, 150 + 240 = 390, that is
     * 30, lower right, and the top of the dial is 270.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;
    /**
     * Scale marks in Mbps, evenly spaced on the dial. A speed between two marks sits between them
     * in proportion; anything above the last mark pins the needle at the end.
     */
    private static final int[] SCALE = {0, 1, 5, 10, 20, 50, 100};

    private static final int COLOR_TRACK = 0xFF262C32;
    private static final int COLOR_VALUE = 0xFF64B5F6;
    private static final int COLOR_NEEDLE = 0xFFFFC107;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xFFB4BCC4;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSpeedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    /**
     * Download progress in percent, kept within 0..100.
     */
    private int mProgress = 0;
    /**
     * Download speed in bits per second.
     */
    private long mSpeed = 0;
    /**
     * Never null: setIsp maps null to an empty string, which onDraw skips.
     */
    private String mIsp = "";

    public Speedometer(Context context) {
        super(context);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(COLOR_TRACK);

        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setStrokeCap(Paint.Cap.ROUND);
        mValuePaint.setColor(COLOR_VALUE);

        mNeedlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
        mNeedlePaint.setColor(COLOR_NEEDLE);

        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setColor(COLOR_TEXT_SECONDARY);

        mLabelPaint.setColor(COLOR_TEXT_SECONDARY);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        mSpeedPaint.setColor(COLOR_TEXT);
        mSpeedPaint.setTextAlign(Paint.Align.CENTER);
        mSpeedPaint.setFakeBoldText(true);

        mInfoPaint.setColor(COLOR_TEXT_SECONDARY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the internet provider named under the dial; null shows nothing.
     */
    public void setIsp(String isp) {
        mIsp = isp != null ? isp : "";
        invalidate();
    }

    /**
     * Moves the needle to the given speed. The progress may come in above 100 (more bytes than
     * expected) and is then shown as 100.
     * @param progress download progress in percent
     * @param speed download speed in bits per second
     */
    public void update(int progress, long speed) {
        mProgress = Math.max(0, Math.min(100, progress));
        // A negative speed is drawn as zero.
        mSpeed = Math.max(0, speed);
        invalidate();
    }

    /**
     * Puts the needle and the progress back to zero, e.g. when a test is stopped.
     */
    public void stop() {
        // The provider name is kept.
        mProgress = 0;
        mSpeed = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults of 300 by 220 dp apply only where the measure spec leaves the size open; an
        // exact or smaller at-most limit wins.
        int defaultWidth = (int) dp(300);
        int defaultHeight = (int) dp(220);
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when the padding leaves no room.
        if (width <= 0 || height <= 0) {
            return;
        }

        // The dial reaches half a radius below its centre (its ends lie at 30 degrees below the
        // horizontal); a line of text for the provider goes under it.
        float radius = Math.min(width / 2f, height / 1.8f) * 0.9f;
        float strokeWidth = radius * 0.1f;
        float centerX = getPaddingLeft() + width / 2f;
        // The arc's outer edge touches the top padding. Example: 300 by 220 px of content gives
        // radius min(150, 122.2) × 0.9 = 110, stroke 11 and centre 115.5 below the padding.
        float centerY = getPaddingTop() + strokeWidth / 2f + radius;

        mTrackPaint.setStrokeWidth(strokeWidth);
        mValuePaint.setStrokeWidth(strokeWidth);
        mArcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Bits per second to decimal megabits: 2,500,000 becomes 2.5.
        float fraction = getScaleFraction(mSpeed / 1000000.0);
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        if (fraction > 0) {
            canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, mValuePaint);
        }

        // Ticks and numbers of the scale marks, inside the dial.
        mTickPaint.setStrokeWidth(Math.max(1f, radius * 0.015f));
        mLabelPaint.setTextSize(radius * 0.1f);
        for (int i = 0; i < SCALE.length; i++) {
            // Marks sit 40 degrees apart (240 over six gaps), whatever their values.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / (SCALE.length - 1));
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Ticks span 0.87 to 0.93 of the radius, inside the arc's inner edge at 0.95; labels
            // centre at 0.77.
            float tickOuter = radius - strokeWidth * 0.7f;
            float tickInner = radius - strokeWidth * 1.3f;
            canvas.drawLine(centerX + cos * tickOuter, centerY + sin * tickOuter,
                    centerX + cos * tickInner, centerY + sin * tickInner, mTickPaint);
            float labelRadius = radius - strokeWidth * 2.3f;
            // drawText takes a baseline; shifting by half of ascent plus descent centres the label
            // on its point.
            canvas.drawText(String.valueOf(SCALE[i]), centerX + cos * labelRadius,
                    centerY + sin * labelRadius - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2f, mLabelPaint);
        }

        // Needle and its hub.
        double needleAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        // At 0.62 of the radius the needle stops short of the labels at 0.77.
        float needleLength = radius * 0.62f;
        mNeedlePaint.setStrokeWidth(Math.max(2f, radius * 0.03f));
        canvas.drawLine(centerX, centerY,
                centerX + (float) Math.cos(needleAngle) * needleLength,
                centerY + (float) Math.sin(needleAngle) * needleLength, mNeedlePaint);
        canvas.drawCircle(centerX, centerY, radius * 0.06f, mNeedlePaint);

        // Speed, then unit and progress, between the hub and the ends of the dial.
        mSpeedPaint.setTextSize(radius * 0.22f);
        // Uses the default locale, so the decimal separator may be a comma, e.g. "12,5".
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", mSpeed / 1000000.0),
                centerX, centerY + radius * 0.34f, mSpeedPaint);
        mInfoPaint.setTextSize(radius * 0.1f);
        canvas.drawText("Mbps  \u00b7  " + mProgress + "%", centerX, centerY + radius * 0.5f, mInfoPaint);

        if (!mIsp.isEmpty()) {
            // 0.78 of the radius below the centre, under the dial's ends at 0.5 plus half a
            // stroke.
            canvas.drawText(mIsp, centerX, centerY + radius * 0.5f + strokeWidth + radius * 0.18f, mInfoPaint);
        }
    }

    /**
     * Position of a speed on the dial, from 0 (start) to 1 (end).
     */
    private float getScaleFraction(double mbps) {
        // Example: 15 Mbps lies halfway between marks 10 (index 3) and 20, so the fraction is (3 +
        // 0.5) / 6 ≈ 0.58 and the needle points at 290 degrees.
        if (mbps <= SCALE[0]) {
            return 0f;
        }
        // A speed equal to a mark falls into the segment above it with offset zero, giving exactly
        // i / 6; 100 and above give 1.
        for (int i = 0; i < SCALE.length - 1; i++) {
            if (mbps < SCALE[i + 1]) {
                double inSegment = (mbps - SCALE[i]) / (SCALE[i + 1] - SCALE[i]);
                return (float) ((i + inSegment) / (SCALE.length - 1));
            }
        }
        return 1f;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
