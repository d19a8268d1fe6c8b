/*
 * Image view that can replace its measured height with one derived from its measured width. Each
 * setter requests a new layout so the change applies on the next pass; while disabled, which is
 * the default, measuring is entirely the superclass's.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * When enabled, the measured height is the measured width times the aspect ratio, so 200px wide
 * at ratio 1.5 is 300px tall.
 */
public class AspectRatioImageView extends AppCompatImageView {

    private boolean aspectRatioEnabled = false;
    private float aspectRatio = 1.0f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatioEnabled(boolean enabled) {
        this.aspectRatioEnabled = enabled;
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        this.aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass runs first so the width already respects the parent's width spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            int width = getMeasuredWidth();
            // The height ignores heightMeasureSpec and is rounded, so 201px at ratio 0.5 gives
            // Math.round(100.5) = 101px.
            setMeasuredDimension(width, Math.round(width * aspectRatio));
        }
    }
}
