/*
 * Clips the normal ImageView drawing to a circle centred in the view. onDraw rebuilds one reused
 * Path on every frame, clips to it, lets ImageView draw, then restores the canvas so the clip
 * affects only this view's picture.
 */
package com.elnovio.wings.customview.font.font_family;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture inside the largest circle that fits the view.
 */
public class RoundedImageView extends ImageView {

    /**
     * Reused across draws so no new path is allocated per frame.
     */
    private final Path clipPath = new Path();

    public RoundedImageView(final Context context) {
        super(context);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw so a change of size takes effect; for a 200 by 100 view the circle
        // is centred at (100, 50) with radius 50.
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
