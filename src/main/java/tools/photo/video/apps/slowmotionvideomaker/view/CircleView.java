/*
 * Draws one anti-aliased filled circle centred in the view's padded area; setCircleColor changes
 * the paint and redraws.
 */
package tools.photo.video.apps.slowmotionvideomaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle of one colour filling the view's bounds, used as a colour swatch.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = Color.BLACK;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        paint.setColor(color);
        // invalidate schedules onDraw so the new colour shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        // The radius is half the shorter side of the padded area, e.g. 100 by 60 pixels of content
        // gives 30, so the circle always fits.
        float radius = Math.min(w, h) / 2f;
        // When padding leaves no room, the radius is zero or negative and nothing is drawn.
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(left + w / 2f, top + h / 2f, radius, paint);
    }
}
