/*
 * Shows a horizontal row of product cards, each with a name, optional vendor and subtitle, prices
 * with discount, an image and an optional add-to-cart control. The constructor turns a JSON config
 * into display flags that onBindViewHolder reads for every card. bindQuantityControls wires the
 * control's taps to addToCart and to the minus handler, which change the product's quantity, write
 * it through CartRepository, fire CartEvents and report to the ProductActionListener.
 * selectedPosition is shared by all cards so that at most one shows the expanded minus/plus bar,
 * and every change to it is followed by notifyDataSetChanged to rebind the whole row.
 */
package com.qualaro.widget.horizontalview;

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
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import c.c.a.e_2;
import c.c.a.j;
import c.c.a.t.f_2;

import app.core.data.db.CartRepository;
import app.core.model.AppConstants;
import app.core.model.Product2;
import app.core.model.ProductOption;

import com.qualaro.phulkari.R;
import com.qualaro.utils.CartEvents;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.Translations;
import com.qualaro.utils.ViewUtils;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductHorizontalAdapter
        extends RecyclerView.Adapter<ProductHorizontalAdapter.ProductViewHolder>{
    /**
     * Held by reference, so quantity changes made here land on the same Product2 objects the
     * caller passed in.
     */
    private List<Product2> products  = new ArrayList<>();

    /**
     * Must be set through setActionListener before any card is tapped, because the click handlers
     * call it without a null check.
     */
    private ProductActionListener actionListener;

    /**
     * Kept so the next message can cancel the one still showing.
     */
    private Toast toast;

    private boolean showDiscount = false;
    private boolean verticalPriceDisplay = false;
    private boolean showPlusMinus = false;
    private boolean centerContents = false;
    private boolean showVendor = false;
    private boolean showSubtitle = false;
    private boolean showOptionTitle = false;
    private boolean showSecondaryDiscount = false;
    /**
     * Index of the card whose minus/plus bar is expanded, or -1 when none is.
     */
    private int selectedPosition = -1;

    private ColorStateList optionTitleColor;
    private ColorStateList subtitleColor;

    /**
     * Zero, the default, keeps the image height from the layout; a positive value is a height in
     * dp.
     */
    private int imageHeight;
    private boolean showMrp = true;
    private boolean decimalDisabled = false;
    private boolean hidePlaceholderColor = true;

    Context context;
    private Integer nameLines = 1;

    /**
     * With a null config every flag keeps its default. Keys are read in order inside one try, so a
     * key of the wrong type throws and leaves that key and every later one at their defaults.
     */
    public ProductHorizontalAdapter(Context cntxt, List<Product2> products,
                                             int scale, JSONObject config) {
        this.products = products;
        this.context = cntxt;
        if (config == null)
            return;
        try {
            // showMrp is read only together with showDiscount; if showMrp is absent, getBoolean
            // throws and the catch ends config reading.
            if (config.has("showDiscount")) {
                showDiscount = config.getBoolean("showDiscount");
                showMrp = config.getBoolean("showMrp");
            }
            // Both keys set nameLines; when both are present, "nameLines" wins because it is read
            // second.
            if (config.has("nameLineCount")) {
                nameLines = config.getInt("nameLineCount");
            }
            if (config.has("nameLines")) {
                nameLines = config.getInt("nameLines");
            }
            if (config.has("imageHeight")) {
                imageHeight = config.getInt("imageHeight");
            }
            if (config.has("hide_placeholder_color")) {
                hidePlaceholderColor = config.getBoolean("hide_placeholder_color");
            }
            // Vertical display turns off the struck-through MRP beside the price; onBindViewHolder
            // shows it in secondaryRetailPrice instead.
            if (config.has("vertical_price_display")) {
                verticalPriceDisplay = config.getBoolean("vertical_price_display");
                if (verticalPriceDisplay)
                    showMrp = false;
            }

            if (config.has("decimal_disabled")) {
                decimalDisabled = config.getBoolean("decimal_disabled");
            }

            if (config.has("show_plus_minus")) {
                showPlusMinus = config.getBoolean("show_plus_minus");
            }
            if (config.has("show_vendor")) {
                showVendor = config.getBoolean("show_vendor");
            }
            if (config.has("center_contents")) {
                centerContents = config.getBoolean("center_contents");
            }

            if (config.has("show_subtitle")) {
                showSubtitle = config.getBoolean("show_subtitle");
            }

            if (config.has("show_subtitle")) {
                showOptionTitle = config.getBoolean("show_subtitle");
            }

            if (config.has("show_secondary_discount")) {
                showSecondaryDiscount = config
                        .getBoolean("show_secondary_discount");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expanded state: the card is dimmed and the minus/plus bar replaces the trigger.
     */
    private void showQuantityControls(ProductViewHolder holder) {
        holder.productLayout.setAlpha(0.5f);
        holder.minusPlusLayout.setVisibility(View.VISIBLE);
        holder.plusMinusTrigger.setVisibility(View.GONE);
    }

    /**
     * Runs on every bind, so it resets visibility, tint and all four click handlers for the
     * holder's current position.
     */
    private void bindQuantityControls(final ProductViewHolder holder, final int position) {
        try {
            // With the feature off, only the trigger is hidden and no handlers are attached.
            if (!showPlusMinus) {
                holder.plusMinusTrigger.setVisibility(View.GONE);
                return;
            }

            // updateQuantityViews sets the trigger's count or plus icon and may hide the bar; the
            // selectedPosition check below then decides which of the two is finally shown.
            updateQuantityViews(holder, position);
            holder.plusMinusTrigger.setVisibility(View.VISIBLE);
            holder.triggerCard.setCardBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
            Drawable plusDrawable = holder.plusImage.getDrawable();
            DrawableCompat.setTint(plusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
            Drawable minusDrawable = holder.minusImage.getDrawable();
            DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));

            // Resets opacity because a recycled holder may still be dimmed from an expanded card.
            holder.productLayout.setAlpha(1);
            if (position == selectedPosition) {
                showQuantityControls(holder);
            } else {
                showAddButton(holder);
            }

            holder.plusMinusTrigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The first tap on a product with quantity 0 adds one unit before
                        // expanding. For example, quantity 0 becomes 1 if stock allows,
                        // selectedPosition becomes this bind's position and the rebind shows the
                        // bar; later taps only expand.
                        if (products.get(position).quantity == 0) {
                            addToCart(holder, position);
                        }
                        selectedPosition = position;
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tapping the bar collapses it, and the rebind shows the trigger again.
            holder.minusPlusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        selectedPosition = -1;
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Does nothing while a required option is unselected, or when decrementQuantity
            // returns false.
            holder.minusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Product2 product = products.get(position);
                        if (hasAllOptionsSelected(product)) {
                            // Decrement the cart quantity; remove the product when it reaches zero
                            if (product.decrementQuantity()) {
                                // At zero the bar collapses, and the listener hears of the removal
                                // before the item leaves the repository and CartEvents fire.
                                if (product.getQuantity()==0) {
                                    selectedPosition=-1;
                                    notifyDataSetChanged();
                                    actionListener.onProductRemoved(position);
                                    CartRepository.removeItem(product);
                                    CartEvents.productRemoved(product);
                                    CartEvents.cartChanged(context);
                                    showToast(Translations.get("static_key_toast_remove_cart",
                                            "Product is removed from cart"));

                                }
                                else if (product.getQuantity()!=0){
                                    // A non-zero quantity is written back and reported; from 3
                                    // units a tap leaves 2 and the toast reads "You have 2 units
                                    // of this product".
                                    CartRepository.updateCartItem(product);
                                    actionListener.onCartUpdated(product, hasAllOptionsSelected(product));
                                    String toastMessage = Translations.get("static_key_toast_update_cart",
                                            "You have {{count}} units of this product");
                                    toastMessage = toastMessage.replace("{{count}}",product.quantity.toString());
                                    showToast(toastMessage);
                                }
                                // Refreshes the counts and the minus icon, which becomes the
                                // delete icon once the quantity is 1.
                                updateQuantityViews(holder, position);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Plus goes through the same addToCart path as the first trigger tap, with its option
            // and stock checks.
            holder.plusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart(holder, position);
                }
            });

            // Runs after showQuantityControls, so the card ends at full opacity even when the bar
            // is expanded.
            holder.productLayout.setAlpha(1.0f);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one unit of the product at position. When a required option is unselected, nothing
     * happens and no message is shown; when incrementQuantity returns false, the no-stock toast
     * shows and the cart is untouched.
     */
    private void addToCart(final ProductViewHolder holder, final int position) {
        try {
            final Product2 product = products.get(position);
            if (hasAllOptionsSelected(product)) {
                if (product.incrementQuantity()) {
                    // A product already stored is updated in place; otherwise it is inserted, and
                    // the "added" toast shows only when addToCart returns true.
                    if (CartRepository.existsInCart(product, MyApplication.getInstance().database)) {
                        CartRepository.updateCartItem(product);
                        // A one-element array holds the message, and {{count}} is replaced with
                        // the new quantity.
                        final String []toast = {Translations.get("static_key_toast_update_cart",
                        "You have {{count}} units of this product")};
                         toast[0] = toast[0].replace("{{count}}", product.quantity.toString());
                         showToast(toast[0]);
                    }
                    else if (CartRepository.addToCart(product,MyApplication.getInstance().database)) {
                        showToast(Translations.get("static_key_toast_add_cart",
                        "Product has been added to your Cart"));
                    }
                    // Fires after either the update or the insert path, whatever addToCart
                    // returned.
                    CartEvents.productAdded(product);

                    // Views are refreshed before the listener is told, and the option check is
                    // passed to it again.
                    updateQuantityViews(holder, position);
                    actionListener.onCartUpdated(product,
                            hasAllOptionsSelected(product));
                } else {
                    showToast(Translations.get("static_key_toast_no_stock",
                            "Limited stock available. Please use our search for more products"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores primary as the option-title colour and secondary as the subtitle colour used when
     * those texts are shown.
     */
    void setTextColors(ColorStateList primaryTextColor,
                                       ColorStateList secondaryTextColor,
                                       ColorStateList selectedOptionValueTextColor,
                                       ColorStateList outOfStockTextColor) {
        optionTitleColor = primaryTextColor;
        subtitleColor = secondaryTextColor;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_product_horizontallist, parent, false);

        return new ProductViewHolder(itemView);

    }

    /**
     * Each bind sets every view the card shows, since holders are reused across products; any
     * exception is caught and printed, leaving the card partly bound.
     */
    @Override
    public void onBindViewHolder(ProductViewHolder holder, final int position) {
        try {
            // Every card is fixed at 150dp wide whatever its content.
            holder.parent.getLayoutParams().width=ViewUtils.dpToPx(150.0);
            final Product2 product = products.get(position);
            holder.title.setText(product.getName());
            // setLines makes the title exactly nameLines tall, so cards with short and long names
            // line up.
            holder.title.setLines(nameLines);
            if (showVendor) {
                holder.vendorText.setVisibility(View.VISIBLE);
                holder.vendorText.setText(product.getVendor());
                holder.vendorText.setTextColor(Color.parseColor(AppConstants.VENDOR_TEXT_COLOR));
            } else {
                holder.vendorText.setVisibility(View.GONE);
            }

            if (centerContents) {
                holder.title.setGravity(Gravity.CENTER);
                holder.priceLayout.setGravity(Gravity.CENTER);
                holder.nameLayout.setGravity(Gravity.CENTER);
            } else {
                holder.title.setGravity(Gravity.LEFT);
                holder.priceLayout.setGravity(Gravity.LEFT);
                holder.nameLayout.setGravity(Gravity.LEFT);
            }

            if (showSubtitle) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Html.fromHtml drops markup from the subtitle, and trim removes the surrounding
                // whitespace.
                String text = Html.fromHtml(
                        product.getSubTitle()).toString();
                text = text.trim();
                holder.subtitleText.setText(text);
                holder.subtitleText.setTextColor(subtitleColor);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }

            if (showOptionTitle) {
                holder.optionTitleText.setVisibility(View.VISIBLE);
                // An option title of "kg" displays as "PER KG".
                String title = "PER " + product.getOptionTitle().toUpperCase();
                holder.optionTitleText.setText(title);
                holder.optionTitleText.setTextColor(optionTitleColor);
            } else {
                holder.optionTitleText.setVisibility(View.GONE);
            }

            // The listener receives the position captured at this bind.
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onProductClicked(position);
                }
            });


            bindQuantityControls(holder, position); // Plus/minus controls
            holder.sellingPrice.setText(PriceFormatter.formatPriceWithWholeOption(product.getSellingPrice(), decimalDisabled));
            // A null retail price is stored back as 0 so the comparisons below can unbox it;
            // retail 0 then counts as below the selling price, and no discount shows.
            if (product.getRetailPrice() == null) {
                product.setRetailPrice(0.0f);
            }
            holder.discountText.setTextColor(Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));

            // A zero selling price hides the whole price block and clears the texts, so recycled
            // views show nothing stale.
            if (product.getSellingPrice() == 0) {
                holder.retailPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcher.setVisibility(View.INVISIBLE);
                holder.retailPrice.setText("");
                holder.discountText.setText("");
                holder.secondaryRetailPrice.setText("");
            } else {
                holder.sellingPrice.setVisibility(View.VISIBLE);
                // A discount shows only when the retail price is strictly above the selling price.
                if (product.getRetailPrice().equals(product.getSellingPrice())
                        || product.getRetailPrice() < product.getSellingPrice()) {
                    holder.retailPrice.setVisibility(View.GONE);
                    holder.discountText.setVisibility(View.GONE);
                    holder.alternateDiscountText.setVisibility(View.GONE);
                    holder.heightMatcher.setVisibility(View.INVISIBLE);
                    holder.retailPrice.setText("");
                    holder.discountText.setText("");
                    holder.secondaryRetailPrice.setText("");
                } else {

                    if (showMrp) {
                        holder.retailPrice.setVisibility(View.VISIBLE);
                        holder.retailPrice.setText(PriceFormatter.formatPriceWithWholeOption(product.getRetailPrice(),
                                decimalDisabled));
                        holder.retailPrice.setPaintFlags(holder.retailPrice
                                .getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.retailPrice.setVisibility(View.GONE);
                    }

                    // The secondary line copies its flags from retailPrice and adds
                    // strike-through.
                    if (verticalPriceDisplay) {
                        holder.secondaryRetailPrice.setText(PriceFormatter.formatPriceWithWholeOption(
                                product.getRetailPrice(), decimalDisabled));
                        holder.secondaryRetailPrice.setPaintFlags(holder.retailPrice
                                .getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                        holder.secondaryRetailPrice.setVisibility(View.VISIBLE);
                    } else {
                        holder.secondaryRetailPrice.setVisibility(View.GONE);
                    }


                    // Retail is above a non-zero selling price here; retail 500 and selling 400
                    // give (100 / 500) * 100 = 20.
                    float discountPercentage = ((product.getRetailPrice() - product
                            .getSellingPrice()) / product.getRetailPrice()) * 100;
                    if (showDiscount) {
                        holder.discountText.setVisibility(View.VISIBLE);
                        String discount = PriceFormatter.formatDiscount(discountPercentage);
                        holder.discountText.setText(discount);
                        holder.discountText.setTextColor(Color
                                .parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
                    } else {
                        holder.discountText.setVisibility(View.GONE);
                    }

                    if (showSecondaryDiscount) {
                        try {
                            holder.alternateDiscountText.setVisibility(View.VISIBLE);
                            // heightMatcher is GONE while the secondary discount shows and
                            // INVISIBLE otherwise, which keeps its space so card heights match.
                            holder.heightMatcher.setVisibility(View.GONE);
                            StringBuilder sb = new StringBuilder();
                            // Five spaces on each side widen the text, so its coloured background
                            // extends past the percentage.
                            sb.append("     ")
                                    .append(PriceFormatter.formatDiscount(discountPercentage))
                                    .append("     ");
                            holder.alternateDiscountText.setText(sb.toString());

                            // Each drawable type is recoloured through its own setter; any other
                            // background type keeps its colour.
                            Drawable drawable = holder.alternateDiscountText.getBackground();
                            if (drawable instanceof ShapeDrawable) {
                                ((ShapeDrawable) drawable).getPaint().setColor(
                                        Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
                            } else if (drawable instanceof GradientDrawable) {
                                ((GradientDrawable) drawable).setColor(Color
                                        .parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
                            } else if (drawable instanceof ColorDrawable) {
                                ((ColorDrawable) drawable).setColor(Color
                                        .parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        holder.alternateDiscountText.setVisibility(View.GONE);
                        holder.heightMatcher.setVisibility(View.INVISIBLE);
                    }
                }
            }


            // Loading runs only for a non-null URL on a holder whose imageLoaded flag is false; a
            // failure is printed and binding continues.
            if (product.getImageUrl() != null && !holder.imageLoaded) {
                try {
                    Drawable placeholderDrawable = ViewUtils.getPlaceholderDrawable(context, hidePlaceholderColor);

                    f_2 requestOptions = (f_2) ((f_2) ((f_2) new f_2()
                            .a(ViewUtils.dpToPx(130.0),ViewUtils.dpToPx(130.0))
                            .c()
                            .a(placeholderDrawable)
                            .a(com.bumptech.glide.load.n.j.a)
                            .a(j.HIGH))
                            .e())
                            .f();

                    e_2.e(context)
                            .a(product.getImageUrl())
                            .a(com.bumptech.glide.load.p.e.c_2.c())
                            .a(requestOptions)
                            .a(holder.productImage);

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Adjust size
                if (imageHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = holder.productImage
                            .getLayoutParams();
                    layoutParams.height =ViewUtils.dpToPx(imageHeight);
                }
            } else if (product.getImageUrl() == null) {
                holder.productImage.setImageDrawable(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the quantity into both the bar and the trigger, and swaps the minus icon. Quantity 0
     * shows the plus icon on the trigger and hides the bar; any other value shows the count
     * instead.
     */
    private void updateQuantityViews(ProductViewHolder holder, int position) {
        try {
            Product2 product = products.get(position);

            String quantity = Integer.toString(product.getQuantity());
            holder.quantityText.setText(quantity);
            holder.triggerQuantity.setText(quantity);

            if (product.quantity>0){
                holder.triggerQuantity.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            }
            else{
                holder.triggerQuantity.setVisibility(View.GONE);
                holder.triggerPlusImage.setVisibility(View.VISIBLE);
            }

            // Zero also restores opacity and hides the bar, whatever selectedPosition holds at
            // this point.
            if (product.getQuantity() == 0) {
                holder.productLayout.setAlpha(1);
                holder.minusPlusLayout.setVisibility(View.GONE);
                holder.plusMinusTrigger.setVisibility(View.VISIBLE);

            } else if (product.getQuantity() != 0) {
                holder.triggerQuantity.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            }
            // At exactly 1 the minus icon becomes the delete icon, since the next tap removes the
            // product.
            if (product.getQuantity() == 1) {
                // Context.getDrawable exists from Lollipop on; older versions go through
                // Resources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.minusImage.setImageDrawable(context.getDrawable(R.drawable.ic_delete));
                    Drawable minusDrawable = holder.minusImage.getDrawable();
                    // Tint is applied again because a new drawable was just set.
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                } else {
                    holder.minusImage.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_delete));
                    Drawable minusDrawable = holder.minusImage.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.minusImage.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_outline));
                    Drawable minusDrawable = holder.minusImage.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                } else {
                    holder.minusImage.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_remove_circle_outline));
                    Drawable minusDrawable = holder.minusImage.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showAddButton(ProductViewHolder holder) {
        holder.productLayout
                .setAlpha(1);
        holder.minusPlusLayout.setVisibility(View.GONE);
        holder.plusMinusTrigger
                .setVisibility(View.VISIBLE);
    }

    /**
     * Cancelling first keeps rapid taps from queuing messages, so the new toast replaces the old
     * one.
     */
    private void showToast(String message) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when every option is either optional or has a selected value, so a product with no
     * options passes. The loop stops at the first required option without a value.
     */
    private boolean hasAllOptionsSelected(Product2 product) {
        boolean hasAllOptionsSelected = true;
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null
                    && !option.getOptional()) {
                hasAllOptionsSelected = false;
                break;
            }
        }
        return hasAllOptionsSelected;
    }


    /**
     * Looks up every card view once, when the holder is created.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        FontTextView title, sellingPrice, retailPrice, discountText,
                 vendorText, subtitleText, optionTitleText;

        LinearLayout productLayout,priceLayout,nameLayout;
        ImageView productImage;

        ImageView triggerPlusImage;
        FrameLayout parent;
        LinearLayout minusPlusLayout;
        FrameLayout plusMinusTrigger;
        FontTextView quantityText;
        FontTextView alternateDiscountText;
        FontTextView secondaryRetailPrice;
        FontTextView heightMatcher;
        Boolean imageLoaded=false;
        ImageView plusImage;
        ImageView minusImage;
        FrameLayout  plusContainer;
        FrameLayout minusContainer;
        CardView triggerCard;
        FontTextView triggerQuantity;

        public ProductViewHolder(View v) {
            super(v);
            title = (FontTextView) v.findViewById(R.id.product_text);
            productImage = (ImageView) v.findViewById(R.id.product_image);
            parent = (FrameLayout) v.findViewById(R.id.parent);

            sellingPrice = (FontTextView) v.findViewById(R.id.selling_price);
            secondaryRetailPrice = (FontTextView) v.findViewById(R.id.secondary_retail_price);
            retailPrice = (FontTextView) v.findViewById(R.id.retail_price);
            discountText = (FontTextView) v.findViewById(R.id.discount_textview);
            quantityText = (FontTextView) v.findViewById(R.id.quantity_text);
            vendorText = (FontTextView) v.findViewById(R.id.vendor_text);
            productLayout = (LinearLayout) v.findViewById(R.id.product_layout);
            nameLayout = (LinearLayout) v.findViewById(R.id.product_name_layout);

            priceLayout = (LinearLayout) v
                    .findViewById(R.id.price_layout);
            subtitleText = (FontTextView) v.findViewById(R.id.subtitle_text);
            optionTitleText = (FontTextView) v.findViewById(R.id.selected_option_title_text);
            alternateDiscountText = (FontTextView) v
                    .findViewById(R.id.alternate_discount_textview);
            heightMatcher = (FontTextView) v
                    .findViewById(R.id.height_matcher_textview);
            triggerPlusImage = (ImageView) v.findViewById(R.id.trigger_plus_imageview);
            plusImage = (ImageView) v.findViewById(R.id.plusiv);
            minusImage = (ImageView) v.findViewById(R.id.minusiv);

            minusPlusLayout = (LinearLayout) v
                    .findViewById(R.id.minus_plus_layout);
            plusMinusTrigger = (FrameLayout) v.findViewById(R.id.plus_minus_trigger_layout);

            minusContainer=(FrameLayout) v.findViewById(R.id.minus_container);
            plusContainer=(FrameLayout) v.findViewById(R.id.plus_container);
            triggerCard = (CardView) v.findViewById(R.id.trigger_card_view);
            triggerQuantity = (FontTextView) v.findViewById(R.id.trigger_quantity_textview);

        }
    }

    /**
     * Callbacks to the screen hosting the row: onCartUpdated after an add or after a decrement
     * that leaves units, with the option-check result; onProductClicked on a card tap; and
     * onProductRemoved when a decrement reaches zero.
     */
    public interface ProductActionListener {
        void onCartUpdated(Product2 product, boolean allOptionsSelected);

        void onProductClicked(int position);

        void onProductRemoved(int position);

    }

    public void setActionListener(ProductActionListener listener) {
        actionListener = listener;
    }
}
