/*
 * Clips the image view's drawing to one of two shapes: onDraw rebuilds a path from the view's
 * current size on every draw, clips the canvas to it and then lets the superclass draw the picture
 * inside that path. setIconType stores the shape and asks for a redraw.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view that shows its picture in a circle (type 0) or a square with rounded corners (type 1). */
public class RoundedImageView extends AppCompatImageView {

    public static final int ICON_CIRCLE = 0;
    public static final int ICON_ROUNDED = 1;

    /**
     * Reused on every draw and reset first, so onDraw creates no new objects.
     */
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private int iconType = ICON_CIRCLE;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        if (iconType == ICON_ROUNDED) {
            // The corner radius is an eighth of the shorter side; for a 64 x 48 view that is 48 /
            // 8 = 6 px.
            float r = Math.min(getWidth(), getHeight()) / 8f;
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
        } else {
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        }
        // The save and restore pair limits the clip to the superclass's drawing.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
