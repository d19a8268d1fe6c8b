/*
 * An image view that fills the width it is given and sets its height from the drawable's aspect
 * ratio.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ResizableImageView extends AppCompatImageView
{

    public ResizableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getDrawable();
        // The parent's measurement runs first, and its result is replaced whenever a drawable
        // exists.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (d != null)
        {
            // keep the drawable's aspect ratio at the given width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, width 300 and a drawable 200 wide by 100 high gives ceil(300 × 100 /
            // 200) = 150.
            int height = (int)Math.ceil((float)width * (float)d.getIntrinsicHeight() / (float)d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
