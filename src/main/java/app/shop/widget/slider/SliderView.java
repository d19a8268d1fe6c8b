/*
 * A ViewPager that shows one image page per action item and takes its height from its own width.
 * setItems stores the items and ratio, attaches a new SlideAdapter and asks for a fresh layout.
 * onMeasure then fixes the height. The adapter creates and removes page image views as the pager
 * needs them and forwards a tap on a page to the listener.
 */
package app.shop.widget.slider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.model.ActionData;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Home-page slider: one swipeable image per item. Its height is its width times the config's
 * aspectRatio (0.5 when absent), so 1080px wide gives 540px.
 */
public class SliderView extends ViewPager {

    public interface OnSlideClickListener {
        void onSlideClicked(ActionData item);
    }

    private List<ActionData> items = new ArrayList<>();
    private float aspectRatio = 0.5f;
    private OnSlideClickListener listener;

    public SliderView(Context context) {
        super(context);
    }

    public void setItems(List<ActionData> items, JSONObject config) {
        this.items = items != null ? items : new ArrayList<ActionData>();
        if (config != null) {
            // The ratio keeps its previous value when the config is null or lacks the key.
            aspectRatio = (float) config.optDouble("aspectRatio", aspectRatio);
        }
        setAdapter(new SlideAdapter());
        // requestLayout makes onMeasure run again, so a new ratio takes effect on the next layout
        // pass.
        requestLayout();
    }

    public void setOnItemClickedListener(OnSlideClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded and replaced with an EXACTLY spec. With a width of
        // 1080 and a ratio of 0.5, the result is 540; a width of 0 gives a height of 0.
        int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * aspectRatio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ActionData item = items.get(position);
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(container.getContext()).load(item.getImageUrl()).into(image);
            // The handler captures the item rather than the position, so a tap reports the item
            // this page was built for. The listener field is read when the tap happens.
            image.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSlideClicked(item);
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
