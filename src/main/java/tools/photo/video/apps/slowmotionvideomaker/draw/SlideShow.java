package tools.photo.video.apps.slowmotionvideomaker.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the frames of the photo slideshow. Each bitmap is fitted inside the frame and centred on
 * black. A slide starts with a short cross-fade from the previous bitmap to its own.
 */
public class SlideShow {

    /**
     * Frames the cross-fade at the start of a slide lasts.
     */
    private static final int FADE_FRAMES = 10;

    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Rect dst = new Rect();

    /**
     * Frames drawn so far for the current slide.
     */
    private static int frameCount = 0;

    /**
     * Resets the per-slide state. Called before the frames of each image.
     */
    public static void init() {
        frameCount = 0;
    }

    /**
     * Draws the next frame of the current slide on the canvas: from fades into to over the
     * slide's first frames, and to alone is shown after that.
     */
    public static void draw(Canvas canvas, Bitmap from, Bitmap to) {
        canvas.drawColor(Color.BLACK);
        if (frameCount < FADE_FRAMES) {
            drawFitted(canvas, from, 255);
            drawFitted(canvas, to, 255 * frameCount / FADE_FRAMES);
        } else {
            drawFitted(canvas, to, 255);
        }
        frameCount++;
    }

    private static void drawFitted(Canvas canvas, Bitmap bitmap, int alpha) {
        float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(),
                (float) canvas.getHeight() / bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = (canvas.getWidth() - w) / 2;
        int top = (canvas.getHeight() - h) / 2;
        dst.set(left, top, left + w, top + h);
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
