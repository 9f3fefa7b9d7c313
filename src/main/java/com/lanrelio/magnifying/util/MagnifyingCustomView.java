/*
 * Draws a magnifying lens over an ImageView. attach inserts this view just above the image and
 * takes over the image's touches. onTouch copies the image into a shader on each touch-down and
 * records the finger's position. onDraw fills a circle with that shader through a matrix that
 * enlarges around the touch point. The setters only change values that the next onDraw reads.
 * onDraw needs the shader that only ACTION_DOWN sets, so a gesture must begin with a down before
 * any move is drawn.
 */
package com.lanrelio.magnifying.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A lens laid over an ImageView. While a finger is down on the image view, a circle of
 * mCircleRadius px centred on the touch point moved by the offset shows the picture around the
 * touch point enlarged mScale times, outlined in the border width and colour last set.
 */
public class MagnifyingCustomView extends View implements View.OnTouchListener {

    private final Paint mLensPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    private float   mScale = 2.0f;
    private int     mCircleRadius = 110;
    private int     mOffsetX, mOffsetY;
    private float   mTouchX, mTouchY;
    private boolean mTouching = false;

    public MagnifyingCustomView(Context context) {
        super(context);
        // Only the border paint strokes; the lens paint keeps the default fill style so the whole
        // circle shows the picture.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Places this view just above the image view, in its parent at its position and size, and
     * follows the touches on it.
     */
    public void attach(ImageView imageView) {
        ViewGroup parent = (ViewGroup) imageView.getParent();
        // Index + 1 puts this view right after the image, so it draws on top. The LayoutParams
        // object is shared, so a later change to it applies to both views at their next layout.
        parent.addView(this, parent.indexOfChild(imageView) + 1, imageView.getLayoutParams());
        imageView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The picture is taken again at each touch, so a newly set image is magnified too.
                Bitmap picture = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(picture));
                mLensPaint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                // falls through
            case MotionEvent.ACTION_MOVE:
                mTouching = true;
                mTouchX = event.getX();
                mTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;
        }
        invalidate();
        // Returning true on the down claims the gesture, so the moves and the lift that follow
        // also reach this listener.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mTouching) return;
        float cx = mTouchX + mOffsetX;
        float cy = mTouchY + mOffsetY;
        // The touch point is enlarged around itself, then moved to the lens's centre.
        mMatrix.setScale(mScale, mScale, mTouchX, mTouchY);
        mMatrix.postTranslate(mOffsetX, mOffsetY);
        mLensPaint.getShader().setLocalMatrix(mMatrix);
        // The fill goes first so the border stroke, centred on the circle's edge, is drawn over
        // the lens rim.
        canvas.drawCircle(cx, cy, mCircleRadius, mLensPaint);
        canvas.drawCircle(cx, cy, mCircleRadius, mBorderPaint);
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void setCircleRadius(int radius) {
        mCircleRadius = radius;
    }

    public void setBorderWidth(int width) {
        mBorderPaint.setStrokeWidth(width);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    public void setOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }
}
