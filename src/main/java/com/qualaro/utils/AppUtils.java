/*
 * Shared static helpers for the app's screens: unit conversion, a stored pincode, toolbar and
 * status bar styling from AppConstants colors, and cart badges drawn from the cart database. They
 * also fit ListView heights, decode ids and HTML, hash and hex-encode, pick random colors and
 * placeholders, and check connectivity with a retry dialog. Toolbar setup chains into image button
 * tinting and status bar coloring, and cart badge setup chains into the bottom navigation badge.
 * Several UI helpers catch and print any exception, so a missing view or a bad color string leaves
 * the screen partly styled rather than crashing.
 */
package com.qualaro.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.data.db.DatabaseHelper;
import app.core.data.db.CartRepository;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.widget.other.FontTextView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public class AppUtils {

    /**
     * Preference handles, reassigned on every savePincode and getPincode call; neither method
     * relies on what they held before.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Uses the system display density, not a Context's. Adding 0.5 before the cast rounds positive
     * results to the nearest pixel, e.g. 1 dp at density 2.75 gives 3.25 and so 3 px.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    public static int dpToPx(double dp) {
        double density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Stores the pincode under PINCODE in the private PincodePrefs file; apply() writes
     * asynchronously, and getPincode reads the same file and key.
     */
    public static void savePincode(Context context, String pincode) {
        prefs = context.getSharedPreferences("PincodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        prefsEditor.putString("PINCODE", pincode);

        prefsEditor.apply();
    }

    public static String getPincode(Context context) {
        prefs = context.getSharedPreferences("PincodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // An unset pincode reads back as an empty string.
        return prefs.getString("PINCODE", "");
    }

    public static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout; only the extra-large class counts, so a large
        // screen returns false.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Logs a Base64 SHA-1 digest (the "SHA" algorithm name) of each signing certificate, one log
     * line per signature.
     */
    public static void printKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", hash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the cart count onto HomeActivity's bottom navigation cart item, and does nothing until
     * HomeActivity has set its static navigation view and cart menu index. Any failure, including
     * a missing menu item view, is printed and leaves the old badge in place.
     */
    public static void refreshBottomBadge(Context context) {
        try {
            if (HomeActivity.bottomNavigationView != null && HomeActivity.cartMenuIndex != -1) {
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                int cartCountValue = 0;
                // A closed database gives a count of 0 instead of a query.
                if (databaseHelper.isOpen())
                    cartCountValue = CartRepository.getCartItemCount(databaseHelper);

                // Initialize Badge Layout.
                android.support.design.internal.BottomNavigationItemView item_cart = HomeActivity.bottomNavigationView.findViewById(HomeActivity.cartMenuIndex);
                // The navigation view is passed as parent only for layout params; false keeps the
                // badge detached until it is added to the cart item below.
                @SuppressLint("InflateParams")
                View item_cart_layout = LayoutInflater.from(context).inflate(R.layout.layout_bottom_badge, HomeActivity.bottomNavigationView, false);
                TextView item_badge_item_cart = item_cart_layout.findViewById(R.id.badge_text_view);

                // Set Cart Count in Badge.
                item_badge_item_cart.setText(String.valueOf(cartCountValue));

                // Set Badge Text Color
                item_badge_item_cart.setTextColor(Color.parseColor(AppConstants.BADGE_TEXT_COLOR));

                // Set Badge Background Color
                Drawable background = item_badge_item_cart.getBackground();
                // The badge background may be a shape, gradient or plain color drawable, depending
                // on the layout; each type is tinted with BADGE_COLOR through its own API, and any
                // other type keeps its color.
                if (background instanceof ShapeDrawable) {
                    // cast to 'ShapeDrawable'
                    ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                    shapeDrawable.getPaint().setColor(Color.parseColor(AppConstants.BADGE_COLOR));
                } else if (background instanceof GradientDrawable) {
                    // cast to 'GradientDrawable'
                    GradientDrawable gradientDrawable = (GradientDrawable) background;
                    gradientDrawable.setColor(Color.parseColor(AppConstants.BADGE_COLOR));
                } else if (background instanceof ColorDrawable) {
                    // cast to 'ColorDrawable'
                    ColorDrawable colorDrawable = (ColorDrawable) background;
                    colorDrawable.setColor(Color.parseColor(AppConstants.BADGE_COLOR));
                }
                item_badge_item_cart.setBackground(background);

                // Replace any previous Badge Layout with the updated one.
                View oldBadgeLayout = item_cart.findViewWithTag("cart_badge_layout");
                // The tag marks the badge so the next call removes it first; without this, each
                // refresh would stack another badge on the item.
                if (oldBadgeLayout != null) item_cart.removeView(oldBadgeLayout);
                item_cart_layout.setTag("cart_badge_layout");
                item_cart.addView(item_cart_layout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a deeplink that contains any keyword as a plain, case-sensitive substring, e.g.
     * ".../pages/privacy-notice" contains privacy and returns false.
     */
    public static Boolean isAllowedDeeplink(String deeplink) {
        String[] keywords;
        // An empty configured list falls back to the built-in keywords; a non-empty one replaces
        // them entirely.
        if (FeatureFlags.invalidDeeplinkKeywords.length() == 0) {
            // Default Keywords
            keywords = new String[]{"cart", "checkout", "about", "account", "contact", "login", "register", "mapp", "nocache", "shipping", "return", "terms", "policy", "privacy"};
        } else {
            // Configured Keywords
            keywords = FeatureFlags.invalidDeeplinkKeywords.split(",");
        }

        // Configured keywords are split on bare commas without trimming, so "cart, login" tests "
        // login" with its space. An empty entry from ",," is contained in every string and rejects
        // all deeplinks.
        for (String keyword : keywords) {
            if (deeplink.contains(keyword)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a value in [min, max], both ends inclusive, through the bound max-min+1, e.g. (0, 7)
     * draws 0..7. If max is below min the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Darkness is one minus the weighted luminance (0.299 R + 0.587 G + 0.114 B) over 255, so
     * white gives 0 and black gives 1. The result is true below 0.2, which holds for light colors:
     * a luminance of 230 gives about 0.098, so true.
     */
    public static boolean isToolbarColorDark() {
        int toolbarColor = Color.parseColor(AppConstants.TOOLBAR_COLOR);
        double darkness = 1 - (0.299 * Color.red(toolbarColor) + 0.587 * Color.green(toolbarColor) + 0.114 * Color.blue(toolbarColor)) / 255;
        return darkness < 0.2; // true for a light color
    }

    /**
     * Any installed package resolves; a NameNotFoundException is the only path to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Needs text_view_toolbar_title in the activity layout; without it the lookup yields null, and
     * the resulting exception is printed with the title left unchanged.
     */
    public static void setToolbarTitle(AppCompatActivity activity, String title) {
        try {
            FontTextView textViewToolbarTitle = activity.findViewById(R.id.text_view_toolbar_title);
            textViewToolbarTitle.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list's height to the sum of its rows plus dividers, e.g. three 40 px rows with a 2
     * px divider give 120 + 4 = 124 px. Returns false and changes nothing when there is no
     * adapter.
     */
    public static boolean fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return false;

        int items = adapter.getCount();
        int totalHeight = 0;

        for (int i = 0; i < items; i++) {
            try {
                // Each row is built fresh with no recycled view; a row that throws while being
                // built or measured is printed and counts as 0 height.
                View item = adapter.getView(i, null, listView);
                // Spec 0 means UNSPECIFIED with size 0, so rows are measured at their own
                // preferred size rather than the list width.
                item.measure(0, 0);
                totalHeight = totalHeight + item.getMeasuredHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Get total height of all item dividers
        int totalDividersHeight = listView.getDividerHeight() * Math.max(0, items - 1);

        // Set list height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence items-1, floored at 0 so an empty list gets no
        // divider height.
        params.height = totalHeight + totalDividersHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();

        return true;
    }

    public static boolean isValidEmail(CharSequence target) {
        Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return EMAIL_ADDRESS_PATTERN.matcher(target).matches();
    }

    /**
     * Base64-decodes the id and returns the text after "/ProductVariant/", e.g. a decoded
     * "x/ProductVariant/42" gives "42". Input that does not decode, or decodes without the marker,
     * comes back unchanged.
     */
    public static String decodeProductVariant(String base64ProductID) {
        try {
            byte[] data = Base64.decode(base64ProductID, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            // Text that contains ProductVariant without the full "/ProductVariant/" marker makes
            // splitted[1] throw, and the catch then returns the input.
            if (text.contains("ProductVariant")) {
                String[] splitted = text.split("/ProductVariant/");
                return splitted[1];
            } else {
                return base64ProductID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return base64ProductID;
        }
    }

    /**
     * Same scheme as decodeProductVariant with the /Customer/ marker; AnalyticsTracker uses it for
     * customer_id in order events.
     */
    public static String decodeCustomerId(String base64CustomerID) {
        try {
            byte[] data = Base64.decode(base64CustomerID, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            if (text.contains("Customer")) {
                String[] splitted = text.split("/Customer/");
                return splitted[1];
            } else {
                return base64CustomerID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return base64CustomerID;
        }
    }

    public static String stripHtml(String html) {
        // Null gives an empty string; otherwise Html.fromHtml drops the tags and decodes the
        // entities.
        if (html == null) return "";
        return String.valueOf(Html.fromHtml(html));
    }

    /**
     * Same as setupToolbarWithTitle with an empty title, which keeps the layout's own title text.
     */
    public static void setupToolbar(AppCompatActivity activity) {
        setupToolbarWithTitle(activity, "");
    }

    /**
     * Installs R.id.toolbar as the action bar and hides the built-in title in favor of the custom
     * title view. It sets a tinted back arrow that calls onBackPressed, then colors the toolbar
     * and status bar from AppConstants.
     */
    public static void setupToolbarWithTitle(AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        FontTextView textViewToolbarTitle = activity.findViewById(R.id.text_view_toolbar_title);

        try {
            // Must run before getSupportActionBar below, which returns null until a toolbar is
            // installed; requireNonNull would then throw and skip the rest of this try.
            activity.setSupportActionBar(toolbar);
            textViewToolbarTitle.setTextColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
            // An empty title keeps the layout's text; a null title throws here and skips the
            // remaining styling in this try.
            if (title.length() > 0) textViewToolbarTitle.setText(title);

            Objects.requireNonNull(activity.getSupportActionBar()).setHomeButtonEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbar.setNavigationIcon(R.mipmap.ic_back_button_white);
            // SRC_IN replaces the icon's colors with TOOLBAR_CONTENT_COLOR while keeping its
            // shape.
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR), PorterDuff.Mode.SRC_IN));

            tintImageButtons(toolbar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These steps sit outside the try, so the back action and colors apply even if the styling
        // above failed; a layout without R.id.toolbar makes this line throw out of the method.
        toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());

        toolbar.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));

        // Set Status Bar Color
        setStatusBarColor(activity, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
    }

    /**
     * Works like fitListViewHeight but uses the list's current width as an AT_MOST limit, so
     * wrapped text counts its extra lines. Before the list is laid out, getWidth() is 0 and the
     * limit is 0 wide.
     */
    public static boolean fitListViewHeightToWidth(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return false;

        // Get the maximum available width and convert it to a MeasureSpec
        int items = adapter.getCount();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;

        // Loop over every item and add up the measured heights.
        for (int i = 0; i < items; i++) {
            try {
                View item = adapter.getView(i, null, listView);
                item.invalidate();
                // Height spec 0 is UNSPECIFIED, so each row takes its full height within the width
                // limit.
                item.measure(widthSpec, 0);
                totalHeight = totalHeight + item.getMeasuredHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Get total height of all item dividers
        int totalDividersHeight = listView.getDividerHeight() * Math.max(0, items - 1);

        // Set list height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + totalDividersHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();

        return true;
    }

    /**
     * SHA-256 of the string's UTF-8 bytes; AnalyticsTracker passes the 32-byte result through
     * toHex for its Authorization header.
     */
    public static byte[] sha256(String base) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(base.getBytes(StandardCharsets.UTF_8));
    }

    public static Drawable getThinBorderDrawable(Context context) {
        Drawable drawable;
        // Context.getDrawable exists from Lollipop on; older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(R.drawable.thin_gray_border);
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.thin_gray_border);
        }
        return drawable;
    }

    /**
     * Picks uniformly from twelve fixed colors; the list and the Random are rebuilt on every call.
     */
    public static String randomHexColor() {
        ArrayList<String> colors = new ArrayList<>();
        colors.add("#e31dbb");
        colors.add("#282e70");
        colors.add("#520696");
        colors.add("#470204");
        colors.add("#961f93");
        colors.add("#fa2d65");
        colors.add("#6112bb");
        colors.add("#cf3b0b");
        colors.add("#0fe3e7");
        colors.add("#ff570d");
        colors.add("#d120d0");
        colors.add("#111374");
        Random generator = new Random();
        int randomIndex = generator.nextInt(colors.size());
        return colors.get(randomIndex);
    }

    /**
     * Walks the view tree depth-first and tints each AppCompatImageButton with
     * TOOLBAR_CONTENT_COLOR, searching nested groups recursively and leaving other views alone. An
     * exception stops the walk at that point.
     */
    public static void tintImageButtons(ViewGroup viewGroup) {
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View currentChild = viewGroup.getChildAt(i);
                if (currentChild != null) {
                    if (currentChild instanceof AppCompatImageButton) {
                        ((AppCompatImageButton) currentChild).setColorFilter(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
                    } else if (currentChild instanceof ViewGroup) {
                        tintImageButtons((ViewGroup) currentChild);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the activity's badgeValueView with the cart count, colors it like the bottom badge and
     * wires cartButton to open CartActivity. It then refreshes the bottom navigation badge. Null
     * arguments return at once, and a layout missing either view stops at that point with the
     * exception printed.
     */
    public static void setupCartBadge(Context context, Activity activity) {
        if (activity == null || context == null) return;
        try {
            // Database instance
            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            // The count is 0 when the database is not open, as in refreshBottomBadge.
            int cartCount = (databaseHelper.isOpen()) ? CartRepository.getCartItemCount(databaseHelper) : 0;
            FontTextView badgeTextView = activity.findViewById(R.id.badgeValueView);

            // Update Badge Value
            badgeTextView.setText(String.valueOf(cartCount));

            // Update color
            badgeTextView.setTextColor(Color.parseColor(AppConstants.BADGE_TEXT_COLOR));

            Drawable background = badgeTextView.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(AppConstants.BADGE_COLOR));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(Color.parseColor(AppConstants.BADGE_COLOR));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(Color.parseColor(AppConstants.BADGE_COLOR));
            }

            // Init Buttons
            ImageButton cartButton = activity.findViewById(R.id.cartButton);

            // Cart Button Events
            cartButton.setOnClickListener(v -> context.startActivity(new Intent(context, CartActivity.class)));

            // refreshBottomBadge repeats its own checks; this guard only skips the call when no
            // cart menu index is set.
            if (HomeActivity.cartMenuIndex != -1) {
                refreshBottomBadge(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on API 23 and up; older devices keep their status bar color.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True for a light toolbar, so the status bar switches to dark icons.
            if (AppUtils.isToolbarColorDark()) {
                // Enable Light Status Bar
                setLightStatusBar(activity);
            }

            Window window = activity.getWindow();
            // The status bar color takes effect only when the window draws system bar backgrounds
            // and is not translucent, so both flags are set before the color.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * ORs in the light-status-bar flag, keeping the other system UI flags already set on the decor
     * view.
     */
    public static void setLightStatusBar(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Works like fitListViewHeight but caps row width at 500 dp and adds the list's top and bottom
     * padding. E.g. rows of 100 and 60 px, a 1 px divider and 8 px padding on each side give 160 +
     * 1 + 16 = 177 px. There is no per-row catch, so a failing row throws out of the method.
     */
    public static boolean fitListViewHeightFixedWidth(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return false;

        int items = adapter.getCount();
        int totalHeight = 0;

        for (int i = 0; i < items; i++) {
            View item = adapter.getView(i, null, listView);
            // 500 dp in pixels for the current density, e.g. 1500 px at density 3; recomputed per
            // row with the same result.
            float px = 500 * (listView.getResources().getDisplayMetrics().density);
            item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight = totalHeight + item.getMeasuredHeight();
        }

        // Get total height of all item dividers
        int totalDividersHeight = listView.getDividerHeight() * Math.max(0, items - 1);

        // Get padding
        int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

        // Set list height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + totalDividersHeight + totalPadding;
        listView.setLayoutParams(params);
        listView.requestLayout();

        return true;
    }

    /**
     * Both colors go through Color.parseColor, so a malformed string throws
     * IllegalArgumentException to the caller; the border is 1 dp wide.
     */
    public static Drawable createBorderedDrawable(String borderColor, String bgColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();

        gradientDrawable.setColor(Color.parseColor(bgColor)); // Changes this drawbale to use a single color instead of a gradient
        gradientDrawable.setStroke(AppUtils.dpToPx(1), Color.parseColor(borderColor));

        return gradientDrawable;
    }

    /**
     * Returns a color resource id from colorPalette, not a color value, so callers resolve it
     * through Resources.
     */
    public static int randomPaletteColor() {
        int randomNumber = AppUtils.randomInt(0, colorPalette.length - 1);
        return colorPalette[randomNumber];
    }

    /**
     * Eight color resource ids; randomInt(0, length - 1) keeps the index inside the array.
     */
    private static final int[] colorPalette = {R.color.p_pink, R.color.p_orange_brown, R.color.p_yellow, R.color.p_green, R.color.p_blue, R.color.p_violet, R.color.p_red, R.color.p_light_blue};

    /**
     * A non-null FeatureFlags.globalPlaceholder wins over everything. Otherwise the result is a
     * random palette color drawable, or the transparent color when disabled is true.
     */
    public static Drawable getPlaceholder(Context context, boolean disabled) {
        Drawable image;
        Drawable d;

        // Transparent Drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The theme overload exists from Lollipop on; older versions use the single-argument
            // getDrawable.
            d = context.getResources().getDrawable(R.color.p_transparent, context.getTheme());
        } else {
            d = context.getResources().getDrawable(R.color.p_transparent);
        }

        // Image Placeholder
        if (!disabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image = context.getResources().getDrawable(AppUtils.randomPaletteColor(), context.getTheme());
            } else {
                image = context.getResources().getDrawable(AppUtils.randomPaletteColor());
            }
        } else {
            image = d;
        }

        if (FeatureFlags.globalPlaceholder == null) {
            return image;
        } else {
            return FeatureFlags.globalPlaceholder;
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying; any other drawable is drawn onto a
     * new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, get a 1x1
        // bitmap filled with the drawable.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so the drawable fills it; this also changes the
        // drawable's own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Treats the bytes as one unsigned number (signum 1), prints it in base 16 and left-pads with
     * '0' to at least 32 characters. BigInteger drops leading zeros, e.g. 16 bytes starting 0x0a
     * print as 31 digits and get one pad zero; longer results are not padded.
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        StringBuilder hex = new StringBuilder(bi.toString(16));
        while (hex.length() < 32) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    /**
     * Replaces each occurrence of {{replace_string_N}} with element N-1 of the array, e.g. ["Ann",
     * 3] turns "Hi {{replace_string_1}}, x{{replace_string_2}}" into "Hi Ann, x3". Placeholders
     * past the array's length stay in the text.
     */
    public static String replaceTemplateStrings(JSONArray template_strings, String string) {
        String template_string = string;
        int s_count = 1;
        if (template_strings != null) {
            for (int i = 0; i < template_strings.length(); i++) {
                try {
                    template_string = template_string.replace("{{replace_string_" + s_count + "}}", template_strings.get(i).toString());
                } catch (JSONException e) {
                    // An element that cannot be read empties the whole result, and the later
                    // replacements then act on the empty string; a null array also yields "".
                    template_string = "";
                }
                s_count++;
            }
        } else {
            template_string = "";
        }
        return template_string;
    }

    /**
     * True only when the active network's type is Wi-Fi or mobile; no active network, or any other
     * type such as Ethernet, gives false. Only the type is read.
     */
    public static boolean hasNetworkConnection(Context context) {
        boolean mightBeConnectedToWifi = false;
        boolean mightBeConnectedToNetwork = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // requireNonNull throws NullPointerException if the system returns no ConnectivityManager.
        NetworkInfo activeNetwork = Objects.requireNonNull(connManager).getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                mightBeConnectedToWifi = true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                mightBeConnectedToNetwork = true;
            }
        }
        return mightBeConnectedToWifi || mightBeConnectedToNetwork;
    }

    /**
     * Receives back the requestType given to showNoInternetDialog, so one callback can tell which
     * request to repeat.
     */
    public interface RetryCallback {
        void onRetry(String requestType);
    }

    /**
     * Shows a non-cancelable dialog with the custom no-internet layout and a single Retry button;
     * back presses and outside taps do not close it, so Retry is the only way out.
     */
    public static void showNoInternetDialog(Activity activity, AppUtils.RetryCallback retryCallback, String requestType) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setPositiveButton("Retry", (dialog, which) -> {
            if (retryCallback != null) {
                // Retry passes requestType back; with a null callback the button only dismisses
                // the dialog.
                retryCallback.onRetry(requestType);
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.custom_no_internet_dialog, null);
        alertDialog.setView(dialogLayout);
        // Requested before show(), since window features must be set before the dialog builds its
        // content.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
