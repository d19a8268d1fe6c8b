/*
 * Shows cart lines as rows with name, option and attribute text, shipping time, an editable
 * quantity, plus/minus buttons, an overflow menu and prices. Row actions change a product's
 * quantity in place, then applyPricing reprices through applySellingPrice, saves lines with
 * CartRepository and passes the whole list to the AdapterActionListener before
 * notifyDataSetChanged rebinds. setListener must be called before the first row is built, because
 * first inflation already calls applyPricing and the listener. setData must supply allItems for
 * pricing and the activity for the Done key. Products flagged hiddenProduct get a blank row.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import c.c.a.e_2;
import c.c.a.j;
import c.c.a.t.f_2;
import app.core.pricing.KartRocketPricing;
import app.shop.addons.QuantityBreakConfig;
import app.core.model.AppConstants;
import app.core.model.DiscountTier;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.ProductVariant;
import app.core.data.db.CartRepository;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.PriceFormatter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class CartListAdapter extends BaseAdapter {
    /**
     * Whole cart as given to setData; pricing looks up linked and variant data in it, while items
     * holds the rows shown.
     */
    private List<Product2> allItems;
    /**
     * Used only to find the focused view when the keyboard's Done action is handled.
     */
    private Activity activity;
    private final Context context;
    private final LayoutInflater inflater;
    private AdapterActionListener listener;
    /**
     * Starts empty so getCount is 0 until setData; products here are changed in place by row
     * actions and pricing.
     */
    private List<Product2> items;


    /**
     * Draws a span in a fixed color and typeface; applyMenuItemStyle uses it for overflow menu
     * titles.
     */
    public static class ColoredTypefaceSpan extends TypefaceSpan {
        private final int color;

        private final Typeface typeface;

        @Override
        public int getSpanTypeId() {
            return super.getSpanTypeId();
        }

        /**
         * str goes to TypefaceSpan as a family name, but drawing and measuring use typeface2
         * instead.
         */
        ColoredTypefaceSpan(String str, Typeface typeface2, int i) {
            super(str);
            typeface = typeface2;
            color = i;
        }

        /**
         * Drawing sets the color too; measuring below only swaps the typeface, since color doesn't
         * change text size.
         */
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(color);
            applyTypeface(textPaint, typeface);
        }

        public void updateMeasureState(TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        // Fakes bold/italic for styles the paint's current typeface has but the new one lacks
        private static void applyTypeface(Paint paint, Typeface typeface2) {
            int i;
            Typeface typeface3 = paint.getTypeface();
            if (typeface3 == null) {
                i = 0;
            } else {
                i = typeface3.getStyle();
            }
            // Styles the old typeface had and the new lacks, e.g. old bold-italic (3) and new
            // normal (0) give ~0 & 3 = 3, so fake bold and a -0.25 skew; new bold (1) gives ~1 & 3
            // = 2, skew only.
            int style = (~typeface2.getStyle()) & i;
            if ((style & 1) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((style & 2) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typeface2);
        }
    }

    /**
     * Per-row view cache stored as the row's tag; position is rewritten on every bind so listeners
     * added once act on the row's current product, and binding marks programmatic quantity text.
     */
    static class ViewHolder {
        ImageView productImage;
        ImageView plusButton, minusButton;
        com.qualaro.widget.other.FontTextView productName;
        com.qualaro.widget.other.FontTextView variantTitleView,shippingTimeView;
        EditText quantityInput;
        com.qualaro.widget.other.FontTextView retailPriceView, sellingPriceView;
        ImageView overflowButton;
        int position;
        boolean binding;

        ViewHolder() {
        }
    }

    /**
     * allItems and activity stay null until setData.
     */
    public CartListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = new ArrayList();
    }

    /**
     * Keeps the lists as passed, without copying; the caller must notify afterwards, as
     * CartListView.updateItems does.
     */
    public void setData(List<Product2> items, List<Product2> allItems, Activity activity) {
        this.items = items;
        this.allItems = allItems;
        this.activity = activity;
    }

    public void setListener(AdapterActionListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they change when lines are removed.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Product2 product = items.get(position);
        if(product.hiddenProduct){
            // This view gets no ViewHolder tag here, so if it is recycled for a visible product,
            // the tag check below inflates a new row.
            return inflater.inflate(R.layout.template_blank, viewGroup, false);
        }
        final ViewHolder viewHolder;
        // Listeners are attached only when a row is first inflated, and they capture the holder,
        // reading the row's current position from it.
        if (view == null || view.getTag() == null) {
            final ViewHolder viewHolder2 = new ViewHolder();
            viewHolder = viewHolder2;
            // Inflated with no parent, unlike the blank row.
            view = inflater.inflate(R.layout.template_cart, null);
            viewHolder.productName = (com.qualaro.widget.other.FontTextView) view.findViewById(R.id.productName);
            viewHolder.minusButton = (ImageView) view.findViewById(R.id.minus_iv);
            viewHolder.plusButton = (ImageView) view.findViewById(R.id.plus_iv);
            viewHolder.productImage = (ImageView) view.findViewById(R.id.productImage);
            viewHolder.retailPriceView = (com.qualaro.widget.other.FontTextView) view.findViewById(R.id.retail_price_tv);
            viewHolder.sellingPriceView = (com.qualaro.widget.other.FontTextView) view.findViewById(R.id.selling_price_tv);
            viewHolder.variantTitleView = (com.qualaro.widget.other.FontTextView) view.findViewById(R.id.variant_title_tv);
            viewHolder.shippingTimeView =  view.findViewById(R.id.shipping_time_textview);
            viewHolder.quantityInput = (EditText) view.findViewById(R.id.quantity);
            viewHolder.overflowButton = view.findViewById(R.id.overflow_imageview);
            view.setTag(viewHolder2);
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                                                             public void onClick(View view2) {
                                                                 PopupMenu popupMenu = new PopupMenu(context, viewHolder.overflowButton);
                                                                 MenuInflater menuInflater = popupMenu.getMenuInflater();
                                                                 menuInflater.inflate(R.menu.menu_cart_popup, popupMenu.getMenu());
                                                                 try {
                                                                     // Menu item at index 1 takes the translation only
                                                                     // when it is non-empty; any exception while
                                                                     // translating or styling is printed and the menu
                                                                     // still shows with its layout titles.
                                                                     String translation =  LanguageManager.translate("def_key_remove_product_popview");
                                                                     if (translation.length() > 0) {
                                                                         popupMenu.getMenu().getItem(1).setTitle(translation);
                                                                     }
                                                                     Menu menu = popupMenu.getMenu();
                                                                     for (int i = 0; i < menu.size(); i++) {
                                                                         applyMenuItemStyle(menu.getItem(i));
                                                                     }
                                                                 } catch (Exception e) {
                                                                     e.printStackTrace();
                                                                 }
                                                                 popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                                     public boolean onMenuItemClick(MenuItem menuItem) {
                                                                         // The product is looked up by the row's current position
                                                                         // at click time.
                                                                         Product2 product2 = items.get(viewHolder.position);
                                                                         if (menuItem.getItemId() == R.id.view_product) {
                                                                             listener.onProductSelected(product2);
                                                                         } else if (menuItem.getItemId() == R.id.remove_product) {
                                                                             // Removal is left to the listener; the adapter only
                                                                             // asks for a rebind afterwards.
                                                                             listener.onProductRemoved(product2, viewHolder.position);
                                                                             notifyDataSetChanged();
                                                                         }
                                                                         return true;
                                                                     }
                                                                 });
                                                                 popupMenu.show();
                                                             }

                                                         }
            );

            // Focusing selects the whole number, so typing replaces the quantity.
            viewHolder.quantityInput.setSelectAllOnFocus(true);
            viewHolder.quantityInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    viewHolder.quantityInput.requestFocus();
                    viewHolder.quantityInput.setCursorVisible(true);
                }
            });
            viewHolder.quantityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Done hides the keyboard only when the activity has a focused view, and is
                    // consumed either way; other actions return false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        View view = activity.getCurrentFocus();
                        if (view != null) {
                            viewHolder.quantityInput.setCursorVisible(false);
                            ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Only at first inflation; each bind resets enabled state below anyway.
            if(product.containsHiddenProduct()){
                viewHolder.quantityInput.setEnabled(false);
            }
            // The tag marks whether the field has had focus, so that only user edits are handled
            viewHolder.quantityInput.setTag(false);
            viewHolder.quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Any focus change, gain or loss, sets the tag, and it never goes back to
                    // false.
                    viewHolder.quantityInput.setTag(true);
                }
            });
            viewHolder.quantityInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try {
                        // Binding at the quantity setText below also fires this watcher. Those
                        // calls, and any before the field has had focus, change nothing.
                        if (!viewHolder.binding && (Boolean) viewHolder.quantityInput.getTag()) {
                            // Clearing the field writes "1", which re-enters this watcher and
                            // handles quantity 1 before this call goes on.
                            viewHolder.quantityInput.setCursorVisible(true);
                            if (viewHolder.quantityInput.getText().length() == 0) {
                                viewHolder.quantityInput.setText("1");
                            }
                            Product2 product2 = items.get(viewHolder.position);
                            if (viewHolder.quantityInput.getText().length() > 0) {
                                // Text that isn't a number or overflows int throws here; the catch
                                // prints it and the quantity stays as it was.
                                int quantity = Integer.parseInt(viewHolder.quantityInput.getText().toString());
                                // The typed value is clamped to 1..available, e.g. available 5:
                                // typing 9 stores 5, typing 0 stores 1.
                                if (quantity > product2.getAvailableQuantity().intValue()) {
                                    product2.setQuantity(product2.getAvailableQuantity());
                                } else if (quantity < 1) {
                                    product2.setQuantity(1);
                                } else {
                                    product2.setQuantity(quantity);
                                }
                                applyPricing(viewHolder.position);
                                notifyDataSetChanged();
                            }
                            // A value at or above stock is written back as the stock figure under
                            // binding, e.g. "9" becomes "5" without re-running this watcher.
                            if (Integer.parseInt(viewHolder.quantityInput.getText().toString()) >= product2.getAvailableQuantity().intValue()) {
                                viewHolder.binding = true;
                                viewHolder.quantityInput.setText(String.valueOf(product2.getAvailableQuantity().intValue()));
                                viewHolder.binding = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Product2 selected = items.get(viewHolder.position);
                    // At quantity 1, minus asks the listener to remove the line instead of going
                    // to 0.
                    if (selected.getQuantity().intValue() == 1) {
                        listener.onProductRemoved(selected, viewHolder.position);
                    } else if (selected.decrementQuantity()) {
                        selected.updateHiddenProductInDB(items, Product2.QuantityChangeType.MINUS);
                        applyPricing(viewHolder.position);
                        notifyDataSetChanged();
                    }
                }
            });
            viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Product2 product2 = items.get(viewHolder.position);
                    // A false result from incrementQuantity leads to the limited-stock toast
                    // (duration 0 is Toast.LENGTH_SHORT) and no repricing.
                    if (product2.incrementQuantity()) {
                        product2.updateHiddenProductInDB(items, Product2.QuantityChangeType.PLUS);
                        applyPricing(viewHolder.position);
                        notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(context, LanguageManager.translateOrDefault("def_key_limited_stock_available", "Limited stock available. Please use our search for more products"), 0).show();
                }
            });
            // Runs only when a row is first created, so each fresh inflation reprices, saves and
            // reports the list; recycled rows skip it.
            applyPricing(position);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Must precede any listener firing, as every listener reads the line through this
        // position.
        viewHolder.position = position;
        viewHolder.quantityInput.setEnabled(!product.containsHiddenProduct());
        try {
            viewHolder.productName.setText(product.getName());
            // Shipping time is rendered as HTML in the accent color; an empty string hides the
            // view.
            if(product.getShippingTime().length() >0)
            {
                viewHolder.shippingTimeView.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
                viewHolder.shippingTimeView.setText(Html.fromHtml(product.getShippingTime()));
                viewHolder.shippingTimeView.setVisibility(View.VISIBLE);
            }else{
                viewHolder.shippingTimeView.setVisibility(View.GONE);
            }
            // This setText fires the quantity watcher, which ignores it while binding is set.
            viewHolder.binding = true;
            viewHolder.quantityInput.setText(product.getQuantity() + "");
            viewHolder.binding = false;

            bindAttributes(product, viewHolder);
            float hiddenProductPrice = product.fetchPriceForLinkedHiddenProducts();

            // The added price of linked hidden products counts per unit, e.g. quantity 3, selling
            // 100, hidden 20 gives 360 with line totals on, 120 with them off.
            String priceFormat = FeatureFlags.showLineItemPriceInCart ?
                    PriceFormatter.formatPrice(product.getQuantity() * (product.getSellingPrice() +  hiddenProductPrice)) :
                    PriceFormatter.formatPrice(product.getSellingPrice() + hiddenProductPrice);
            String priceFormat2 = FeatureFlags.showLineItemPriceInCart ?
                    PriceFormatter.formatPrice(product.getQuantity() * (product.getRetailPrice() +  hiddenProductPrice)) :
                    PriceFormatter.formatPrice(product.getRetailPrice() + hiddenProductPrice);
            viewHolder.sellingPriceView.setText(priceFormat);
            viewHolder.retailPriceView.setText(priceFormat2);
            // Compared on unit prices without the hidden add-on; the retail price appears struck
            // through only when above the selling price.
            if (product.getRetailPrice() <= product.getSellingPrice()) {
                viewHolder.retailPriceView.setVisibility(View.GONE);
            } else {
                viewHolder.retailPriceView.setPaintFlags(viewHolder.retailPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.retailPriceView.setVisibility(View.VISIBLE);
            }
            // The image request is made only for products not marked loaded and with a non-empty
            // URL; a failure is printed and the row keeps its other bindings.
            if (!product.getImageLoaded() && product.getImageUrl().length() > 0) {
                try {
                    f_2 requestOptions = (f_2)((
                            (f_2)((f_2)(new
                            f_2())
                            .a(AppUtils.dpToPx(75.0D)
                                    ,AppUtils.dpToPx(75.0D))
                            .c()).a(AppUtils.randomPaletteColor()))
                            .a(com.bumptech.glide.load.n.j.a)).a(j.HIGH);
                    f_2 glideOptions = (f_2)((f_2)requestOptions.e()).f();
                    e_2
                        .e(context)
                            .a(product.getImageUrl())
                            .a(com.bumptech.glide.load.p.e.c_2.c())
                            .a(glideOptions).a(viewHolder.productImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return view;
    }


    /**
     * With both quantity-break flags on, every line is repriced and saved, otherwise only the
     * given position; in both cases the listener receives the whole list.
     */
    private void applyPricing(int position) {
        if (FeatureFlags.quantityBreaksEnabled && QuantityBreakConfig.enabled) {
            for (int i = 0; i < items.size(); i++) {
                applySellingPrice(i);
                CartRepository.updateCartItem(items.get(i));
            }
            listener.onItemsChanged(items);
        } else {
            applySellingPrice(position);
            CartRepository.updateCartItem(items.get(position));
            listener.onItemsChanged(items);
        }

    }

    /**
     * Builds the variant text from option titles split on "^,^", each prefixed "- ", then one
     * "key: value" line per custom attribute except the three internal keys.
     */
    private void bindAttributes(Product2 product, ViewHolder viewHolder) {
        try {
            StringBuilder input = new StringBuilder();
            int extraVarTitle = 0;
            if (product.customAttributes != null) {
                for (int i = 0; i < product.customAttributes.names().length(); i++) {
                    String keyName = product.customAttributes.names().get(i).toString();
                    if (!keyName.equals("vjr_hidden_product") && !keyName.equals("vjr_hidden_products") &&
                            !keyName.equals("campaign_id")) {
                        input.append(keyName).append(": ").append(product.customAttributes.getString(keyName)).append("\n");
                        extraVarTitle = extraVarTitle + 1;
                    }
                }
            }

            String optionsString = "";
            if (product.optionTitle.length() > 0) {
                optionsString = "- " + product.getOptionTitle().replace("^,^", "\n- ");
            }
            // Line count is the "- " split count plus attribute lines, e.g. "Red^,^XL" gives "-
            // Red\n- XL", split into 3 parts, so one attribute makes 4 lines; an empty title
            // splits into 1.
            viewHolder.variantTitleView.setMinLines(optionsString.split("- ").length + extraVarTitle);
            viewHolder.variantTitleView.setMaxLines(optionsString.split("- ").length + extraVarTitle);
            optionsString = optionsString + input.toString() + "\n";
            if (optionsString.length() > 0) {
                viewHolder.variantTitleView.setText(optionsString);
            } else {
                viewHolder.variantTitleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySellingPrice(int i) {
        float price;
        Product2 product = items.get(i);
        // STORE_PLATFORM picks the pricing. KartRocket takes both price and available stock from
        // the priced product. Shopify with quantity breaks swaps in the variant's prices, title and
        // id, keeping the old title in prevOptionTitle.
        if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
            // KartRocketPricing gets the whole cart, and the stock it reports replaces this line's
            // available quantity, which the quantity clamps then use.
            Product2 priceProduct = KartRocketPricing.getPricedProduct(product, allItems);
            price = priceProduct.getSellingPrice();
            items.get(i).availableQuantity = priceProduct.availableQuantity;
        }
        else if(FeatureFlags.quantityBreaksEnabled && AppConstants.STORE_PLATFORM.equals("Shopify")) {
            ProductVariant productVariant = QuantityBreakConfig.findVariant(allItems, items, product);
            if (null != productVariant) {
                price = productVariant.sellingPrice;
                items.get(i).setRetailPrice(productVariant.retailPrice);
                items.get(i).prevOptionTitle = product.optionTitle;
                items.get(i).optionTitle = productVariant.variantTitle;
                // A line whose id the cart encoded (force_encode_cartitems) keeps that form.
                items.get(i).optionString = AppUtils.decodeProductVariant(product.optionString).equals(product.optionString)
                        ? productVariant.variantId : Base64.encodeToString(("gid://shopify/ProductVariant/"
                        + productVariant.variantId).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            } else {
                price = product.getOriginalSellingPrice();
            }
            // -1 means the variant has no price, so the original selling price is kept.
            if (price == -1) {
                price = product.getOriginalSellingPrice();
            }
            // The chosen price becomes the line's original price, which the clamp below then
            // compares against.
            items.get(i).setOriginalSellingPrice(price);
        } else {
            price = product.getOriginalSellingPrice();
        }
        // The line's tiers from the cart refresh hold from their quantity up.
        if (product.getDiscountArrayList() != null) {
            // Tiers are checked in list order and the last one reached wins, e.g. tiers 2→90 and
            // 5→80 give 90 at quantity 3 and 80 at quantity 6.
            for (DiscountTier tier : product.getDiscountArrayList()) {
                if (product.getQuantity() >= tier.getDiscountQuantity()) {
                    price = tier.getDiscountPrice();
                }
            }
        }
        // The price is never raised above the original selling price (with quantity breaks, that
        // of the variant swapped in), e.g. with original 20, a tier of 18 gives 18 and a tier of
        // 25 gives 20.
        if (product.getOriginalSellingPrice() >= price) {
            items.get(i).setSellingPrice(price);
        } else {
            items.get(i).setSellingPrice(product.getOriginalSellingPrice());
        }
    }

    /**
     * Wraps the whole title in ColoredTypefaceSpan with the default typeface and primary text
     * color.
     */
    private void applyMenuItemStyle(MenuItem item) {
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new ColoredTypefaceSpan("", AppConstants.TYPEFACE_DEFAULT, Color.parseColor(AppConstants.PRIMARY_TEXT_COLOR)), 0, mNewTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * onItemsChanged follows every repricing with the full items list; removals are reported but
     * done by the implementer.
     */
    public interface AdapterActionListener {
        void onProductSelected(Product2 product2);
        void onProductRemoved(Product2 product2, int position);
        void onItemsChanged(List<Product2> items);
    }
}
