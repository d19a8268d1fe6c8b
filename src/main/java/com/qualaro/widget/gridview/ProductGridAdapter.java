/*
 * Binds a list of Product2 items to recycled rows in either a "Grid" or a "List" template, and
 * turns taps on those rows into cart changes and ProductActionListener callbacks. getView inflates
 * a template once per recycled view and caches its children in a ViewHolder. It then calls
 * bindProduct and then bindPlusMinus; each reloads the product's cart quantity from CartRepository
 * before drawing names, prices, discounts, images and the quantity stepper. Display options live
 * in fields set by applySettings, setTextColors and the static screenWidth, and applySettings also
 * writes two settings into the global StoreConfig and FeatureFlags. setData must run before the
 * first getView, because layoutMode is compared with equals, and the grid stepper's shared state
 * is selectedPosition, which taps change before calling notifyDataSetChanged so every visible row
 * is drawn again.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.data.db.CartRepository;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.StoreConfig;

import c.c.a.e_2;
import c.c.a.j;
import c.c.a.t.f_2;

import com.bumptech.glide.load.p.e.c_2;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Adapter for a ListView or GridView style container; all per-row state lives in the ViewHolder
 * tag or in the Product2 objects, while the display options below are shared by every row.
 */
public class ProductGridAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself, since setData assigns the reference without copying, so
     * changes the caller makes to that list show on the next redraw.
     */
    private List<Product2> products;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Chooses the template and the binding branch: "Grid" inflates the flat template, any other
     * value inflates the list template, and bindProduct only adds list-specific binding when the
     * value is exactly "List". It is null until setData runs, and getView calls equals on it.
     */
    private String layoutMode;
    /**
     * The toast last shown by showToast, kept so the next message can cancel it instead of waiting
     * behind it.
     */
    private Toast toast;

    /**
     * Static, so one value is shared by every adapter instance; nothing in this class assigns it.
     * While it stays -1, applySettings skips the ratio-based image height, and bindProduct still
     * casts it to int for the image and overlay sizes.
     */
    public static float screenWidth = -1;
    /**
     * Grid position whose row shows the minus/plus stepper instead of the add trigger; -1 means no
     * row, and only one row can hold this state at a time.
     */
    private int selectedPosition = -1;


    private boolean showDiscount = true;
    private boolean showMrp = true;
    /**
     * Product image height; it stays 200 as given until applySettings converts a configured dp
     * value to pixels or derives it from the screen width.
     */
    private Integer imageHeight = 200;
    /**
     * Only values above 1 are applied to the name view, so 1 leaves the line setting that the
     * template defines.
     */
    private Integer nameLineCount = 1;
    private boolean hidePlaceholderColor = true;
    /**
     * Whether getView replaces the first or the last position with HTML from the settings JSON.
     */
    private boolean firstHtmlCellEnabled = false, lastHtmlCellEnabled = false;
    /**
     * The settings object passed to applySettings, kept so getView can read the html_cell markup
     * while binding.
     */
    private JSONObject settingsJson;
    /**
     * When true, bindProduct shows the secondary retail price, and applySettings also turns
     * showMrp off.
     */
    private boolean verticalPriceDisplay = false;
    private boolean decimalDisabled = false;
    private boolean showPlusMinus = false;
    private boolean centerContents = false;
    private boolean showVendor = false;
    private boolean showSubtitle = false;
    private boolean showOptionTitle = false;
    private boolean removeImagePadding = true;
    private boolean showSecondaryDiscount = false;
    private boolean showGridlines = true;

    /**
     * Receives row taps and cart changes; most handlers call it without a null check, so it has to
     * be set before rows can be tapped.
     */
    private ProductActionListener actionListener;
    /**
     * Assigned only through setTextColors and applied on the next bind.
     */
    private ColorStateList primaryTextColor, secondaryTextColor;
    private ColorStateList subtitleColor;

    /**
     * Starts with an empty product list; layoutMode remains null until setData is called.
     */
    public ProductGridAdapter(final Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.products = new ArrayList<>();
    }

    /**
     * Fills one holder for one position, in the order: cart quantity, mode-specific controls, name
     * and text options, prices and discounts, product image, overlay image. getView calls it
     * before bindPlusMinus.
     */
    private void bindProduct(final ViewHolder holder, int position) {
        // Hidden first so a recycled view that showed an HTML cell does not keep it; getView shows
        // it again for the first or last position.
        holder.htmlCellLayout.setVisibility(View.GONE);
        Product2 product = products.get(position);
        // Reads the stored cart quantity on every bind, so the row reflects cart changes made
        // outside this adapter.
        int record = CartRepository.getCartQuantity(product, MyApplication.getInstance().database);
        product.setQuantity(record);


        Animation inAnim = new AlphaAnimation(0.0f, 1.0f);
        inAnim.setInterpolator(new DecelerateInterpolator());
        inAnim.setDuration(300);
        Animation outAnim = new AlphaAnimation(1.0f, 0.0f);
        outAnim.setInterpolator(new AccelerateInterpolator());
        outAnim.setStartOffset(300);
        outAnim.setDuration(300);
        AnimationSet as = new AnimationSet(false);

        // Grid rows get the quick cart, wish and share actions and the quantity labels.
        if (layoutMode.equals("Grid")) {

            // Out-of-stock views are only changed when the global flag is on; otherwise they keep
            // the visibility from the layout or from an earlier bind.
            if (StoreConfig.OUT_OF_STOCK_IMAGE) {
                if (!product.isStockAvailable()) {
                    holder.outOfStockLayout.setVisibility(View.VISIBLE);
                    holder.outOfStockText.setVisibility(View.VISIBLE);
                } else {
                    holder.outOfStockLayout.setVisibility(View.GONE);
                    holder.outOfStockText.setVisibility(View.GONE);
                }
            }

            // The second argument tells the listener whether every required option already has a
            // value.
            holder.quickCartLayout.setOnClickListener(view -> {
                boolean withBlankOption = allOptionsSelected(product);
                actionListener.onCartUpdated(product, withBlankOption);
            });

            // Wish and share pass only the position, so the listener has to look the product up
            // itself.
            holder.quickWishLayout.setOnClickListener(view -> {
                actionListener.onWishClick(position);
            });

            holder.quickShareLayout.setOnClickListener(view -> {
                actionListener.onShareClick(position);
            });

            // The same quantity string feeds both the stepper label and the trigger label.
            String qty = Integer.toString(product.getQuantity());
            Log.d("Quantity.... " , qty);
            holder.quantityText.setText(qty);
            holder.triggerQuantityText.setText(qty);

        } else if (layoutMode.equals("List")) {
            // List rows get a quantity stepper of their own that talks to the listener and does
            // not write to CartRepository.
            holder.listQuantityText.setText(product.getQuantity().toString());
            holder.listQuantityText.setOnClickListener(v -> {
            });
            // Adding needs every required option chosen; incrementQuantity returning false is
            // treated as the stock limit being reached.
            holder.plusIcon.setOnClickListener(v -> {

                if (allOptionsSelected(product)) {
                    if (product.incrementQuantity()) {
                        if (product.getAvailableQuantity() > 0) {
                            // The label is only refreshed while some quantity is still available,
                            // but the listener is told in both cases.
                            holder.listQuantityText.setText(product.getQuantity().toString());
                        }
                        actionListener.onCartUpdated(product, allOptionsSelected(product));
                    } else {
                        // The message uses the available quantity, so a limit of 3 reads "You can
                        // add only 3 item to the cart".
                        Toast.makeText(context, "You can add only " + product.getAvailableQuantity() + " item to the cart", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Kindly select the required option and add to cart", Toast.LENGTH_SHORT).show();
                }


            });
            // A failed decrement changes nothing; reaching 0 reports a removal and any other
            // result reports a quantity change.
            holder.minusIcon.setOnClickListener(v -> {
                if (allOptionsSelected(product)) {
                    if (product.decrementQuantity()) {
                        holder.listQuantityText.setText(product.getQuantity().toString());

                        if (product.getQuantity() == 0) {
                            actionListener.onProductRemoved(position);
                        } else {
                            actionListener.onQuantityChanged(position);
                        }
                    }
                } else {
                    Toast.makeText(context, "Kindly select the required option and add to cart", Toast.LENGTH_SHORT).show();
                }


            });
            holder.discountLayout.setOnClickListener(v -> {
            });

            // Products with options show the add-to-cart layout, and products without options show
            // the stepper directly.
            if (product.getOptions().size() > 0) {
                holder.addToCartLayout.setVisibility(View.VISIBLE);
                holder.minusPlusLayout.setVisibility(View.GONE);
            } else {
                holder.addToCartLayout.setVisibility(View.GONE);
                holder.minusPlusLayout.setVisibility(View.VISIBLE);
            }
            holder.listQuantityText.setText(product.getQuantity().toString());
            // The option text and spinner are hidden on every list bind, whatever an earlier bind
            // did.
            holder.selectedOptionText.setVisibility(View.GONE);
            holder.spinnerLayout.setVisibility(View.GONE);


        }

        // Both branches set gravity and alignment so a recycled view never keeps the other mode.
        if(centerContents){
            holder.productNameLayout.setGravity(Gravity.CENTER);
            holder.productName.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        }
        else{
            holder.productNameLayout.setGravity(Gravity.LEFT);
            holder.productName.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        }

        // VENDOR_TEXT_COLOR has to be a string that Color.parseColor accepts, such as "#RRGGBB",
        // because this call is not inside a try block.
        if(showVendor){
            holder.vendorText.setVisibility(View.VISIBLE);
            holder.vendorText.setText(product.getVendor());
            holder.vendorText.setTextColor(Color.parseColor(StoreConfig.VENDOR_TEXT_COLOR));
        } else {
            holder.vendorText.setVisibility(View.GONE);
        }

        if(showSubtitle){
            holder.subtitleText.setVisibility(View.VISIBLE);
            // Jsoup keeps only the text of the subtitle markup, so "<b>Fresh</b> daily" is shown
            // as "Fresh daily".
            String content = Jsoup.parse(product.getSubTitle()).text();
            holder.subtitleText.setText(content);
            holder.subtitleText.setTextColor(subtitleColor);
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }

        if(showOptionTitle){
            holder.selectedOptionTitle.setVisibility(View.VISIBLE);
            // Built from the option title in upper case, so a title of "kg" is shown as "PER KG".
            holder.selectedOptionTitle.setText("PER " + product.getOptionTitle().toUpperCase());
            holder.selectedOptionTitle.setTextColor(primaryTextColor);
        }
        else {
            holder.selectedOptionTitle.setVisibility(View.GONE);
        }

        holder.productName.setTextColor(primaryTextColor);

        holder.retailPrice.setTextColor(secondaryTextColor);
        holder.secondaryRetailPrice.setTextColor(secondaryTextColor);
        holder.sellingPrice.setTextColor(primaryTextColor);

        holder.productName.setText(product.getName());
		
		// Only called for values above 1, so lowering the setting back to 1 does not reset a
		// recycled view.
		if (nameLineCount > 1)
			holder.productName.setLines(nameLineCount);
		

        holder.parentLayout.setOnClickListener(view -> {
            actionListener.onProductClick(position);
        });

        // Only the disabled case sets a background; the enabled case keeps the template's
        // background.
        if(!showGridlines) {
            holder.parentLayout.setBackgroundColor(Color.WHITE);
        }

        // A null selling price leaves whatever text the view already had.
        if (product.getSellingPrice() != null){
            holder.sellingPrice.setText(PriceFormatter.formatPriceWithWholeOption(product.getSellingPrice(), decimalDisabled));
        }

        // Three cases: a zero selling price hides every price and discount view; a retail price
        // equal to or below the selling price hides the discount views; a higher retail price
        // shows it struck through together with the discount.
        if (product.getRetailPrice() != null) {
            if(product.getSellingPrice() == 0){
                holder.retailPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                // INVISIBLE keeps the view's space in the layout, unlike GONE, which the discount
                // case uses for it.
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.secondaryRetailPrice.setVisibility(View.GONE);
            } else if (product.getRetailPrice().equals(product.getSellingPrice()) || product.getRetailPrice() < product.getSellingPrice()) {

                holder.retailPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.secondaryRetailPrice.setVisibility(View.GONE);
            } else {

                holder.retailPrice.setVisibility(View.VISIBLE);
                holder.discountText.setVisibility(View.VISIBLE);
                holder.alternateDiscountText.setVisibility(View.VISIBLE);
                holder.heightMatcherText.setVisibility(View.GONE);

                if(verticalPriceDisplay){
                    holder.secondaryRetailPrice.setVisibility(View.VISIBLE);
                }
                //show retail price
                holder.retailPrice.setText(PriceFormatter.formatPriceWithWholeOption(product.getRetailPrice(), decimalDisabled));
                // Adds the strike-through flag with OR so the other paint flags already on the
                // view are kept.
                holder.retailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                //show secondary retail price
                holder.secondaryRetailPrice.setText(PriceFormatter.formatPriceWithWholeOption(product.getRetailPrice(), decimalDisabled));
                holder.secondaryRetailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // calculate and show discount
                float discount = (product.getRetailPrice() - product.getSellingPrice()) / product.getRetailPrice() * 100;
                holder.discountText.setText(PriceFormatter.formatDiscount(discount));

                // Padded with five spaces on each side to widen the badge around the text.
                holder.alternateDiscountText.setText("     "+PriceFormatter.formatDiscount(discount)+"     ");
            }


            // Inside a try so a color string that Color.parseColor rejects only prints a stack
            // trace and leaves the previous colors.
            try {
                holder.discountText.setTextColor(Color.parseColor(StoreConfig.DISCOUNT_TEXT_COLOR));

                holder.alternateDiscountText.setTextColor(Color.WHITE);
                Drawable discountBg = holder.alternateDiscountText.getBackground();
                // Only shape, gradient and plain color backgrounds are recolored; other drawable
                // types keep their color.
                if (discountBg instanceof ShapeDrawable) {
                    ((ShapeDrawable) discountBg).getPaint().setColor(Color.parseColor(StoreConfig.DISCOUNT_TEXT_COLOR));
                } else if (discountBg instanceof GradientDrawable) {
                    ((GradientDrawable) discountBg).setColor(Color.parseColor(StoreConfig.DISCOUNT_TEXT_COLOR));
                } else if (discountBg instanceof ColorDrawable) {
                    ((ColorDrawable) discountBg).setColor(Color.parseColor(StoreConfig.DISCOUNT_TEXT_COLOR));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // These setting checks run after the price branch, so a disabled setting hides its view
        // even when a discount exists.
        if (!showMrp) {
            holder.retailPrice.setVisibility(View.GONE);
        }

        if (!showDiscount) {
            holder.discountText.setVisibility(View.GONE);
        }

        if (!showSecondaryDiscount) {
            holder.alternateDiscountText.setVisibility(View.GONE);
            holder.heightMatcherText.setVisibility(View.GONE);
        }

        // Selling price visibility is decided again here, apart from the retail price check above.
        if(product.getSellingPrice() == 0){
            holder.sellingPrice.setVisibility(View.GONE);
        } else {
            holder.sellingPrice.setVisibility(View.VISIBLE);
        }

        // Any failure while sizing or loading the product image is logged and the rest of the bind
        // continues.
        try {

            // A positive height overrides the template's height for the image view.
            if (imageHeight > 0)
                holder.productImage.getLayoutParams().height = imageHeight;

            if(StoreConfig.PRODUCT_IMG_ASPECT_FILL){
                holder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // A 5dp padding is converted to pixels, and removeImagePadding then sets it to 0.
            double imageEdgePadding = 5.0;
            int finalImageEdgePadding = AppUtils.dpToPx(imageEdgePadding);

            if (removeImagePadding) {
                finalImageEdgePadding = 0;
            }

            holder.productImage.setPadding(finalImageEdgePadding, finalImageEdgePadding, finalImageEdgePadding, finalImageEdgePadding);

            Drawable placeholder = AppUtils.getPlaceholder(context, hidePlaceholderColor);
            f_2 options = new f_2().a((int) screenWidth, imageHeight).c().a(placeholder)
                    .a(com.bumptech.glide.load.n.j.a).a(j.HIGH).e().f();

            // An empty image URL loads the no_image drawable resource instead of a URL.
            if (product.getImageUrl().length() == 0) {
                e_2.e(this.context).a(R.drawable.no_image).a(c_2.c()).a(options).a(holder.productImage);
            } else {
                e_2.e(this.context)
                        .a(product.getImageUrl())
                        .a(c_2.c())
                        .a(options)
                        .a(holder.productImage);
            }

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }

        // overlay image drawn over the product image
        try{

            // Shows the overlay only when it has a URL; any exception in this block prints a stack
            // trace and leaves the overlay view as it was.
            if(product.overlayImage.url.length() > 0){

                int percentage = product.overlayImage.scalePrecentage;
                // With a screen width of 1080 and a scale of 20 this gives 216 pixels, and an
                // image height of 600 gives a percentageHeight of 120.
                int widthAndHeight = (int) screenWidth * percentage / 100;
                int percentageHeight = imageHeight * percentage / 100;     //will be used for only normal ratio images

                holder.overlayImage.getLayoutParams().width = widthAndHeight;

                // Square overlays use the width for the height as well; other overlays scale the
                // product image height instead.
                if (product.overlayImage.square) {
                    holder.overlayImage.getLayoutParams().height = widthAndHeight;
                } else {
                    holder.overlayImage.getLayoutParams().height = percentageHeight;
                }

                // Position 1 is top start, 2 is top end and 3 is center; any other value leaves
                // the gravity the view already had.
                switch (product.overlayImage.position) {
                    case 1:
                        ((FrameLayout.LayoutParams) holder.overlayImage.getLayoutParams())
                                .gravity = Gravity.TOP | Gravity.START;
                        break;
                    case 2:
                        ((FrameLayout.LayoutParams) holder.overlayImage.getLayoutParams())
                                .gravity = Gravity.TOP | Gravity.END;
                        break;
                    case 3:
                        ((FrameLayout.LayoutParams) holder.overlayImage.getLayoutParams())
                                .gravity = Gravity.CENTER;
                        break;
                }

                f_2 options = new f_2().a(widthAndHeight, widthAndHeight)
                        .c().a(com.bumptech.glide.load.n.j.a).a(j.HIGH).e().f();

                e_2.e(this.context)
                        .a(product.overlayImage.url)
                        .a(c_2.c())
                        .a(options)
                        .a(holder.overlayImage);

                // Made visible after the load is started so a recycled hidden overlay appears
                // again.
                holder.overlayImage.setVisibility(View.VISIBLE);

            } else {
                holder.overlayImage.setVisibility(View.GONE);
            }

        } catch(Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public int getCount() {

        return products.size();
    }

    @Override
    public Object getItem(int location) {
        return products.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (layoutMode.equals("Grid")) {
                convertView = inflater.inflate(R.layout.template_product_flat, null);
                holder = new ViewHolder();
                holder.productName = convertView.findViewById(R.id.product_text);
                holder.productImage = convertView.findViewById(R.id.product_image);
                holder.overlayImage = convertView.findViewById(R.id.overlay_image);
                holder.sellingPrice = convertView.findViewById(R.id.selling_price);
                holder.retailPrice = convertView.findViewById(R.id.retail_price);
                holder.secondaryRetailPrice = convertView.findViewById(R.id.secondary_retail_price);
                holder.vendorText = convertView.findViewById(R.id.vendor_text);
                holder.selectedOptionTitle = convertView.findViewById(R.id.selected_option_title_text);
                holder.subtitleText = convertView.findViewById(R.id.subtitle_text);

                LinearLayout priceLayout = convertView.findViewById(R.id.price_layout);
                holder.productNameLayout =  convertView.findViewById(R.id.product_name_layout);
                holder.quantityText = convertView.findViewById(R.id.quantity_text);
                holder.discountText = convertView.findViewById(R.id.discount_textview);
                holder.alternateDiscountText = convertView.findViewById(R.id.alternate_discount_textview);
                holder.heightMatcherText = convertView.findViewById(R.id.height_matcher_textview);

                holder.quickCartLayout = convertView.findViewById(R.id.quick_cart_layout);
                holder.quickWishLayout = convertView.findViewById(R.id.quick_wish_layout);
                holder.quickShareLayout = convertView.findViewById(R.id.quick_share_layout);

                holder.productLayout = convertView.findViewById(R.id.product_layout);

                holder.parentLayout = convertView.findViewById(R.id.parent);
                holder.outOfStockLayout = convertView.findViewById(R.id.outofstock_layout);
                holder.outOfStockText = convertView.findViewById(R.id.outofstock_text);

                holder.htmlCellLayout = convertView.findViewById(R.id.htmlcell_layout);
                holder.htmlCellContent = convertView.findViewById(R.id.htmlcell_content);

                holder.triggerPlusIcon = convertView.findViewById(R.id.trigger_plus_imageview);
                holder.plusIcon = convertView.findViewById(R.id.plusiv);
                holder.minusIcon = convertView.findViewById(R.id.minusiv);
                holder.minusPlusLayout = convertView.findViewById(R.id.minus_plus_layout);
                holder.plusMinusTriggerLayout = convertView.findViewById(R.id.plus_minus_trigger_layout);

                holder.minusContainer = convertView.findViewById(R.id.minus_container);
                holder.plusContainer = convertView.findViewById(R.id.plus_container);
                holder.triggerCardView = convertView.findViewById(R.id.trigger_card_view);
                holder.triggerQuantityText = convertView.findViewById(R.id.trigger_quantity_textview);


                convertView.setTag(holder);
            } else {
                // Any layoutMode other than "Grid" inflates the list template, whose holder fills
                // fewer fields, so the grid-only fields stay null for these rows.
                convertView = inflater.inflate(R.layout.template_product_list, null);
                holder = new ViewHolder();
                holder.productName = convertView.findViewById(R.id.product_text);
                holder.productImage = convertView.findViewById(R.id.product_image);
                holder.sellingPrice = convertView.findViewById(R.id.selling_price);
                holder.retailPrice = convertView.findViewById(R.id.retail_price);
                holder.discountLayout = convertView.findViewById(R.id.discount_layout);
                holder.selectedOptionText = convertView.findViewById(R.id.selected_option_textview);
                holder.spinnerLayout = convertView.findViewById(R.id.spinner_layout);
                holder.optionsSpinner = convertView.findViewById(R.id.options_spinner);
                holder.discountText = convertView.findViewById(R.id.discount_textview);
                holder.parentLayout = convertView.findViewById(R.id.parent);
                ListView variantsListView = convertView.findViewById(R.id.variants_listview);
                holder.plusIcon = convertView.findViewById(R.id.plus_iv);
                holder.minusIcon = convertView.findViewById(R.id.minus_iv);
                holder.listQuantityText = convertView.findViewById(R.id.quantity);
                holder.minusPlusLayout = convertView.findViewById(R.id.plus_minus_layout);
                holder.addToCartLayout = convertView.findViewById(R.id.add_to_cart_layout);

                // Starts the options spinner tag at -1.
                holder.optionsSpinner.setTag(-1);

                convertView.setTag(holder);
            }

        } else {
            // A recycled view carries the holder that was built when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        bindProduct(holder, position);

        // Runs after bindProduct because both set the quantity label and the stepper's visibility.
        bindPlusMinus(holder, position);

        try {
            // Without an html_cell entry the normal product row is returned unchanged.
            if (settingsJson == null || !settingsJson.has("html_cell")) {
                return convertView;
            }

            // The first position is handled first and returns, so with a single product position 0
            // gets only the first cell's HTML, not the last cell's.
            if (firstHtmlCellEnabled && position == 0) {
                String data = settingsJson.getJSONObject("html_cell").getJSONObject("first_cell").getString("html");
                // The viewport meta tag makes the WebView lay the markup out at the device width.
                data = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + data;

                holder.htmlCellLayout.setVisibility(View.VISIBLE);
                holder.htmlCellContent.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                // A tap on the HTML cell is reported as a product click at the same position.
                holder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onProductClick(position);
                        }
                    }
                });
                return convertView;
            }

            // Reached only when the first-cell branch did not return, and compared with the last
            // index, such as 9 for 10 products.
            if (lastHtmlCellEnabled && position == products.size() -1) {
                String data = settingsJson.getJSONObject("html_cell").getJSONObject("last_cell").getString("html");
                data = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + data;

                holder.htmlCellLayout.setVisibility(View.VISIBLE);
                holder.htmlCellContent.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                holder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onProductClick(position);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Replaces the list and the mode without calling notifyDataSetChanged, so the caller has to
     * trigger a redraw.
     */
    public void setData(List<Product2> p, String layoutMode) {
        products = p;
        this.layoutMode = layoutMode;
    }

    /**
     * Reads each key only when present; because one try surrounds them all, a key of the wrong
     * type stops every key after it, but the showMrp override and the stored settings object still
     * apply.
     */
    public void applySettings(JSONObject settings) {
        try {
            // showMrp is read only alongside showDiscount, and a missing showMrp stops the
            // remaining keys.
            if (settings.has("showDiscount")) {
                showDiscount = settings.getBoolean("showDiscount");
                showMrp = settings.getBoolean("showMrp");
            }

            if (settings.has("nameLineCount")) {
                nameLineCount = settings.getInt("nameLineCount");
            }

            // Read after nameLineCount, so namesLines wins when both keys are present.
            if (settings.has("namesLines")) {
                nameLineCount = settings.getInt("namesLines");
            }

            if (settings.has("imageHeight")) {
                imageHeight = settings.getInt("imageHeight");
                // The configured value is in dp and becomes pixels here.
                imageHeight = AppUtils.dpToPx(imageHeight);
            }

            // image height follows the screen width and the configured aspect ratio
            if (screenWidth > 0 && StoreConfig.PRODUCT_IMG_ASPECT_RATIO > 0) {
                // Overrides the imageHeight key once the screen width is known; a width of 1080
                // with a ratio of 1.25 gives 1350.
                imageHeight = (int) (screenWidth * StoreConfig.PRODUCT_IMG_ASPECT_RATIO);
            }

            if (settings.has("hide_placeholder_color")) {
                hidePlaceholderColor = settings.getBoolean("hide_placeholder_color");
            }


            if (settings.has("vertical_price_display")) {
                verticalPriceDisplay = settings.getBoolean("vertical_price_display");
            }


            if (settings.has("decimal_disabled")) {
                decimalDisabled = settings.getBoolean("decimal_disabled");
            }


            if (settings.has("outOfStockImage")) {
                // Writes the global StoreConfig flag, so it also changes behaviour outside this
                // adapter.
                StoreConfig.OUT_OF_STOCK_IMAGE = settings.getBoolean("outOfStockImage");
            }

            if (settings.has("hideOutOfStock")) {
                // Writes the global FeatureFlags value, which this adapter does not read itself.
                FeatureFlags.hideOutOfStockProducts = settings.getBoolean("hideOutOfStock");
            }

            if (settings.has("show_plus_minus")) {
                showPlusMinus = settings.getBoolean("show_plus_minus");
            }

            if (settings.has("show_vendor")) {
                showVendor = settings.getBoolean("show_vendor");
            }

            if (settings.has("center_contents")) {
                centerContents = settings.getBoolean("center_contents");
            }

            if (settings.has("show_subtitle")) {
                showSubtitle = settings.getBoolean("show_subtitle");
            }

            if (settings.has("show_option_title")) {
                showOptionTitle = settings.getBoolean("show_option_title");
            }

            if (settings.has("remove_image_padding")) {
                removeImagePadding = settings.getBoolean("remove_image_padding");
            }

            if (settings.has("html_cell")) {
                // Both first_cell and last_cell need an enabled entry; if either is missing, the
                // exception skips every key read after this one.
                firstHtmlCellEnabled = settings.getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                lastHtmlCellEnabled = settings.getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");
            }

            if (settings.has("show_secondary_discount")) {
                showSecondaryDiscount = settings.getBoolean("show_secondary_discount");
            }

            if (settings.has("show_gridlines")) {
                showGridlines = settings.getBoolean("show_gridlines");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (verticalPriceDisplay) {
            // Vertical price display hides the main retail price, since bindProduct shows the
            // secondary one instead.
            showMrp = false;
        }

        // Stored even when parsing failed partway, so getView can still read html_cell from it.
        settingsJson = settings;
    }

    /**
     * Caches child views for one inflated row; the grid template fills the quick actions, stepper,
     * overlay and HTML cell fields, and the list template fills the spinner, discount and
     * add-to-cart fields.
     */
    static class ViewHolder {
        FontTextView productName, retailPrice, sellingPrice, secondaryRetailPrice, vendorText, subtitleText, selectedOptionTitle,
                discountText, alternateDiscountText, heightMatcherText, selectedOptionText, listQuantityText, quantityText, outOfStockText, triggerQuantityText;

        ImageView productImage, overlayImage, plusIcon, minusIcon, triggerPlusIcon;

        FrameLayout spinnerLayout, discountLayout, parentLayout, addToCartLayout, plusMinusTriggerLayout, minusContainer, plusContainer,
        outOfStockLayout;

        AppCompatSpinner optionsSpinner;

        LinearLayout minusPlusLayout, quickCartLayout, quickWishLayout, quickShareLayout, productLayout, productNameLayout;

        LinearLayout htmlCellLayout;

        WebView htmlCellContent;

        CardView triggerCardView;
    }

    /**
     * Callbacks by which the adapter reports taps and cart changes to its host; the adapter itself
     * does not reload the list on any of them.
     */
    public interface ProductActionListener {
        void onProductClick(int position);

        void onCartUpdated(Product2 product, boolean selectedOptions);

        void onProductRemoved(int position);

        void onWishClick(int position);

        void onShareClick(int position);

        void onQuantityChanged(int position);
    }

    public void setActionListener(ProductActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * True when every option either has a selected value or is optional; a product with no options
     * returns true, and one unselected required option, such as size, returns false.
     */
    private boolean allOptionsSelected(Product2 product) {
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() != null) {
                continue;
            }

            if (!option.getOptional()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the colors for the next bind only; rows already on screen keep their colors until
     * they are bound again.
     */
    void setTextColors(ColorStateList primaryTextColor, ColorStateList subtitleColor, ColorStateList secondaryTextColor, ColorStateList colorStateList) {
        this.primaryTextColor = primaryTextColor;

        this.subtitleColor = subtitleColor;

        this.secondaryTextColor = secondaryTextColor;
    }

    /**
     * Half alpha on the product marks the row that is editing its quantity, and the stepper takes
     * the place of the trigger.
     */
    private void showQuantityState(ViewHolder holder) {
        holder.productLayout.setAlpha(0.5f);
        holder.minusPlusLayout.setVisibility(View.VISIBLE);
        holder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the cart quantity, then, only when showPlusMinus is set, tints the stepper, picks
     * the state from selectedPosition and wires the trigger, minus and plus taps. Any exception,
     * such as a bad BUY_BUTTON_COLOR, stops the rest of this binding.
     */
    private void bindPlusMinus(final ViewHolder holder, final int position) {
        try {
            final Product2 product = products.get(position);

            int record = CartRepository.getCartQuantity(product, MyApplication.getInstance().database);
            product.setQuantity(record);

            // Returns before any listener is attached, so these stepper views keep whatever
            // handlers an earlier bind gave them.
            if (!showPlusMinus) {
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                return;
            }

            refreshQuantity(holder, product);

            holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            holder.triggerCardView.setCardBackgroundColor(Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));

            DrawableCompat.setTint(holder.plusIcon.getDrawable(),
                    Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));
            DrawableCompat.setTint(holder.minusIcon.getDrawable(),
                    Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));

            holder.productLayout.setAlpha(1f);
            // Only the selected row shows the stepper; every other row falls back to the add
            // trigger.
            if (position == selectedPosition) {
                showQuantityState(holder);

            } else {
                showAddToCartState(holder);

            }

            // A product not yet in the cart gets one unit added first; the row then becomes the
            // selected one and every row is redrawn, which returns the previously selected row to
            // the trigger.
            holder.plusMinusTriggerLayout.setOnClickListener(v -> {
                try {
                    if (product.quantity == 0) {
                        addToCart(holder, product);
                    }
                    selectedPosition = position;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Tapping the stepper background clears the selection for all rows.
            holder.minusPlusLayout.setOnClickListener(v -> {
                try {
                    selectedPosition = -1;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Reaching 0 removes the product from the repository, clears the selection and reports
            // the removal; a higher count is saved and reported as a cart update. A false
            // decrement or unselected options change nothing.
            holder.minusContainer.setOnClickListener(v -> {
                try {
                    if (allOptionsSelected(product)) {
                        if (product.decrementQuantity()) {
                            if (product.getQuantity() == 0) {
                                selectedPosition = -1;
                                notifyDataSetChanged();
                                CartRepository.removeItem(product);
                                NotificationTags.trackCartRemove(product);
                                NotificationTags.updateCartItemTag(context);

                                String  toastMessage = LanguageManager.translateOrDefault("static_key_toast_remove_cart",
                                        "Product is removed from cart");
                                showToast(toastMessage);
                                actionListener.onProductRemoved(position);
                            } else if (product.getQuantity() != 0) {
                                CartRepository.updateCartItem(product);
                                actionListener.onCartUpdated(product, allOptionsSelected(product));

                                // The count replaces the {{count}} placeholder, so 3 units read
                                // "You have 3 units of this product".
                                String  toastMessage = LanguageManager.translateOrDefault("static_key_toast_update_cart",
                                        "You have {{count}} units of this product").replace("{{count}}",
                                        product.quantity.toString());
                                showToast(toastMessage);
                            }
                            refreshQuantity(holder, product);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The plus button uses the same addToCart path as the first trigger tap.
            holder.plusContainer.setOnClickListener((View v) -> {
                addToCart(holder, product);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both quantity labels, shows the count instead of the plus icon when above 0, collapses
     * the stepper at 0, and shows a delete icon on minus when exactly one unit is left.
     */
    private void refreshQuantity(ViewHolder holder, Product2 product){
        try {
            String qty = Integer.toString(product.getQuantity());
            holder.quantityText.setText(qty);
            holder.triggerQuantityText.setText(qty);
            if(product.quantity > 0){
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusIcon.setVisibility(View.GONE);
            } else {
                holder.triggerQuantityText.setVisibility(View.GONE);
                holder.triggerPlusIcon.setVisibility(View.VISIBLE);
            }
            // At 0 the stepper collapses even for the selected row, since nothing is left to
            // decrease.
            if (product.getQuantity() == 0) {
                holder.productLayout.setAlpha(1f);
                holder.minusPlusLayout.setVisibility(View.GONE);
                holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            } else if (product.getQuantity() != 0) {
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusIcon.setVisibility(View.GONE);
            }
            // A fresh drawable is set on each call, so the tint has to be applied again; both SDK
            // branches load the same icons, only through different getDrawable methods.
            if (product.getQuantity() == 1) {
                // show delete icon
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.minusIcon.setImageDrawable(context.getDrawable(R.drawable.ic_delete));

                    DrawableCompat.setTint(holder.minusIcon.getDrawable(),
                                    Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));
                }
                else {
                    holder.minusIcon.setImageDrawable(context.getResources().
                            getDrawable(R.drawable.ic_delete));

                    DrawableCompat.setTint(holder.minusIcon.getDrawable(),
                            Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.minusIcon.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_outline));

                    DrawableCompat.setTint(holder.minusIcon.getDrawable(),
                            Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));

                }
                else {
                    holder.minusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remove_circle_outline));

                    DrawableCompat.setTint(holder.minusIcon.getDrawable(),
                            Color.parseColor(StoreConfig.BUY_BUTTON_COLOR));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the previous toast so quick taps replace the message instead of queueing several.
     */
    private void showToast(String toastMessage){
        try {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT);
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores full alpha and shows the add trigger in place of the stepper.
     */
    private void showAddToCartState(ViewHolder holder) {

        holder.productLayout.setAlpha(1f);
        holder.minusPlusLayout.setVisibility(View.GONE);
        holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing happens unless the required options are chosen. A false return from
     * incrementQuantity shows the limited-stock toast. An existing cart entry is updated,
     * otherwise the product is added, and the added toast shows only if addToCart returns true.
     */
    private void addToCart(ViewHolder holder, Product2 product) {
        try {
            if (allOptionsSelected(product)) {
                if (product.incrementQuantity()) {
                    // Whether a cart entry exists decides between updating it and inserting a new
                    // one, and both store the quantity just incremented.
                    if (CartRepository.existsInCart(product, MyApplication.getInstance().database)) {
                        CartRepository.updateCartItem(product);

                        String  toastMessage = LanguageManager.translateOrDefault("static_key_toast_update_cart",
                                "You have {{count}} units of this product").replace("{{count}}",
                                product.quantity.toString());
                        showToast(toastMessage);
                    }
                    else if (CartRepository.addToCart(product, MyApplication.getInstance().database)) {
                        String  toastMessage = LanguageManager.translateOrDefault("static_key_toast_add_cart",
                                "Product has been added to your Cart");
                        showToast(toastMessage);
                    }
                    // These run after either the update or the add branch, even when addToCart
                    // returned false.
                    refreshQuantity(holder, product);
                    actionListener.onCartUpdated(product, allOptionsSelected(product));
                    NotificationTags.addCartItemTag(product);
                }else{
                    // Shown when incrementQuantity returns false.
                    String  toastMessage = LanguageManager.translateOrDefault("static_key_toast_no_stock",
                            "Limited stock available. Please use our search for more products");
                    showToast(toastMessage);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
