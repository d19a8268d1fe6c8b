/*
 * Builds one pager page per product image and draws the product's overlay image on top of each
 * page. The constructor settles the scale type once from the widget JSON, and every page created
 * later uses it. instantiateItem inflates a page, loads its image through Picasso or shows a
 * placeholder, then sizes, places and loads the overlay. It adds the page to the container and
 * returns that same view as the page's key, which is why isViewFromObject compares by identity and
 * destroyItem removes the key object itself.
 */
package app.live.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core.model.AppConstants;
import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PicassoProvider;

import java.util.List;

import org.json.JSONObject;

/**
 * Product image pages. Images fill the page when the product page's product_image widget sets
 * aspect_fill (the store-wide setting when it says nothing); otherwise they fit inside it. The
 * product's overlay image, if any, is drawn over every page.
 */
public class ProductImagesAdapter extends PagerAdapter {

    private Context context;
    private Product2 product;
    private List<Product2.ProductImage> images;
    private boolean aspectFill;

    public ProductImagesAdapter(Context context, Product2 product, List<Product2.ProductImage> images, JSONObject widgetsJson) {
        this.context = context;
        this.product = product;
        this.images = images;
        // The store default is set first and replaced only when the key is present, so an explicit
        // false in the widget JSON wins over a true default.
        aspectFill = AppConstants.PRODUCT_IMG_ASPECT_FILL;
        // A null widgets object, or one without "product_image", leaves the default in place.
        JSONObject imageConfig = widgetsJson == null ? null : widgetsJson.optJSONObject("product_image");
        if (imageConfig != null && imageConfig.has("aspect_fill")) {
            aspectFill = imageConfig.optBoolean("aspect_fill");
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a plain identity check
        // matches a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without attaching it because the page is added to the container
        // explicitly just before it is returned.
        View page = LayoutInflater.from(context).inflate(R.layout.row_product_image, container, false);
        ImageView imageView = page.findViewById(R.id.product_image_page);
        ImageView overlayView = page.findViewById(R.id.product_image_overlay);

        // CENTER_CROP fills the page and crops the edges; FIT_CENTER shows the whole image,
        // leaving bands where the proportions differ.
        imageView.setScaleType(aspectFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        String url = images.get(position).url;
        // A null or empty URL shows the no_image drawable, and no network request is made.
        if (url == null || url.length() == 0) {
            imageView.setImageResource(R.drawable.no_image);
        } else {
            PicassoProvider.getPicasso(context).load(url).into(imageView);
        }

        // The overlay is as wide as its percentage of the screen; square ones are as tall, the
        // others keep their own proportions. Position 1 is top-start, 2 top-end, 3 centre.
        Product2.OverlayImage overlay = product.overlayImage;
        // Without an overlay, or with an empty overlay URL, the overlay view is left as the layout
        // defines it.
        if (overlay != null && overlay.url.length() > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
            // The multiplication is done before the integer division so no precision is lost: a
            // 1080 px wide screen with scalePrecentage 20 gives 21600 / 100 = 216 px.
            params.width = context.getResources().getDisplayMetrics().widthPixels * overlay.scalePrecentage / 100;
            params.height = overlay.square ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Any other position value keeps the gravity that comes from the layout.
            if (overlay.position == 1) {
                params.gravity = Gravity.TOP | Gravity.START;
            } else if (overlay.position == 2) {
                params.gravity = Gravity.TOP | Gravity.END;
            } else if (overlay.position == 3) {
                params.gravity = Gravity.CENTER;
            }
            overlayView.setLayoutParams(params);
            overlayView.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(context).load(overlay.url).into(overlayView);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page view returned by instantiateItem for this position.
        container.removeView((View) object);
    }
}
