/*
 * Custom View that draws five stars and fills them left to right according to a clamped score.
 * onMeasure asks for a row five star-heights wide, and onDraw fits five square cells into whatever
 * size it gets. For each cell, buildStar rebuilds the one shared Path, which is drawn in the empty
 * colour and then redrawn in the fill colour under a clip as wide as that star's share of the
 * score.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.qualaro.phulkari.R;

/**
 * Read-only row of five stars, filled up to the score; 3.5 fills three and a half stars.
 */
public class CustomRatingBar extends View {

    private static final int STARS = 5;
    private float score = 0f;
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        emptyPaint.setColor(ContextCompat.getColor(context, R.color.rating_star_empty));
        fillPaint.setColor(ContextCompat.getColor(context, R.color.rating_star_filled));
    }

    public void setScore(float score) {
        // Clamps to 0..5, so 7 draws five full stars and -1 draws none.
        this.score = Math.max(0f, Math.min(STARS, score));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(getResources().getDimensionPixelSize(R.dimen.rating_star_size), heightMeasureSpec);
        // Width asks for five squares of the resolved height, e.g. 20px stars give a 100px request
        // before the width spec is applied.
        setMeasuredDimension(resolveSize(height * STARS, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each star sits in a square cell, whichever of height and a fifth of the width is
        // smaller, so all five fit even if the width was cut down.
        float size = Math.min(getHeight(), getWidth() / (float) STARS);
        for (int i = 0; i < STARS; i++) {
            buildStar(i * size, size);
            canvas.drawPath(star, emptyPaint);
            // The fraction of star i to fill: at score 3.5, star 3 gets 0.5 and star 4 gets -0.5,
            // which the next check skips.
            float filled = Math.min(1f, score - i);
            if (filled > 0f) {
                canvas.save();
                // Clipping to the left part of the cell makes a partial star look filled up to a
                // vertical edge.
                canvas.clipRect(i * size, 0, i * size + size * filled, size);
                canvas.drawPath(star, fillPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Traces ten points at 36-degree steps starting straight up from the centre, alternating outer
     * and inner radius, which gives a five-pointed star. The inner radius is 0.4 of the outer, and
     * cy is half the cell, so stars are aligned to the top of the view.
     */
    private void buildStar(float left, float size) {
        star.reset();
        float cx = left + size / 2f, cy = size / 2f;
        float outer = size / 2f, inner = outer * 0.4f;
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = (p % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (p == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
