// Stand-in for mediarouter-v7's MediaRouteButton (not served): a plain focusable button that draws a screen outline, lighter when focused or pressed; it opens no route chooser.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a rectangle outline, cyan when focused or pressed; unlike the support library's button,
 * clicking it opens no route chooser dialog.
 */
public class MediaRouteButton extends View {
    private static final int SIZE_DP = 48;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (SIZE_DP * density));
        setMinimumHeight((int) (SIZE_DP * density));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isFocused() || isPressed() ? Color.CYAN : Color.WHITE);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(w * 0.2f, h * 0.3f, w * 0.8f, h * 0.7f, paint);
    }
}
