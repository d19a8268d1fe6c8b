/*
 * Stacks a label, an indeterminate spinner and an icon in the centre of a FrameLayout and shows
 * exactly one of them at a time. The four state methods each pick one child and hand it to show,
 * which hides the other two and fades the chosen one in over animationDuration. showingLabel is
 * the shared flag the click handler reads, so taps reach the listener only after resetState and
 * before the next showLoading, showSuccess or showError. The setters return this so they can be
 * chained while building the button.
 */
package com.qualaro.widget.buttonLoadingCircular;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualaro.phulkari.R;

/**
 * A button whose label gives way to a spinner while loading, and then to a done or close icon.
 * The background is a GradientDrawable, so callers can recolour it. A tap calls the listener only
 * while the button shows its label; the listener decides whether to start loading.
 */
public class MyLoadingButton extends FrameLayout {

    public interface ButtonClickListener {
        void onButtonClick();
    }

    private final TextView label;
    private final ProgressBar loader;
    private final ImageView icon;
    private Drawable doneIcon;
    private Drawable closeIcon;
    /**
     * Fade-in length in milliseconds for whichever child show makes visible.
     */
    private int animationDuration = 300;
    /**
     * Set to false by every non-label state and back to true only by resetState; it is the sole
     * gate on forwarding taps.
     */
    private boolean showingLabel = true;
    private ButtonClickListener listener;

    public MyLoadingButton(Context context) {
        this(context, null);
    }

    public MyLoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The super constructor has already applied any background from XML; a GradientDrawable
        // from there is mutated so that recolouring this button does not change other views
        // sharing the same drawable state.
        Drawable background = getBackground();
        if (background instanceof GradientDrawable) {
            setBackground(background.mutate());
        } else {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(getResources().getDimension(R.dimen.loading_button_radius));
            shape.setColor(ContextCompat.getColor(context, R.color.loading_button_color));
            setBackground(shape);
        }

        // The label wraps its text, while the spinner and icon share one fixed square size, so
        // switching states does not change the button's own size.
        LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        label = new TextView(context);
        addView(label, centered);

        int iconSize = getResources().getDimensionPixelSize(R.dimen.loading_button_icon_size);
        loader = new ProgressBar(context);
        loader.setIndeterminate(true);
        loader.setVisibility(GONE);
        addView(loader, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        icon = new ImageView(context);
        icon.setVisibility(GONE);
        addView(icon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        setClickable(true);
        setOnClickListener(v -> {
            // Taps during loading, success or error are swallowed, so a second request cannot
            // start until resetState.
            if (showingLabel && listener != null) {
                listener.onButtonClick();
            }
        });
    }

    public void setMyButtonClickListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    public MyLoadingButton setAnimationDuration(int duration) {
        this.animationDuration = duration;
        return this;
    }

    public MyLoadingButton setDoneIcon(Drawable drawable) {
        this.doneIcon = drawable;
        return this;
    }

    public MyLoadingButton setCloseIcon(Drawable drawable) {
        this.closeIcon = drawable;
        return this;
    }

    public MyLoadingButton setTitle(String title) {
        label.setText(title);
        return this;
    }

    public MyLoadingButton setTextColor(int color) {
        label.setTextColor(color);
        return this;
    }

    /**
     * Takes a colour resource id, such as R.color.white.
     */
    public MyLoadingButton setLoaderColor(int colorRes) {
        // The tint list API exists only from Lollipop, so below it the spinner keeps its default
        // colour and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loader.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
        }
        return this;
    }

    public void showLoading() {
        showingLabel = false;
        show(loader);
    }

    public void showSuccess() {
        showingLabel = false;
        // With no done icon set, the icon view is shown empty.
        icon.setImageDrawable(doneIcon);
        show(icon);
    }

    public void showError() {
        showingLabel = false;
        icon.setImageDrawable(closeIcon);
        show(icon);
    }

    public void resetState() {
        showingLabel = true;
        show(label);
    }

    private void show(View visible) {
        // Running fades are cancelled first, so a quick switch of states cannot leave a previous
        // child half-faded when it becomes visible again.
        for (View child : new View[]{label, loader, icon}) {
            child.animate().cancel();
            child.setVisibility(child == visible ? VISIBLE : GONE);
        }
        // Alpha is reset to 0 before each fade, so the same child shown twice in a row still
        // animates in.
        visible.setAlpha(0f);
        visible.animate().alpha(1f).setDuration(animationDuration);
    }
}
