/*
 * Builds the swipeable product cards shown during a live sale and handles their buying actions.
 * instantiateItem inflates a card and fills the title, image, prices and option summary. It sets
 * the cart label and the "coming soon" overlay, then attaches a ProductOptionAdapter whose
 * listeners (from bindOptionListeners) change the product's selection, matched variant, stock row
 * and prices as the user picks values. The add-to-cart button hands the product to the hosting
 * AgoraLiveAudienceActivity. The direct-buy button builds a cart URL from the product's variant id
 * and quantity, wraps it in an Order and opens checkout. Product models from items are changed in
 * place, and each page creation resets the quantity to 1 and stamps the campaign id.
 */
package app.live.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.OptionValue;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.ProductVariant;
import app.media.loader.ImagePriority;
import app.media.loader.ImageRequestManager;
import app.media.loader.request.ImageOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.AgoraLiveAudienceActivity;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.horizontalview.ProductOptionAdapter;
import com.qualaro.widget.other.FontTextView;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pager of product cards for a live session. Each page is inflated in instantiateItem and removed
 * in destroyItem. Each product's Dpo option is kept per product, for every adapter over it;
 * sellingPrice and variantMatched are shared by all pages, so the last page bound or touched
 * decides their value.
 */
public class LiveProductPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Product2> items;

    /**
     * Used only to ask CartRepository whether a product is already in the cart, which chooses the
     * buy button label.
     */
    DatabaseHelper cartHelper;
    String campaignId;
    boolean showBuyNow;

    /**
     * Weak keys mean an entry lasts only while the product object is still reachable elsewhere,
     * such as through the items list.
     */
    static final Map<Product2, ProductOption> dpoOptions = new WeakHashMap<>();
    /**
     * Highest position shown without an overlay; with limitIndex 2, positions 0 to 2 are clear and
     * 3 onward get the blur and "coming soon" label, while -1 covers every page.
     */
    int limitIndex = -1;
    Float sellingPrice = 0F;

    /**
     * selectVariant resets this to false at each call and sets it true only when a variant title
     * matches the selected options.
     */
    boolean variantMatched = true;

    public LiveProductPagerAdapter(Context context, List<Product2> items,
                                   int limitIndex, DatabaseHelper cartHelper,
                                   boolean showBuyNow, String campaignId) {
        this.context = context;
        this.items = items;
        this.limitIndex = limitIndex;
        this.showBuyNow = showBuyNow;
        this.cartHelper = cartHelper;
        this.campaignId = campaignId;
    }

    /**
     * Builds a title from the selected values of the non-custom options and looks for a variant
     * with that title, ignoring case; on a match it copies that variant's selling and retail
     * prices onto the product. Values are joined by " / ", so Red and M give " Red / M /", and the
     * substring trims this to "Red / M". With quantity breaks on and quantity 3, each value gains
     * " 3+", giving "Red 3+ / M 3+".
     */
    private void selectVariant(Product2 model, FontTextView tvBuyNow,
                               LinearLayout llOutofstock, LinearLayout llBuyNow) {
        try {
            sellingPrice = model.getSellingPrice();
            variantMatched = false;
            model.setSellingPrice(sellingPrice);
            String optionTitle = "";
            if (model.isAllOptionsSelected()) {
                for (ProductOption option : model.getOptions()) {
                    if (option.isCustomOption()) continue;
                    String value = option.getSelectedOptionValue().getName();
                    if (FeatureFlags.quantityBreaksEnabled && model.quantity.intValue() > 1)
                        value = value + " " + model.quantity + "+";
                    optionTitle = optionTitle + " " + value + " /";
                }
                optionTitle = optionTitle.substring(1, optionTitle.length() - 2);
            }
            for (ProductVariant variant : model.getVariants()) {
                if (variant.getVariantTitle().equalsIgnoreCase(optionTitle)) {
                    variantMatched = true;
                    updateBuyButton(model, tvBuyNow, llOutofstock, llBuyNow);
                    model.setSellingPrice(variant.getSellingPrice());
                    model.setRetailPrice(variant.getRetailPrice());
                    break;
                }
            }
            // When a full title was built but matched no variant, the buy row is still refreshed;
            // when not all options are chosen, the title stays empty and nothing more happens
            // here.
            if (optionTitle.length() > 0 && !variantMatched)
                updateBuyButton(model, tvBuyNow, llOutofstock, llBuyNow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are plain views, so removing the view that instantiateItem returned is the whole
        // cleanup; isViewFromObject depends on that same object identity.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without attaching and added to the container below, so the returned object is
        // the page view itself, as isViewFromObject expects.
        ViewGroup rrlItem = (ViewGroup) layoutInflater.inflate(R.layout.horrizontal_product_repeat_list, container, false);
        TextView tvProductTitle = rrlItem.findViewById(R.id.product_title);
        ImageView ivProductImage = rrlItem.findViewById(R.id.product_image);
        FontTextView tvRetailPrice = rrlItem.findViewById(R.id.retail_price_text_horrizontal);
        FontTextView tvSellingPrice = rrlItem.findViewById(R.id.selling_text_horrizontal);
        FontTextView tvDiscountText = rrlItem.findViewById(R.id.discount_text_horrizontal);
        CardView cvProductCard = rrlItem.findViewById(R.id.cvProductCard);
        FontTextView tvBuyNow = rrlItem.findViewById(R.id.buy_now_text);
        FontTextView tvBuyDirect = rrlItem.findViewById(R.id.buy_now_text_direct);

        // Both buy buttons start hidden, and showBuyNow then reveals exactly one: add-to-cart when
        // true, direct buy when false.
        tvBuyDirect.setVisibility(View.GONE);
        tvBuyNow.setVisibility(View.GONE);

        FontTextView tvSelectOption = rrlItem.findViewById(R.id.select_option);
        LinearLayout llOptions = rrlItem.findViewById(R.id.size_linear);
        LinearLayout llBuyNow = rrlItem.findViewById(R.id.buy_now_linear);
        LinearLayout llOutofstock = rrlItem.findViewById(R.id.llOutofstock);
        ListView optionsListView = rrlItem.findViewById(R.id.variants_listview);

        TextView tvComingSoon = rrlItem.findViewById(R.id.tvComingSoon);
        ImageView blurView = rrlItem.findViewById(R.id.blurView);

        container.addView(rrlItem);
        tvProductTitle.setText(items.get(position).getName());

        final Product2 model = items.get(position);

        if (showBuyNow) {
            tvBuyDirect.setVisibility(View.GONE);
            tvBuyNow.setVisibility(View.VISIBLE);

        } else {
            tvBuyDirect.setVisibility(View.VISIBLE);
            tvBuyNow.setVisibility(View.GONE);

        }

        //Show Cart Status
        boolean alreadyAdded = CartRepository.existsInCart(model, cartHelper);
        if (alreadyAdded) {
            tvBuyNow.setText(context.getResources().getString(R.string.view_in_cart_button_title));
        } else {
            tvBuyNow.setText(context.getResources().getString(R.string.add_cart_button_title));
        }

        // A limitIndex of -1 covers every page; otherwise only positions after limitIndex are
        // covered.
        if (limitIndex != -1) {
            if (position <= limitIndex) {
                blurView.setVisibility(View.GONE);
                tvComingSoon.setVisibility(View.GONE);
            } else {
                blurView.setVisibility(View.VISIBLE);
                tvComingSoon.setVisibility(View.VISIBLE);
            }
        } else {
            blurView.setVisibility(View.VISIBLE);
            tvComingSoon.setVisibility(View.VISIBLE);
        }
        try {
            // The image is cropped to 140dp square, shows a random palette colour while loading,
            // is cached on disk in every form and loads at high priority.
            final ImageOptions options = new ImageOptions()
                    .centerCrop()
                    .override(AppUtils.dpToPx(140.0), AppUtils.dpToPx(140.0))
                    .placeholder(AppUtils.randomPaletteColor())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(ImagePriority.HIGH)
                    .dontTransform()
                    .dontAnimate();

            ImageRequestManager.with(context).load(items.get(position).getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(ivProductImage);

            // Kept inside the try, so a failure in the image load or the option summary is only
            // logged, and the price and button setup below still runs.
            addOptionViews(llOptions, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set before the discount check so the selling price shows even when the retail and
        // discount views end up hidden.
        tvSellingPrice.setText(PriceFormatter.formatPrice(model.sellingPrice));
        Float retailPrice = model.getRetailPrice();
        Float sellingPrice = model.getSellingPrice();
        // The discount shows only when the retail price is nonzero, differs from the selling price
        // and is not below it. For example, retail 1000 and selling 750 give (1000-750)/1000*100 =
        // 25. Retail 500 and selling 600 hide both the retail and the discount views.
        if (!Objects.equals(retailPrice, sellingPrice) && retailPrice != 0 && !(retailPrice < sellingPrice)) {
            float discount;
            DecimalFormat df = new DecimalFormat("#");
            df.setRoundingMode(RoundingMode.CEILING);
            tvRetailPrice.setVisibility(View.VISIBLE);
            tvDiscountText.setVisibility(View.VISIBLE);
            tvRetailPrice.setText(PriceFormatter.formatPrice(retailPrice));
            tvSellingPrice.setText(PriceFormatter.formatPrice(sellingPrice));
            discount = (((retailPrice - sellingPrice) / retailPrice) * 100);
            if (discount > 0) {
                tvDiscountText.setText(PriceFormatter.formatDiscount(discount));
            } else {
                tvRetailPrice.setVisibility(View.GONE);
                tvDiscountText.setVisibility(View.GONE);
            }
        } else {
            tvRetailPrice.setVisibility(View.GONE);
            tvDiscountText.setVisibility(View.GONE);
        }

        // The option adapter gets the same product object held in items, so choices made in the
        // list change the model that the buttons and checkout read.
        ProductOptionAdapter productOptionAdapter = new ProductOptionAdapter(context,
                items.get(position), false, new JSONObject(), "LiveSale");
        optionsListView.setAdapter(productOptionAdapter);
        productOptionAdapter.notifyDataSetChanged();

        // Runs on every page creation, so a page rebuilt by the pager starts again at quantity 1.
        // This also runs before checkout reads the quantity for the cart URL.
        items.get(position).setQuantity(1);
        items.get(position).setCampaignId(campaignId);

        // For KartRocket and Opencart this also takes the Dpo option out of the product's options
        // before the list first lays out.
        bindOptionListeners(items.get(position), productOptionAdapter, tvBuyNow, llOutofstock, llBuyNow, tvRetailPrice, tvDiscountText, tvSellingPrice);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            optionsListView.setNestedScrollingEnabled(false);
        }

        // Needs the context to be an AgoraLiveAudienceActivity, otherwise a tap throws
        // ClassCastException; the product's Dpo option is looked up at tap time and is null for
        // products without one.
        tvBuyNow.setOnClickListener(view -> {
            ((AgoraLiveAudienceActivity) context).addToCart(items.get(position),dpoOptions.get(items.get(position)),position);
        });

        tvBuyDirect.setOnClickListener(view -> {
            // Marks the checkout as coming from a live video sale before the single-product order
            // is built.
            AppConstants.IS_LIVE_VIDEO_SALE = true;
            Boolean alreadyAdded2 = true;
            ArrayList<Product2> orderedProducts = new ArrayList<Product2>();
            orderedProducts.add(model);

            buildCheckoutUrl(orderedProducts);

            // The order carries the product's current selling price, so a variant chosen earlier
            // through the Shopify listener, which copies variant prices onto the model, is already
            // reflected here.
            Order order = new Order();
            order.setOrderedItems(orderedProducts);
            order.setTotalPrice(model.sellingPrice);
            order.setCampaignID(model.campaignId);
            order.shopifyWebCheckoutURL = buildCheckoutUrl(orderedProducts);
            order.generateRandomOrderID();
            placeOrder(order);

        });


        //If no options and 0 quantity when render the product show out of stock
        if (items.get(position).options.size() == 0 && items.get(position).getAvailableQuantity().intValue() <= 0){
            llOutofstock.setVisibility(View.VISIBLE);
            llBuyNow.setVisibility(View.GONE);
        }

        // The strike-through flag is added to the existing paint flags so other text styling stays
        // in place.
        tvDiscountText.setTextColor(Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
        tvRetailPrice.setPaintFlags(tvRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productOptionAdapter.notifyDataSetChanged();
        return rrlItem;
    }

    /**
     * Rebuilds one summary view per option showing its name and current value. The container
     * height is set to 70 when there are more than two options and 120 otherwise, in raw pixels,
     * with full width from -1. It is set again on every pass with the same value.
     */
    private void addOptionViews(LinearLayout llOptions, int position) {
        llOptions.removeAllViews();
        for (ProductOption option : items.get(position).getOptions()) {
            if (items.get(position).getOptions().size() > 2) {
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, 70);
                llOptions.setLayoutParams(params);
            } else {
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, 120);
                llOptions.setLayoutParams(params);
            }
            View optionView = createOptionView(option);
            llOptions.addView(optionView);
        }
    }

    @SuppressLint("SetTextI18n")
    private View createOptionView(ProductOption option) {
        View optionView = View.inflate(context, R.layout.options_view_layout, null);
        FontTextView tvSelectedValue = optionView.findViewById(R.id.selected_option_value);
        FontTextView fontTextView = optionView.findViewById(R.id.option_name);

        fontTextView.setText(option.getName());
        tvSelectedValue.setText(option.getSelectedOptionValue().getName());
        return optionView;
    }

    /**
     * Wires the option list according to the store platform. Shopify gets a select listener that
     * updates the model, stock row and prices. KartRocket and Opencart pull out the Dpo option and
     * get a value listener that only changes selections. Any other platform gets no listener, and
     * products with null options are skipped entirely.
     */
    private void bindOptionListeners(final Product2 model, ProductOptionAdapter productOptionAdapter, FontTextView tvBuyButton, LinearLayout llOutofStock, LinearLayout llBuyNow, FontTextView tvMrp, FontTextView tvSpecialDiscount, FontTextView tvSelling) {
        if (model.getOptions() != null) {
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                productOptionAdapter.setOptionSelectListener((option, value, pos, valueIndex) -> {
                    if (option != null && value != null) {
                        try {
                            model.getOptions().get(pos).setSelectedOptionValue(value);
                            // Custom options do not choose a variant; their choice is stored in
                            // customAttributes under the option name, as the value index for
                            // checkbox options and as the value name for other types, which also
                            // refresh the buy row.
                            if (option.isCustomOption()) {
                                if (model.customAttributes == null) model.customAttributes = new JSONObject();

                                if (option.getType().equalsIgnoreCase("checkbox")) {
                                    model.customAttributes.put(option.getName(), valueIndex);
                                } else {
                                    model.customAttributes.put(option.getName(), value.getName());
                                    //Show Stock
                                    updateBuyButton(model, tvBuyButton, llOutofStock, llBuyNow);
                                }
                                // A value that carries a hidden product appends a record to the
                                // vjr_hidden_products array in customAttributes. The record holds
                                // the product id, the option string, the option title as
                                // option_value and the price as text, and the array is created on
                                // first use.
                                if (null != value.getHiddenProduct()) {
                                    JSONArray hiddenProductsArray = new JSONArray();
                                    if (model.customAttributes.has("vjr_hidden_products")) {
                                        hiddenProductsArray = model.customAttributes.getJSONArray("vjr_hidden_products");
                                    }
                                    Product2 hiddenProduct = value.getHiddenProduct();
                                    JSONObject product = new JSONObject();
                                    product.put("product_id", hiddenProduct.productID);
                                    product.put("option_string", hiddenProduct.optionString);
                                    product.put("option_value", hiddenProduct.optionTitle);
                                    product.put("price", hiddenProduct.sellingPrice + "");
                                    // An entry is skipped only when one existing entry already
                                    // has the same product id and option string.
                                    if (!containsHiddenProduct(hiddenProductsArray, hiddenProduct)) {
                                        hiddenProductsArray.put(product);
                                    }
                                    model.customAttributes.put("vjr_hidden_products", hiddenProductsArray);

                                }
                            } else {
                                // Regular options record stock, derive the option string and title
                                // from the matching variant, then refresh the buy row, match the
                                // variant again for prices, and redraw the prices.
                                // applySelectedOptions must run first, because updateBuyButton
                                // compares optionTitle with variant titles.
                                model.setIsStockAvailable(value.isStockAvailable());
                                if (model.getOptions() != null) {
                                    if (model.getOptions().size() > 0)
                                        applySelectedOptions(model);
                                } else {
                                    model.setOptionString("");
                                    model.setOptionTitle("");
                                }
                                updateBuyButton(model, tvBuyButton, llOutofStock, llBuyNow);
                                selectVariant(model, tvBuyButton, llOutofStock, llBuyNow);
                                updatePriceViews(model, tvMrp, tvSpecialDiscount, tvSelling);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null option or value clears the product's option title and the
                        // selection at that position.
                        model.setOptionTitle("");
                        model.getOptions().get(pos).setSelectedOptionValue(null);
                    }
                });
            }
            else if ((AppConstants.STORE_PLATFORM.equals("KartRocket"))||(AppConstants.STORE_PLATFORM.equals("Opencart"))) {
                // KartRocket/Opencart: the option named "Dpo" is taken out of the product's
                // options and handed to the adapter and to addToCart on its own, kept per product.
                // A product without one gets none.
                for (int i = 0; i < model.getOptions().size(); i++) {

                    if (model.getOptions().get(i).getName().equals("Dpo")) {
                        dpoOptions.put(model, model.getOptions().get(i));
                        model.getOptions().remove(i);
                    }
                }
                // Hands the adapter the product's Dpo option, or null when it has none, so the
                // adapter can show it apart from the remaining options.
                productOptionAdapter.setSelectedOption(dpoOptions.get(model));

                productOptionAdapter.setValueListener(new ProductOptionAdapter.OptionValueListener() {
                    @Override
                    public void onValueSelected(ProductOption option, OptionValue value, int pos) {
                        if (option != null && value != null) {
                            if (model.getOptions().get(pos).getSelectedOptionValue() == value) {
                                // Selecting the same value again clears it
                                model.getOptions().get(pos).setSelectedOptionValue(null);

                            } else {
                                model.getOptions().get(pos).setSelectedOptionValue(value);
                            }
                        } else {
                            model.setOptionTitle("");
                            model.getOptions().get(pos).setSelectedOptionValue(null);
                        }
                    }

                    @Override
                    public void onValueDeselected(ProductOption option, OptionValue value, int pos) {
                        if (option != null && value != null) {
                            try {
                                model.getOptions().get(pos).setSelectedOptionValue(value);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            model.setOptionTitle("");
                            model.getOptions().get(pos).setSelectedOptionValue(null);
                        }
                    }
                });

            }
            // Refreshes the list after listeners are attached and, for KartRocket and Opencart,
            // after the Dpo option has been removed.
            productOptionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the buy row, then swaps it for the out-of-stock row when the matched variant (or,
     * without options, the product) has quantity 0 or less.
     */
    private void updateBuyButton(Product2 model, FontTextView tvBuyButton, LinearLayout llOutofStock, LinearLayout llBuyNow) {
        llBuyNow.setVisibility(View.VISIBLE);
        llOutofStock.setVisibility(View.GONE);
        if (model.isHasOptions()) {
            Log.d("Print... data", model.optionTitle);
            for (int i = 0; i < model.variants.size(); i++) {
                // optionTitle comes from applyVariantByTitle and is compared ignoring case; a
                // title that matches no variant leaves the buy row visible.
                if (model.variants.get(i).variantTitle.equalsIgnoreCase(model.optionTitle)) {
                    if (model.variants.get(i).getAvailableQuantity().intValue() <= 0) {
                        llOutofStock.setVisibility(View.VISIBLE);
                        llBuyNow.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }else{
            if(model.getAvailableQuantity().intValue() <= 0 ){
                llOutofStock.setVisibility(View.VISIBLE);
                llBuyNow.setVisibility(View.GONE);
            }
        }
        //Show Cart Status
        boolean alreadyAdded1 = CartRepository.existsInCart(model, cartHelper);
        // The label is recomputed from cart state on every call, so it follows the cart at the
        // moment of the last option change.
        if (alreadyAdded1) {
            tvBuyButton.setText("View in cart");
        } else {
            tvBuyButton.setText("Add to cart");
        }
    }

    /**
     * Only when every option has a value does this build the same " / "-joined title as
     * selectVariant, for example "Blue / L", and, for Shopify only, apply the variant with that
     * title.
     */
    private void applySelectedOptions(Product2 product) {
        if (product.isAllOptionsSelected()) {
            String optionTitle = "";
            for (ProductOption option : product.getOptions()) {
                if (option.isCustomOption()) continue;
                String value = option.getSelectedOptionValue().getName();
                if (FeatureFlags.quantityBreaksEnabled && product.quantity.intValue() > 1)
                    value = value + " " + product.quantity + "+";
                optionTitle = optionTitle + " " + value + " /";
            }
            if (optionTitle.length() > 0) {
                if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    optionTitle = optionTitle.substring(1, optionTitle.length() - 2);
                    optionTitle = optionTitle.trim();
                    applyVariantByTitle(optionTitle, product);
                }
            }
        }
    }

    /**
     * Copies the first variant whose title matches, ignoring case, onto the product: its id
     * becomes optionString, and its stock flag, quantity, sku, barcode and message are copied
     * along with the title. With no match the product is left unchanged.
     */
    private void applyVariantByTitle(String title, Product2 product) {
        Log.d("Print the String---> ", title);
        for (ProductVariant variant : product.getVariants()) {
            if (variant.getVariantTitle().toLowerCase().equalsIgnoreCase(title.toLowerCase())) {
                product.optionString = variant.variantId;
                product.optionTitle = title;
                product.isStockAvailable = variant.isStockAvailable();
                product.availableQuantity = variant.availableQuantity;
                product.sku = variant.sku;
                product.barcode = variant.barcode;
                product.variantBasedMessage = variant.variantBasedMessage;
                break;
            }
        }
    }

    /**
     * Builds a cart path on the Shopify domain with one "variantId:quantity," entry per product,
     * then "?" and, when a storefront token is set, an access_token parameter. For example, one
     * product with variant 123 and quantity 1 gives "/cart/123:1,?".
     */
    private String buildCheckoutUrl(List<Product2> products) {
        StringBuilder url = new StringBuilder();
        url.append("https://" + AppConstants.SHOPIFY_DOMAIN + "/cart/");
        for (Product2 item : products) {
            final String variantID = extractVariantId(item.optionString);
            url.append(variantID + ":" + item.quantity + ",");
        }
        url.append("?");
        if (AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN != null && AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN.length() > 0) {
            url.append("&access_token=" + AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN);
        }
        return url.toString();
    }

    /**
     * Decodes the id as base64. When the text contains ProductVariant, the part after
     * "/ProductVariant/" is used, so text ending in "/ProductVariant/123" yields "123". Otherwise,
     * or on a decode error, the input comes back unchanged.
     */
    private String extractVariantId(String variantId) {
        String id = variantId;
        try {
            byte[] data = Base64.decode(variantId, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);
            if (text.contains("ProductVariant")) {
                id = text.split("/ProductVariant/")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Entries that are not JSON objects are skipped, and Objects.equals lets a null product id or
     * option string match a stored null.
     */
    private boolean containsHiddenProduct(JSONArray array, Product2 hiddenProduct) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null && Objects.equals(entry.opt("product_id"), hiddenProduct.productID)
                    && Objects.equals(entry.opt("option_string"), hiddenProduct.optionString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the order as the current one and records the checkout event before opening the
     * checkout screen; any exception is only logged, and the user stays on the page.
     */
    private void placeOrder(Order order) {
        try {
            FeatureFlags.setCurrentOrder(order);
            AnalyticsHelper.trackCheckout(order, 1, context);

            NavigationHelper.openCheckout(order, context,true);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies the same discount rule as instantiateItem, after selectVariant has copied the
     * matched variant's prices onto the model. The selling price is set again at the end so it
     * updates even when the discount views are hidden.
     */
    private void updatePriceViews(Product2 model, FontTextView txtPrice, FontTextView txtDiscount, FontTextView txtSellingPrice) {
        try {

            Float retailPrice = model.getRetailPrice();
            Float sellingPrice = model.getSellingPrice();
            if (retailPrice != sellingPrice && retailPrice != 0 && !(retailPrice < sellingPrice)) {
                float discount;
                DecimalFormat df = new DecimalFormat("#");
                df.setRoundingMode(RoundingMode.CEILING);

                txtPrice.setVisibility(View.VISIBLE);
                txtDiscount.setVisibility(View.VISIBLE);

                txtPrice.setText(PriceFormatter.formatPrice(retailPrice));
                txtSellingPrice.setText(PriceFormatter.formatPrice(sellingPrice));

                discount = (((retailPrice - sellingPrice) / retailPrice) * 100);
                if (discount > 0) {
                    txtDiscount.setText(PriceFormatter.formatDiscount(discount));

                } else {
                    txtPrice.setVisibility(View.GONE);
                    txtDiscount.setVisibility(View.GONE);
                }
            } else {
                txtPrice.setVisibility(View.GONE);
                txtDiscount.setVisibility(View.GONE);
            }
            txtSellingPrice.setText(PriceFormatter.formatPrice(sellingPrice));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
