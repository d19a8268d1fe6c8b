/*
 * Image view that supports pinch zoom and panning through its own image matrix. onMeasure fits the
 * bitmap to the view, centres it and resets zoom to 1. It also sets the content size and the pan
 * limits that the touch listener and ZoomScaleListener use. The touch listener feeds every event
 * to the scale detector and pans the matrix while keeping the image inside the limits. onScale
 * clamps the zoom between minZoom and maxZoom and recomputes the limits. A tap that moves less
 * than 3 pixels is reported through performClick.
 */
package com.qualaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends AppCompatImageView {
    Matrix imageMatrix;
    /**
     * 0 means idle, 1 means one-finger drag and 2 means a scale gesture or second pointer.
     */
    int touchMode;
    float minZoom;
    float maxZoom;
    float currentZoom;
    float viewWidth;
    float viewHeight;
    /**
     * Size of the fitted image at zoom 1. contentWidth is the view width minus both horizontal
     * margins.
     */
    float contentWidth;
    float contentHeight;
    float offsetX;
    float offsetY;
    /**
     * Pan limits: the matrix translation on each axis is kept between -maxOffset and 0 once the
     * image is larger than the view.
     */
    float maxOffsetX;
    float maxOffsetY;
    /**
     * Receives the matrix values; index 2 is the x translation and index 5 is the y translation.
     */
    float[] matrixValues;
    float imageWidth;
    float imageHeight;
    PointF lastTouchPoint;
    PointF downTouchPoint;
    ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.imageMatrix = new Matrix();
        this.touchMode = 0;
        this.lastTouchPoint = new PointF();
        this.downTouchPoint = new PointF();
        this.minZoom = 1.0F;
        this.maxZoom = 4.0F;
        this.currentZoom = 1.0F;
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
        this.imageMatrix.setTranslate(1.0F, 1.0F);
        this.matrixValues = new float[9];
        this.setImageMatrix(this.imageMatrix);
        // MATRIX scale type is needed for imageMatrix to control drawing.
        this.setScaleType(ScaleType.MATRIX);
        // The listener consumes every event by returning true, so clicks are raised here by hand
        // through performClick.
        this.setOnTouchListener(
                (v, event) -> {
                    scaleDetector.onTouchEvent(event);
                    imageMatrix.getValues(matrixValues);
                    float deltaX = 0.0F;
                    float deltaY = 0.0F;
                    float x = matrixValues[2];
                    float y = matrixValues[5];
                    PointF curr = new PointF(event.getX(), event.getY());
                    float currentX;
                    float currentY;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            touchMode = 0;
                            // A lift within 3 pixels of the down point on both axes counts as a
                            // tap. A 2-pixel drift still clicks; a 3-pixel drift does not.
                            int xDiff = (int) Math.abs(curr.x - downTouchPoint.x);
                            int yDiff = (int) Math.abs(curr.y - downTouchPoint.y);
                            if (xDiff < 3 && yDiff < 3) {
                                performClick();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            lastTouchPoint.set(event.getX(), event.getY());
                            downTouchPoint.set(lastTouchPoint);
                            touchMode = 1;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A single finger pans only after zooming in past minZoom. At zoom 1 a
                            // drag leaves the image still.
                            if (touchMode == 2 || (touchMode == 1 && currentZoom > minZoom)) {
                                deltaX = curr.x - lastTouchPoint.x;
                                deltaY = curr.y - lastTouchPoint.y;
                                // currentY holds the scaled content width and is compared with
                                // viewWidth; currentX holds the scaled height and is compared with
                                // viewHeight.
                                currentY = Math.round(contentWidth * currentZoom);
                                currentX = Math.round(contentHeight * currentZoom);

                                // Each clamp sets delta so the new translation stays inside
                                // [-maxOffset, 0]. For example, x = -500, maxOffsetX = 600 and
                                // deltaX = -200 would reach -700. So deltaX becomes -(-500 + 600)
                                // = -100, which ends exactly at -600.
                                if (currentY < viewWidth) { // Unscroll the Biased X And Clip Y
                                    deltaX = 0.0F;
                                    if (y + deltaY > 0.0F)
                                        deltaY = -y;
                                    else if (y + deltaY < -maxOffsetY)
                                        deltaY = -(y + maxOffsetY);
                                } else if (currentX < viewHeight) { // Clip X And Unscroll The Biased Y
                                    deltaY = 0.0F;
                                    if (x + deltaX > 0.0F)
                                        deltaX = -x;
                                    else if (x + deltaX < -maxOffsetX)
                                        deltaX = -(x + maxOffsetX);
                                } else { // Clip X And Y
                                    if (x + deltaX > 0.0F)
                                        deltaX = -x;
                                    else if (x + deltaX < -maxOffsetX)
                                        deltaX = -(x + maxOffsetX);
                                    if (y + deltaY > 0.0F)
                                        deltaY = -y;
                                    else if (y + deltaY < -maxOffsetY)
                                        deltaY = -(y + maxOffsetY);
                                }

                                imageMatrix.postTranslate(deltaX, deltaY);
                                lastTouchPoint.set(curr.x, curr.y);
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            touchMode = 0;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // The second pointer restarts the drag base from the event's first
                            // pointer position, so the pan does not jump.
                            lastTouchPoint.set(event.getX(), event.getY());
                            downTouchPoint.set(lastTouchPoint);
                            touchMode = 2;
                    }
                    setImageMatrix(imageMatrix);
                    invalidate();
                    return true;
                }
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The scale fits the whole bitmap, using only the size recorded by setImageBitmap.
        // Example: a 1000x800 view and a 500x500 image give min(2, 1.6) = 1.6, so the image is
        // drawn at 800x800.
        float scale = Math.min(this.viewWidth / this.imageWidth, this.viewHeight / this.imageHeight);
        imageMatrix.setScale(scale, scale);
        this.setImageMatrix(this.imageMatrix);
        currentZoom = 1.0F;
        // In that example offsetX = (1000 - 800) / 2 = 100 and offsetY = 0, which centres the
        // image horizontally.
        offsetY = this.viewHeight - this.imageHeight * scale;
        offsetX = this.viewWidth - scale * this.imageWidth;
        offsetY /= 2.0F;
        offsetX /= 2.0F;
        imageMatrix.postTranslate(offsetX, offsetY);
        contentWidth = this.viewWidth - 2.0F * offsetX;
        contentHeight = this.viewHeight - 2.0F * offsetY;
        // At zoom 1 the example gives maxOffsetX = 1000 - 1000 - 200 = -200. At zoom 2 it gives
        // 2000 - 1000 - 400 = 600, so the 1600-wide image can slide 600 pixels left.
        maxOffsetX = viewWidth * currentZoom - viewWidth - 2.0F * offsetX * currentZoom;
        maxOffsetY = viewHeight * currentZoom - viewHeight - 2.0F * offsetY * currentZoom;
        setImageMatrix(this.imageMatrix);
    }

    /**
     * Only bitmaps set through this method update imageWidth and imageHeight, which onMeasure uses
     * for its fit.
     */
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ZoomScaleListener() {
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            float adjustedScaleFactor = detector.getScaleFactor();
            float origScale = currentZoom;
            // The zoom is capped by scaling the applied factor to match. For example, zoom 3.5
            // with factor 1.5 would reach 5.25. It is capped at 4, so the matrix gets 4 / 3.5,
            // about 1.143.
            currentZoom *= adjustedScaleFactor;
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                adjustedScaleFactor = maxZoom / origScale;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                adjustedScaleFactor = minZoom / origScale;
            }

            maxOffsetX = viewWidth * currentZoom - viewWidth - 2.0F * offsetX * currentZoom;
            maxOffsetY = viewHeight * currentZoom - viewHeight - 2.0F * offsetY * currentZoom;
            // When the zoomed content overflows the view on both axes, the zoom centres on the
            // fingers; otherwise it centres on the view.
            if (contentWidth * currentZoom > viewWidth && contentHeight * currentZoom > viewHeight) {
                imageMatrix.postScale(adjustedScaleFactor, adjustedScaleFactor, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];
                // Only zooming out can push the image past its limits, so translation is clamped
                // back only when the factor is below 1.
                if (adjustedScaleFactor < 1.0F) {
                    if (x < -maxOffsetX) {
                        imageMatrix.postTranslate(-(x + maxOffsetX), 0.0F);
                    } else if (x > 0.0F) {
                        imageMatrix.postTranslate(-x, 0.0F);
                    }

                    if (y < -maxOffsetY) {
                        imageMatrix.postTranslate(0.0F, -(y + maxOffsetY));
                    } else if (y > 0.0F) {
                        imageMatrix.postTranslate(0.0F, -y);
                    }
                }
            } else {
                imageMatrix.postScale(adjustedScaleFactor, adjustedScaleFactor, viewWidth / 2.0F, viewHeight / 2.0F);
                if (adjustedScaleFactor < 1.0F) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[2];
                    float y = matrixValues[5];
                    if (adjustedScaleFactor < 1.0F) {
                        // While the scaled width is narrower than the view, only the vertical
                        // translation is clamped; otherwise only the horizontal one is.
                        if (Math.round(contentWidth * currentZoom) < viewWidth) {
                            if (y < -maxOffsetY) {
                                imageMatrix.postTranslate(0.0F, -(y + maxOffsetY));
                            } else if (y > 0.0F) {
                                imageMatrix.postTranslate(0.0F, -y);
                            }
                        } else {
                            if (x < -maxOffsetX) {
                                imageMatrix.postTranslate(-(x + maxOffsetX), 0.0F);
                            } else if (x > 0.0F) {
                                imageMatrix.postTranslate(-x, 0.0F);
                            }
                        }
                    }
                }
            }

            return true;
        }
    }
}
