/*
 * Builds a scrolling page out of an ordered list of configured widgets, each drawn according to
 * its numeric add-on type. When no widget list has been given, fetchWidgetList picks a page config
 * from the host activity or the fragment arguments. loadWidgetData then turns each widget's JSON
 * data into one slot of the static itemResults list. checkAllLoaded counts the filled slots, and
 * once every slot is non-null, renderWidgets clears the container and adds one view per shown
 * widget, in list order. Taps go through NavigationHelper and send analytics events.
 * Pull-to-refresh and reloadHome fetch the store config again and recreate the activity.
 */
package app.cart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.core.model.ActionData;
import app.core.model.AddOnProvider;
import app.core.model.AppConstants;
import app.core.model.Category;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import app.core.model.PriceFormatter;
import app.core.model.Product2;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.shop.widget.config.ConfigStore;
import app.shop.widget.slider.SliderView;
import app.shop.widget.tree.IconAdapter;
import app.shop.widget.tree.LeafViewHolder;
import app.shop.widget.addon.banner.BannerAdapter;
import app.shop.widget.addon.categorygrid.CategoryGridView;
import app.shop.widget.addon.dynamiclist.DynamicListView;
import app.shop.widget.addon.productgrid.ProductGridView;

import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.CrumbActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.receiver.AbandonedCartReceiver;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.NotificationTags;
import com.qualaro.widget.horizontalview.BannerTouchListener;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so that the no-internet dialog opened by refreshData can call onRetry
 * with the "Refresh" tag. widgets, bgColor and isPreviewMode are either set by the creator before
 * the view is built or filled in later by fetchWidgetList.
 */
public class HomeWidgetFragment extends Fragment implements AppUtils.RetryCallback {

    /**
     * Ordered widget definitions. Index i here matches slot i of itemResults and the order in
     * which views are added. A null list means no page has been loaded yet, which is what makes
     * onResume call fetchWidgetList.
     */
    public List<AddOnProvider> widgets;
    ProgressBar pb;
    FrameLayout parentLayout;
    /**
     * Page background as a string that Color.parseColor accepts. renderWidgets applies it to
     * parentLayout, and buildTitleView applies it to the view-more text of left-aligned headers.
     * When it is null, both are left unchanged.
     */
    public String bgColor;
    LinearLayout widgetContainer;
    FrameLayout progressLayout;
    /**
     * Set by loadRecentProducts to at most ten products, newest timestamp first. The type 4 widget
     * reads it both when rendering and when an item is tapped.
     */
    List<Product2> recentProducts;
    /**
     * Created once per fragment instance in onCreateView and reused across view recreations.
     * CartRepository uses it for both the wishlist toggles and the recent-products query.
     */
    DatabaseHelper wishlistStore;
    /**
     * Reset to false and then read from the html_cell config for each type 2 widget during
     * rendering. That widget's product-click listener reads these fields later, when a cell is
     * tapped.
     */
    boolean firstCellEnabled, lastCellEnabled;
    /**
     * Holds the tree last built by buildCategoryTree. The node click listeners read this field,
     * not a captured local, when they collapse nodes.
     */
    AndroidTreeView treeView;
    /**
     * Every WebView that buildHtmlView loads from inline HTML is appended here. Views loaded
     * straight from a URL are not added.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this fragment. Each slot stays null until its
     * widget's loader runs, then holds either a list of parsed items or the Integer -1 marker,
     * which means "no data needed".
     */
    public static List<Object> itemResults;
    private SwipeRefreshLayout swipeRefresh;
    private Context context;
    /**
     * Static record of the category tree nodes the user has expanded, in expansion order. The
     * branch click listener uses it to collapse the previously opened sibling.
     */
    public static List<TreeNode> expandedNodes = new ArrayList<>();
    /**
     * Set to true by refreshData before the store config request is sent. Nothing in this class
     * clears it.
     */
    public static boolean isRefreshing = false;
    /**
     * Name of the private SharedPreferences file that onCreateView opens.
     */
    private String prefsName = "usercount";
    /**
     * When true, pull-to-refresh is disabled, the flag is passed to ConfigStore, and onResume
     * refetches the page whenever FeatureFlags.nativeCheckoutEnabled is also set.
     */
    public boolean isPreviewMode = false;
    /**
     * Captured in onCreate. refreshData uses it as the host for the no-internet dialog.
     */
    private Activity hostActivity;

    // renders once every widget has a result (data list or -1)
    private void checkAllLoaded() {
        // Counts the filled slots. With widgets [slider, spacer] and itemResults [list, null] the
        // count is 1, which is below 2, so nothing renders yet. When the spacer slot is set to -1
        // the count reaches 2 and the page is drawn.
        int resultsSet = 0;
        for ( Object o : itemResults ) {
            if (o!=null) {
                resultsSet++;
            }
        }
        // The count is compared with the widget count, not with itemResults.size(). Because slots
        // are appended one by one, rendering cannot start until the last widget's slot both exists
        // and is filled. A type matched by no branch in loadWidgetData keeps its slot null, so the
        // page is not rendered.
        if (resultsSet==widgets.size()) {
            renderWidgets();
        }
    }

    /**
     * Starts a fresh itemResults list and walks the widgets in order, appending a null slot for
     * each and dispatching on the add-on type. Types 1, 6, 7, 10 and 12 parse their JSON into
     * ActionData lists. Types 2 and 11 parse products. Type 4 reads recent products from the
     * database. Types 8, 9, 13, 15, 16 and 17 only store -1. Every branch fills its slot and calls
     * checkAllLoaded synchronously.
     */
    private void loadWidgetData() {
        itemResults = new ArrayList<>();
        // A null or empty widget list hides the spinner and leaves the container empty, because
        // checkAllLoaded is never reached.
        if(widgets==null){
            progressLayout.setVisibility(View.GONE);
        }else if(widgets.size() > 0) {
            for (int i = 0; i < widgets.size(); i++) {
                try {
                    // add cell for each item, filled in once its data is loaded
                    itemResults.add(i, null);

                    if (widgets.get(i).getAddOnType() == 1) {
                        loadSliderItems(i, widgets.get(i).getDataJSONArray());
                    } else if (widgets.get(i).getAddOnType() == 6) {
                        loadGridItems(i, widgets.get(i).getDataJSONArray());
                    } else if (widgets.get(i).getAddOnType() == 7) {
                        loadBannerItems(i, widgets.get(i).getDataJSONArray());
                    } else if (widgets.get(i).getAddOnType() == 4) {
                        //load recently viewed
                        loadRecentProducts();
                        // The recent products are stored in the recentProducts field rather than
                        // in the slot, so the slot only needs the -1 marker to count as loaded.
                        itemResults.set(i, -1);
                        checkAllLoaded();
                    } else if (widgets.get(i).getAddOnType() == 2) {
                        loadProductItems(i, widgets.get(i));
                    } else if (widgets.get(i).getAddOnType() == 11) {
                        loadProductItems(i, widgets.get(i));
                    } else if (widgets.get(i).getAddOnType() == 10) {
                        loadListItems(i, widgets.get(i).getDataJSONArray());
                    } else if (widgets.get(i).getAddOnType() == 9 || widgets.get(i).getAddOnType() == 8) {
                        // Spacer, config store, category tree, category list and HTML widgets
                        // build from their own config or from FeatureFlags categories at render
                        // time, so they only need the -1 marker. A footer draws nothing here.
                        itemResults.set(i, -1);
                        checkAllLoaded();
                    } else if (widgets.get(i).getAddOnType() == 12) {
                        // Type 12 gets the whole AddOnProvider because loadHorizontalItems reads
                        // the data array from it on every iteration.
                        loadHorizontalItems(i, widgets.get(i));
                    } else if (widgets.get(i).getAddOnType() == 13) {
                        itemResults.set(i, -1);
                        checkAllLoaded();
                    } else if (widgets.get(i).getAddOnType() == 15|| widgets.get(i).getAddOnType() == 17) {
                        itemResults.set(i, -1);
                        checkAllLoaded();
                    } else if (widgets.get(i).getAddOnType() == 16) {
                        itemResults.set(i, -1);
                        checkAllLoaded();
                    }

                } catch (Exception e) {
                    // An exception from any loader is caught here, so the remaining widgets still
                    // load. The slot of the failing widget stays null, though, which keeps
                    // checkAllLoaded below the widget count.
                    e.printStackTrace();
                }
            }

        }else{
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored only when the host is an Activity. Later code casts it to
        // Activity, and buildHtmlView casts it to HomeActivity.
        if (context instanceof Activity){
            this.context = context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot set to false because the fragment manager attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.super_fragment, container, false);

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        progressLayout = (FrameLayout) rootView.findViewById(R.id.progress_wheel_layout);
        // The spinner stays visible until renderWidgets hides it or loadWidgetData finds no
        // widgets.
        progressLayout.setVisibility(View.VISIBLE);
        NestedScrollView mainScrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        swipeRefresh=(SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        widgetContainer = (LinearLayout) rootView.findViewById(R.id.lv_customisable);
        RelativeLayout splashScreenLayout = (RelativeLayout) rootView.findViewById(R.id.splashscreen_layout);
        LinearLayout progress = (LinearLayout) rootView.findViewById(R.id.template_progress_layout);
        ProgressWheel pw = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        parentLayout=(FrameLayout) rootView.findViewById(R.id.parent_home);
        rootView.findViewById(R.id.pop_parent);
        // Created lazily, so a view recreated on the same fragment instance keeps the existing
        // helper.
        if (wishlistStore == null) wishlistStore = new DatabaseHelper(context);
        AbandonedCartReceiver receiver = new AbandonedCartReceiver();
        // The abandoned-cart alarm is set again each time this view is created.
        receiver.setAlarm(context);
        LinearLayout main=(LinearLayout)rootView.findViewById(R.id.frag_container);
        pb=(ProgressBar)rootView.findViewById(R.id.pbSuperFragment);
        try {
            // setIndeterminateTintList exists only from API 21. A malformed PRIMARY_COLOR makes
            // parseColor throw, which is caught here, and the bar keeps its default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pb.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(AppConstants.PRIMARY_COLOR)));
            }
        }catch (Exception e){e.printStackTrace();}
        try {
            // The database is prepared before loadWidgetData because type 4 widgets query it. If
            // preparing fails, the error is logged and loading continues, and loadRecentProducts
            // then checks isOpen.
            wishlistStore.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When widgets was set before the view was created, the page renders synchronously here.
        // When it is null, only the spinner is hidden, and onResume fetches the list.
        loadWidgetData();
        setupPullToRefresh();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the page when no widget list exists yet, and also on every resume of a
        // preview-mode fragment while nativeCheckoutEnabled is set.
        if(widgets == null || (isPreviewMode && FeatureFlags.nativeCheckoutEnabled)){
            Log.d("Print OResume","1");
            getActivity().runOnUiThread(() -> {
                // A zero-delay postDelayed queues fetchWidgetList behind the work already waiting
                // on the main looper, instead of running it inside onResume.
                new Handler().postDelayed(() -> {
                    fetchWidgetList();
                }, 0);
            });
        }
    }

    /**
     * Builds one ActionData per entry. The name comes from LanguageManager.getTranslatedName,
     * "value" and "type" are required, and "imageUrl" and "config" are copied only when present.
     * An entry that is not a JSONObject or lacks a required key throws inside the inner try and is
     * skipped. For example, three entries where the second has no "type" give a list of two.
     */
    private void loadListItems(int index, JSONArray dataArray) {
        List<Object> dynamicList = new ArrayList<>();
        try {
            for(int i=0;i<dataArray.length();i++) {
                try {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    ActionData actionData = new ActionData();
                    actionData.setName(LanguageManager.getTranslatedName(obj));
                    actionData.setValue(obj.getString("value"));
                    actionData.setType(obj.getString("type"));
                    if(obj.has("imageUrl")){
                        actionData.setImageUrl(obj.getString("imageUrl"));
                    }
                    if(obj.has("config")){
                        actionData.setConfig(obj.getJSONObject("config"));
                    }
                    dynamicList.add(actionData);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The slot is filled even when every entry was skipped. An empty list still counts as
            // loaded, and the widget renders with no rows.
            itemResults.set(index,dynamicList);
            checkAllLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the list loader, but "imageUrl" is required here too and "overlay_strings"
     * is optional. A null data array throws outside the per-entry try and is caught by
     * loadWidgetData.
     */
    private void loadSliderItems(int index, JSONArray dataArray) {
        List<Object> sliderItems = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    ActionData actionData = new ActionData();
                    actionData.setName(LanguageManager.getTranslatedName(obj));
                    actionData.setImageUrl(obj.getString("imageUrl"));
                    actionData.setValue(obj.getString("value"));
                    actionData.setType(obj.getString("type"));
                    if(obj.has("overlay_strings")){
                        actionData.setOverlayString(obj.getJSONArray("overlay_strings"));
                    }
                    sliderItems.add(actionData);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Filling the slot and then checking completion must stay in this order, or the last
            // widget to load would never trigger rendering.
            itemResults.set(index,sliderItems);
            checkAllLoaded();
    }

    /**
     * Cells need "type", "value" and "imageUrl". A cell missing any of them is dropped, while the
     * remaining cells keep their relative order.
     */
    private void loadGridItems(int index, JSONArray dataArray) {
        List<Object> gridItems = new ArrayList<>();
        for(int i=0;i<dataArray.length();i++){
            try {
                JSONObject cellObj = (JSONObject) dataArray.get(i);
                ActionData actionData= new ActionData();
                actionData.setName(LanguageManager.getTranslatedName(cellObj));
                actionData.setType(cellObj.getString("type"));
                actionData.setValue(cellObj.getString("value"));
                actionData.setImageUrl(cellObj.getString("imageUrl"));
                if(cellObj.has("overlay_strings")){
                    actionData.setOverlayString(cellObj.getJSONArray("overlay_strings"));
                }
                gridItems.add(actionData);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        itemResults.set(index,gridItems);
        checkAllLoaded();
    }

    //render our widgets
    private void renderWidgets() {
        // Rendering hides the spinner first, whatever happens while the widgets are built.
        progressLayout.setVisibility(View.GONE);
        // The container is cleared so that a second render, for example after fetchWidgetList runs
        // on a fragment that already drew a page, does not stack duplicate views.
        widgetContainer.removeAllViews();

        if (bgColor != null) {
            parentLayout.setBackgroundColor(Color.parseColor(bgColor));
        }

        // Each branch casts itemResults.get(i) to the shape its loader stored there. A widget
        // whose isShow() is false adds nothing. Where a title is shown, it is added before the
        // widget body.
        for (int i = 0; i < widgets.size(); i++) {
            final AddOnProvider addOn = widgets.get(i);

            if (widgets.get(i).getAddOnType() == 1) {
                if(addOn.isShow()) {
                    SliderView sliderItem = new SliderView(context);
                    sliderItem.setItems((List<ActionData>) itemResults.get(i), widgets.get(i).getAddOnConfig());
                    //Check for title for the slider
                    try {
                        // A title is added only when showTitle is set and the title's "name" is
                        // non-empty. A missing "name" throws a JSONException, which is caught, and
                        // the slider is still added without a title.
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }
                    } catch (Exception e) {e.printStackTrace();}

                    sliderItem.setOnItemClickedListener(new SliderView.OnSlideClickListener() {
                        @Override
                        public void onSlideClicked(ActionData actionData) {
                            // Every slider tap sends a "<addon name> Clicked" event carrying the
                            // type, name, value and app name, and then opens the slide's action.
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("Type", "Slider");
                                obj.put("Name", actionData.getName());
                                obj.put("Value", actionData.getValue());
                                obj.put("App Name", AppConstants.APP_NAME);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            AnalyticsHelper.trackEvent(addOn.getAddonName() + " Clicked", obj, getActivity());
                            NavigationHelper.openMenuItem(getActivity(), context, actionData, "Slider");
                        }
                    });
                    widgetContainer.addView(sliderItem);
                }
            }
            else if(widgets.get(i).getAddOnType() == 2){
                if(addOn.isShow()) {
                    // WIll check HTML CELL featured from the config
                    firstCellEnabled = false;
                    lastCellEnabled = false;
                    ProductGridView gridlyt = new ProductGridView(context);
                    // A list of PriceFormatter groups built by loadProductItems, holding zero or
                    // one group.
                    List<Object> pFormatter = (List<Object>) itemResults.get(i);

                    if(addOn.getAddOnConfig().has("html_cell")) {
                        try {
                            // The first cell is read before the last, so a config with first_cell
                            // but no last_cell still enables the first cell. The missing key
                            // throws, and lastCellEnabled stays false.
                            firstCellEnabled = addOn.getAddOnConfig().getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                            lastCellEnabled = addOn.getAddOnConfig().getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    gridlyt.setData(pFormatter, addOn, AppUtils.randomPaletteColor());
                    gridlyt.setOnItemClickedListener(new ProductGridView.OnProductClickListener() {
                        @Override
                        public void onProductChecked(int i, Product2 p, boolean b) {
                            // Checking a product or adding it to the cart refreshes the cart badge
                            // on the host activity.
                            AppUtils.setupCartBadge(context,getActivity());
                        }

                        @Override
                        public void onAddToCart(int i, int i2) {
                            AppUtils.setupCartBadge(context,getActivity());

                        }

                        @Override
                        public void onProductClicked(int g, int c) {
                            // g is the group index and c the cell index within that group. With
                            // eight products in a group and both flags on, c == 0 opens
                            // first_cell's action and c == 7 opens last_cell's action. Every other
                            // cell opens its product.
                            if(firstCellEnabled && c == 0){
                                //first cell
                                try {
                                    ActionData actionData = new ActionData(addOn.getAddOnConfig().getJSONObject("html_cell").getJSONObject("first_cell"));
                                    NavigationHelper.openMenuItem(getActivity(),context,actionData,"Html Grid");
                                } catch (Exception e) {e.printStackTrace();}
                            }else if (lastCellEnabled && c == ((PriceFormatter)pFormatter.get(g)).getProducts().size() - 1){
                                //last cell
                                try {
                                    ActionData actionData = new ActionData(addOn.getAddOnConfig().getJSONObject("html_cell").getJSONObject("last_cell"));
                                    NavigationHelper.openMenuItem(getActivity(),context,actionData,"Html Grid");
                                } catch (Exception e) {e.printStackTrace();}
                            }else{
                                try{
                                    if(FeatureFlags.relatedProductsEnabled) {
                                        // When related products are enabled, the whole group's
                                        // product list is stored in FeatureFlags.relatedProducts
                                        // before the details screen opens.
                                        FeatureFlags.relatedProducts = ((PriceFormatter) pFormatter.get(g)).getProducts();
                                    }
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                                final Product2 p = ((PriceFormatter) pFormatter.get(g)).getProducts().get(c);
                                // The product's ID and the addon name are passed to
                                // NavigationHelper.openProductDetails.
                                NavigationHelper.openProductDetails(context, p.productID, addOn.getAddonName());

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("Type", "Product");
                                    obj.put("Name", p.getName());
                                    obj.put("Value", p.getProductID());
                                    obj.put("App Name", AppConstants.APP_NAME);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                AnalyticsHelper.trackEvent(addOn.getAddonName() + " Clicked", obj, getActivity());
                            }
                        }

                        @Override
                        public void onWishlistClicked(int g, int c) {
                            // Toggles the wishlist. A product that is not yet listed is added,
                            // tagged for notifications, counted as a favourite and reported. A
                            // listed one is removed and reported. Each path shows its own toast.
                            if (!CartRepository.isInWishlist(((PriceFormatter) pFormatter.get(g)).getProducts().get(c).getProductID(),wishlistStore)) {
                                CartRepository.addToWishlist(((PriceFormatter) pFormatter.get(g)).getProducts().get(c),wishlistStore);
                                NotificationTags.addWishlistTag(((PriceFormatter) pFormatter.get(g)).getProducts().get(c), context);
                                AnalyticsTracker.sendMostFavoriteProduct(((PriceFormatter) pFormatter.get(g)).getProducts().get(c));

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("Type", "Product");
                                    obj.put("Name", ((PriceFormatter) pFormatter.get(g)).getProducts().get(c).getName());
                                    obj.put("App Name", AppConstants.APP_NAME);

                                } catch (Exception e) {e.printStackTrace();}
                                AnalyticsHelper.trackEvent("Added To Wishlist", obj, getActivity());
                                Toast.makeText(context, getResources().getString(R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
                            } else {
                                CartRepository.removeFromWishlist(((PriceFormatter) pFormatter.get(g)).getProducts().get(c).getProductID(),wishlistStore);

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("Type", "Product");
                                    obj.put("Name", ((PriceFormatter) pFormatter.get(g)).getProducts().get(c).getName());
                                    obj.put("App Name", AppConstants.APP_NAME);

                                } catch (Exception e) {e.printStackTrace();}

                                AnalyticsHelper.trackEvent("Removed From Wishlist", obj, getActivity());
                                Toast.makeText(context, getResources().getString(R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onShareClicked(int g, int c) {
                            // Sharing uses the tapped group and the cell index to pick the
                            // product.
                            shareProduct(((PriceFormatter) pFormatter.get(g)), c);
                        }
                    });
                    gridlyt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    widgetContainer.addView(gridlyt);
                }
            }
            else if(widgets.get(i).getAddOnType() == 11){
                if(addOn.isShow()) {
                    // Uses the same grid view as type 2, but only product taps are handled. The
                    // check callback refreshes the cart badge, and the share, cart and wishlist
                    // callbacks do nothing.
                    List<Object> productGroups = (List<Object>) itemResults.get(i);
                    ProductGridView productList = new ProductGridView(context);
                    productList.setData((List<Object>) itemResults.get(i), addOn, AppUtils.randomPaletteColor());
                    productList.setOnItemClickedListener(new ProductGridView.OnProductClickListener() {
                        @Override
                        public void onProductChecked(int i, Product2 p, boolean b) {
                            AppUtils.setupCartBadge(context,getActivity());
                        }

                        @Override
                        public void onProductClicked(int g, int c) {
                            try{
                                if(FeatureFlags.relatedProductsEnabled) {
                                    FeatureFlags.relatedProducts = ((PriceFormatter) productGroups.get(g)).getProducts();
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            final Product2 p = ((PriceFormatter) productGroups.get(g)).getProducts().get(c);
                            NavigationHelper.openProductDetails(context, p.productID, addOn.getAddonName());

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("Type", "Product");
                                obj.put("Name", p.getName());
                                obj.put("Value", p.getProductID());
                                obj.put("App Name", AppConstants.APP_NAME);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AnalyticsHelper.trackEvent(addOn.getAddonName() + " Clicked", obj, getActivity());
                        }

                        @Override
                        public void onShareClicked(int g, int c) {
                        }

                        @Override
                        public void onAddToCart(int i, int i2) {
                        }

                        @Override
                        public void onWishlistClicked(int g, int c) {
                        }
                    });
                    productList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    widgetContainer.addView(productList);
                }
            }
            else if(widgets.get(i).getAddOnType() == 4){
                if(addOn.isShow()) {
                    HorizontalRecyclerView recentList = new HorizontalRecyclerView(context);
                    // The recent-products list, and its title, are added only when at least one
                    // recent product was read. Otherwise the view is built but never placed in the
                    // container.
                    if (recentProducts != null && recentProducts.size() > 0) {
                        try {
                            if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                                widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        recentList.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        recentList.setItems(recentProducts, AppUtils.randomPaletteColor());
                        if (addOn.isShow()) {
                            widgetContainer.addView(recentList);
                        }
                    }
                    recentList.setHasFixedSize(true);
                    recentList.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                        @Override
                        public void onItemClick(int index) {
                            // The index refers to the list capped at ten by loadRecentProducts,
                            // the same list the view was given.
                            Product2 p = recentProducts.get(index);
                            NavigationHelper.openProductDetails(context, p.productID, "Recently Viewed");
                        }

                        @Override
                        public void onItemLongClick(int index) {

                        }

                        @Override
                        public void onItemCheck(Product2 p, boolean isChecked) {

                        }
                    });
                }
            }
            else if(widgets.get(i).getAddOnType() == 6){
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            // The category grid header uses the config's "margin" as title padding
                            // and the config's "bgColor" as the default header background. A
                            // missing "bgColor" throws, and the catch drops the title while the
                            // grid is still added.
                            int padding = 0;
                            if (widgets.get(i).getAddOnConfig().has("margin")) {
                                padding = widgets.get(i).getAddOnConfig().getInt("margin");
                            }
                            widgetContainer.addView(buildTitleView(widgets.get(i).getTitle(), true, addOn.getAddOnConfig().getString("bgColor"), padding));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    List<ActionData> gridlItems = (List<ActionData>) itemResults.get(i);
                    CategoryGridView cGrid = new CategoryGridView(context);
                    cGrid.setData((List<ActionData>) itemResults.get(i), addOn.getAddOnConfig(), AppUtils.randomPaletteColor());
                    cGrid.setOnItemClickedListener(new CategoryGridView.OnCategoryClickListener() {
                        @Override
                        public void onCategoryClicked(int i) {
                            // The grid reports the position within the same list it was given, so
                            // the index maps straight to its ActionData.
                            ActionData actionData = gridlItems.get(i);
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("Type", "Category Grid");
                                obj.put("Name", actionData.getName());
                                obj.put("Value", actionData.getValue());
                                obj.put("App Name", AppConstants.APP_NAME);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            AnalyticsHelper.trackEvent(addOn.getAddonName() + " Clicked", obj, getActivity());
                            NavigationHelper.openMenuItem(getActivity(), context, gridlItems.get(i), "Category Grid");
                        }
                    });
                    widgetContainer.addView(cGrid);
                }
            }
            else if (widgets.get(i).getAddOnType() == 7) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    List<ActionData> bArray = (List<ActionData>) itemResults.get(i);
                    BannerAdapter banner = new BannerAdapter(context);
                    banner.setData((List<ActionData>) itemResults.get(i), addOn.getAddOnConfig(), AppUtils.randomPaletteColor());
                    // BannerTouchListener reports the position of the touched child, which indexes
                    // bArray in the same order the adapter was given.
                    banner.addOnItemTouchListener(new BannerTouchListener(context, new BannerTouchListener.BannerItemListener() {
                        @Override
                        public void onItemClick(View child, int position) {
                            ActionData actionData = bArray.get(position);
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("Type", "Banner");
                                obj.put("Name", actionData.getName());
                                obj.put("Value", actionData.getValue());
                                obj.put("App Name", AppConstants.APP_NAME);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            AnalyticsHelper.trackEvent(addOn.getAddonName() + " Clicked", obj, getActivity());
                            NavigationHelper.openMenuItem(getActivity(), context, bArray.get(position), "Banner");
                        }
                    }));
                    widgetContainer.addView(banner);
                }
            }
            else if (widgets.get(i).getAddOnType() == 10) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final List<ActionData> dynamicList = (List<ActionData>) itemResults.get(i);
                    DynamicListView listLayout = new DynamicListView(context);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    try {
                        // The "padding" value is used as all four margins, in raw pixels with no
                        // dp conversion. If "padding" is missing, getInt throws before the white
                        // background is set, so the list keeps both its default background and its
                        // default margins.
                        int horizontal_padding_config = widgets.get(i).getAddOnConfig().getInt("padding");
                        listLayout.setBackground(getResources().getDrawable(R.color.white));
                        params.setMargins(horizontal_padding_config, horizontal_padding_config, horizontal_padding_config, horizontal_padding_config);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listLayout.setLayoutParams(params);
                    listLayout.setData((List<ActionData>) itemResults.get(i), widgets.get(i));
                    listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Each row tap goes to both openMenuItem and openLanguageItem, the
                            // latter also receiving this fragment.
                            NavigationHelper.openMenuItem(getActivity(),context, dynamicList.get(position), "");
                            NavigationHelper.openLanguageItem(getActivity(),context,dynamicList.get(position),"",HomeWidgetFragment.this);
                        }
                    });
                    widgetContainer.addView(listLayout);
                }
            }
            else if (widgets.get(i).getAddOnType() == 9) {
                if(addOn.isShow()) {

                    // buildSpaceView returns null for a zero height or an unreadable config, and
                    // in that case nothing is added.
                    View spaceView = buildSpaceView(addOn);
                    if (spaceView != null) {
                        widgetContainer.addView(spaceView);
                    }

                }
            }
            else if (widgets.get(i).getAddOnType() == 16) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Activity.runOnUiThread runs the action immediately when it is called on the
                    // main thread, which is where renderWidgets runs here, so the HTML view keeps
                    // its place in the order.
                    getActivity().runOnUiThread(() -> {
                        View htmlView = buildHtmlView(addOn);
                        widgetContainer.addView(htmlView);
                    });
                }
            }
            else if (widgets.get(i).getAddOnType() == 12) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    List<ActionData> cHorizontalLayout = (List<ActionData>) itemResults.get(i);
                    HorizontalRecyclerView cRecList = new HorizontalRecyclerView(context);
                    // The horizontal list gets the ActionData list from the slot and the addon
                    // config through initAdapter.
                    cRecList.initAdapter(context, addOn, cHorizontalLayout);
                    cRecList.setHasFixedSize(true);
                    cRecList.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                        @Override
                        public void onItemClick(int index) {
                            NavigationHelper.openMenuItem(getActivity(), context, cHorizontalLayout.get(index), "Horizontal Dynamic List");
                        }

                        @Override
                        public void onItemLongClick(int index) {
                        }

                        @Override
                        public void onItemCheck(Product2 p, boolean isChecked) {

                        }
                    });
                    cRecList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    widgetContainer.addView(cRecList);

                    try {
                        // A "bgColor" must come with "bgAlpha" in the range 0 to 255. For example,
                        // 128 makes the background roughly half transparent. If "bgAlpha" is
                        // missing, the opaque colour has already been applied when the error is
                        // caught.
                        if (widgets.get(i).getAddOnConfig().has("bgColor")) {
                            cRecList.setBackgroundColor(Color.parseColor(widgets.get(i).getAddOnConfig().getString("bgColor")));
                            cRecList.getBackground().setAlpha(widgets.get(i).getAddOnConfig().getInt("bgAlpha"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (widgets.get(i).getAddOnType() == 13) {
                if(addOn.isShow()) {
                    // The ConfigStore view is built from the host activity, the context, the
                    // widget and the preview flag.
                    final ConfigStore csView = new ConfigStore(this.getActivity(), context, widgets.get(i), isPreviewMode	);
                    widgetContainer.addView(csView);
                    // The view is stored in a static field of HomeActivity, so with several type
                    // 13 widgets the last one rendered is the one kept there.
                    HomeActivity.configStore = csView;
                }
            }

            else if (widgets.get(i).getAddOnType() == 15) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }
                        // Category translations are applied before the categories are read, so the
                        // tree shows the translated names.
                        StoreConfigParser.applyCategoryTranslations();
                        AndroidTreeView tree = buildCategoryTree(FeatureFlags.getCategories(), widgets.get(i).getAddOnConfig());
                        widgetContainer.addView(tree.getView());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (widgets.get(i).getAddOnType() == 17) {
                if(addOn.isShow()) {
                    try {
                        if (widgets.get(i).isShowTitle() && widgets.get(i).getTitle().getString("name").length() > 0) {
                            widgetContainer.addView(buildTitleViewNoExtras(widgets.get(i).getTitle(), false));
                        }

                        // Only the top-level categories are turned into rows. Row position maps
                        // back to the same index in categories when a row is tapped.
                        final List<Category> categories = FeatureFlags.getCategories();
                        final List<ActionData> acData = new ArrayList<>();
                        for(int k=0;k<categories.size();k++){
                            ActionData ad = new ActionData();
                            ad.setName(categories.get(k).getName());
                            ad.setType(categories.get(k).getType());
                            ad.setValue(categories.get(k).getValue());
                            acData.add(ad);
                        }

                        DynamicListView listLayout = new DynamicListView(context);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                        try {
                            int horizontal_padding_config = widgets.get(i).getAddOnConfig().getInt("padding");
                            listLayout.setBackground(getResources().getDrawable(R.color.white));
                            params.setMargins(horizontal_padding_config, horizontal_padding_config, horizontal_padding_config, horizontal_padding_config);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listLayout.setLayoutParams(params);
                        listLayout.setData(acData, widgets.get(i));
                        listLayout.setDivider(null);
                        listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                ActionData actionData = new ActionData();
                                Category tag = categories.get(position);
                                // A category with children opens a CategoryFragment in the drawer
                                // container, with a breadcrumb title and a back-stack entry. A
                                // category without children opens its action directly.
                                if (tag.getChildArray().size() > 0) {
                                    FragmentTransaction fr = getFragmentManager().beginTransaction();
                                    fr.setBreadCrumbTitle((CharSequence) getString(R.string.title_activity_crumbview));
                                    CrumbActivity.currentCategory = tag;
                                    if (CrumbActivity.currentCategory == null) {
                                        CategoryFragment fragment = CategoryFragment.newInstance(2);
                                        fragment.categories=FeatureFlags.getCategories();
                                        fr.replace(R.id.drawer_linearlayout, fragment);
                                        fr.addToBackStack((String) null);
                                        fr.commitAllowingStateLoss();
                                    } else {
                                        // Lists the tapped category's children and uses its name
                                        // as the breadcrumb title.
                                        CategoryFragment fragment = CategoryFragment.newInstance(2);
                                        fragment.categories = CrumbActivity.currentCategory.getChildArray();
                                        fr.setBreadCrumbTitle((CharSequence) CrumbActivity.currentCategory.getName());
                                        fr.replace(R.id.drawer_linearlayout, fragment);
                                        fr.addToBackStack((String) null);
                                        // commitAllowingStateLoss commits even after the activity
                                        // has saved its state, instead of throwing
                                        // IllegalStateException. The transaction can then be lost
                                        // if the state is restored.
                                        fr.commitAllowingStateLoss();
                                    }
                                } else {
                                    //CATEGORY HAS NO CHILDREN - OPEN PRODUCT GRID
                                    actionData.setName(tag.getName());
                                    actionData.setType(tag.getType());
                                    actionData.setValue(tag.getValue());
                                    // A category with no children is turned into an ActionData
                                    // from its name, type and value and opened as a "Category
                                    // Menu" item.
                                    NavigationHelper.openMenuItem((Activity)context, context, actionData, "Category Menu");
                                }
                            }
                        });
                        widgetContainer.addView(listLayout);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Without a network connection, a dialog is shown with the "Refresh" tag, which onRetry
     * matches to call this method again.
     */
    public void refreshData() {
        if(AppUtils.hasNetworkConnection(context)) {
            isRefreshing=true;
            ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject response) {
                    // The new store config is applied on the callback's thread, and the UI work is
                    // then posted to the main thread.
                    StoreConfigParser.applyStoreConfig(response, context);
                    try {
                        getActivity().runOnUiThread(() -> {
                            swipeRefresh.setRefreshing(false);
                            // After the spinner stops, the activity is recreated after a 400 ms
                            // delay, which rebuilds this fragment from the new config. The null
                            // check covers a fragment that detaches during the delay.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.recreate();
                                    }
                                }
                            }, 400);

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed fetch stops the spinner and shows a generic error toast. Nothing
                    // happens when the fragment is no longer attached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            swipeRefresh.setRefreshing(false);
                            Toast.makeText(activity, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        }else{
            AppUtils.showNoInternetDialog(hostActivity, HomeWidgetFragment.this,"Refresh");
        }
    }

    private void setupPullToRefresh() {
        // Pull-to-refresh is off when the app disables it while preview mode exists, or when this
        // instance is a preview. Otherwise a swipe fetches translations and then calls
        // refreshData.
        if(!AppConstants.PULL_TO_REFRESH_ENABLED && AppConstants.HAS_PREVIEW_MODE_ENABLED){
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        }else if(isPreviewMode) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        }else{
            swipeRefresh.setEnabled(true);
            swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.PRIMARY_COLOR));
            swipeRefresh.setOnRefreshListener(() -> {
                LanguageManager.fetchTranslations();
                refreshData();
            });
        }
    }

    private void fetchWidgetList() {
        PageConfig pageData = null;

        // Under HomeActivity, no arguments mean the main page config. Arguments with "drawer" set
        // to true select the drawer page, and a "page_handle" longer than one character loads that
        // page. Anything else falls back to the main page, so a handle of "a" yields the main
        // page.
        if(HomeActivity.class.isInstance(getActivity())){
            if(getArguments()==null){
                pageData = ((HomeActivity)getActivity()).getPageConfig();
            }else {
                if (getArguments().getBoolean("drawer", false)) {
                    pageData = ((HomeActivity) getActivity()).getDrawerPageConfig();
                } else if (getArguments().getString("page_handle").length() > 1) {
                    pageData = StoreConfigParser.loadPageConfig(getArguments().getString("page_handle"));
                } else {
                    pageData = ((HomeActivity) getActivity()).getPageConfig();
                }
            }
            // A null page config leaves widgets null, so the next onResume tries again.
            if (pageData != null) {
                widgets = pageData.getWidgetList();
                bgColor = pageData.getBgColor();
                loadWidgetData();
            }
        }else if(DynamicActivity.class.isInstance(getActivity())){
            // Under DynamicActivity the page comes from its own page data. Under any other host
            // nothing is loaded.
            pageData = ((DynamicActivity) getActivity()).getPageData();
            if(pageData != null) {
                widgets = pageData.getWidgetList();
                bgColor = pageData.getBgColor();
                loadWidgetData();
            }
        }
    }

    /**
     * Reads products newest first by timestamp and keeps at most the first ten. For example,
     * fourteen rows become the ten newest. If the helper is not open, recentProducts keeps its
     * previous value.
     */
    private void loadRecentProducts() {
        if(wishlistStore.isOpen()){
            recentProducts = CartRepository.getProducts(" ORDER BY timestamp DESC",wishlistStore);
            if (recentProducts.size() != 0) {
                if (recentProducts.size() > 0) {
                    if (recentProducts.size() > 10) {
                        // subList returns a view backed by the full query result rather than a
                        // separate list.
                        recentProducts = recentProducts.subList(0, 10);
                    }
                } else {
                    Log.e("Products available:", "0");
                }
            }

        }else{
            Log.e("Products available:", "0");
        }
    }


    /**
     * Skipped when the host activity is finishing. Otherwise it fetches translations and the store
     * config and recreates the activity on success. Errors are ignored.
     */
    public void reloadHome(){
        if(!((Activity)context).isFinishing()) {
            LanguageManager.fetchTranslations();

            ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject response) {
                    StoreConfigParser.applyStoreConfig(response, context);
                    try {
                        // requireNonNull throws when the fragment is detached, and the exception
                        // is caught below.
                        Objects.requireNonNull(getActivity()).runOnUiThread(() -> getActivity().recreate());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                }
            });
        }
    }

    /**
     * Sends plain text of the form check_out_text + product name + " on " + app name + "! " +
     * product URL through the system chooser. index picks the product within the group.
     */
    private void shareProduct(final PriceFormatter p, int index){

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string
                .check_out_text) + p.getProducts().get(index).getName() + " on " + AppConstants.APP_NAME+"! " + p.getProducts().get(index).getProductURL());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via_text)));

    }

    /**
     * Adds the category nodes under a new root, then replaces treeView. If building throws, the
     * method returns whatever treeView already held, which is null the first time.
     */
    public AndroidTreeView buildCategoryTree(List<Category> categories, JSONObject mConfig){
        try {
            TreeNode rootNode = TreeNode.root();

            // Add child nodes recursively
            addCategoryNodes(rootNode, categories,context,mConfig);


            treeView = new AndroidTreeView(context, rootNode);
            treeView.setDefaultAnimation(true);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return treeView;
    }

    /**
     * fontSize and item_height default to -1. If "fontSize" is missing, neither value is read. If
     * only "item_height" is missing, fontSize keeps its configured value and itemHeight stays -1.
     */
    private void addCategoryNodes( TreeNode parent, List<Category> modelNodes, Context context, JSONObject mConfig ) {
        int fontSize = -1;
        int itemHeight = -1;
        try {
            fontSize = mConfig.getInt("fontSize");
            itemHeight = mConfig.getInt("item_height");
        } catch (Exception e){

        }

        for ( int i = 0; i < modelNodes.size(); i++ ) {
            final Category node = modelNodes.get(i);
            // A category with children becomes an expandable branch. One without children becomes
            // a leaf that navigates when tapped.
            if ( node.getChildArray().size() > 0 ) {
                // Has children
                IconAdapter.TreeItem treeItem = new IconAdapter.TreeItem(node.getName(),node.getImageUrl());
                treeItem.fontSize = fontSize;
                treeItem.itemHeight = itemHeight;
                TreeNode nodeData = new TreeNode(treeItem);

                IconAdapter adapter = new IconAdapter(context);
                nodeData.setViewHolder(adapter);

                // Recursively add children
                addCategoryNodes( nodeData, node.getChildArray() ,context, mConfig);

                nodeData.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode treeNode, Object o) {
                        // Runs when a node that is not yet expanded is tapped. A level 1 node
                        // collapses every recorded level 1 node and clears the list. A deeper node
                        // collapses the most recently expanded node unless that node is its own
                        // parent. For example, with [A level 1, B level 2 under A], tapping C
                        // under A collapses B and leaves [A, C].
                        if(!treeNode.isExpanded() && treeView != null) {
                            if(expandedNodes.size() > 0){
                                if(treeNode.getLevel() == 1) {
                                    for (TreeNode a : expandedNodes) {
                                        if(a.getLevel() == 1){
                                            treeView.collapseNode(a);
                                        }
                                    }
                                    expandedNodes.clear();
                                }else{
                                    TreeNode prevNode = expandedNodes.get(expandedNodes.size()-1);
                                    if(prevNode != null){
                                        if(treeNode.getParent()!=null){
                                            if(treeNode.getParent()!=prevNode){
                                                treeView.collapseNode(prevNode);
                                                expandedNodes.remove(prevNode);
                                            }
                                        }
                                    }
                                }
                            }
                            expandedNodes.add(treeNode);
                            Log.d("TreeviewExpansion","Expanded node added from level:"+treeNode.getLevel());
                        } else if(expandedNodes.contains(treeNode)) {
                            expandedNodes.remove(treeNode);
                            Log.d("TreeviewExpansion","Expanded node removed from level:"+treeNode.getLevel());
                        }
                    }
                });

                parent.addChild( nodeData);
            } else {
                // Final leaf
                LeafViewHolder.TreeItem leaveItem = new LeafViewHolder.TreeItem(node.getName(),node.getImageUrl());
                leaveItem.fontSize = fontSize;
                leaveItem.itemHeight = itemHeight;
                TreeNode nodeData = new TreeNode(leaveItem);
                LeafViewHolder leafViewHolder = new LeafViewHolder(context);
                nodeData.setViewHolder(leafViewHolder);
                parent.addChild( nodeData);
                nodeData.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode treeNode, Object o) {
                        // A leaf tap collapses the whole tree, opens the category's action, and
                        // sends a "Category Menu Clicked" event with the name, image and category
                        // ID.
                        treeView.collapseAll();
                        ActionData actionData = new ActionData();
                        actionData.setName(node.getName());
                        actionData.setType(node.getType());
                        actionData.setValue(node.getValue());
                        actionData.setImageUrl(node.getImageUrl());
                        NavigationHelper.openMenuItem((Activity)context,context,actionData,"Category Tree");
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("Name", node.getName());
                            obj.put("image", node.getImageUrl());
                            obj.put("Category ID", node.getCategoryId());
                            obj.put("App Name", AppConstants.APP_NAME);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AnalyticsHelper.trackEvent("Category Menu Clicked", obj, getActivity());
                    }
                });
            }
        }
    }

    /**
     * Products come from StoreConfigParser.parseProducts, and the addon's sort is passed into the
     * group. If parsing throws, the catch below logs it and the slot stays null.
     */
    private void loadProductItems(final int index, AddOnProvider aConfig) {

        List<Object> pFormatter = new ArrayList<>();
            try {
                List<Product2> products = new ArrayList<>();

                products = StoreConfigParser.parseProducts(aConfig.getDataJSONArray(), context);

                if (products.size() > 0) {
                    // The group title comes from the title's "name"; if it is missing the group
                    // title is empty. With no parsed products the slot gets an empty list, so
                    // rendering still proceeds.
                    pFormatter.add(new PriceFormatter(aConfig.getTitle().optString("name"), products, aConfig.getSort()));
                }

                itemResults.set(index,pFormatter);
                checkAllLoaded();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Builds a WebView with file access disabled, a transparent background, no caching and
     * JavaScript on. If "loadFromUrl" is true, it loads "url" and returns at once, so no click
     * handling is set and the view is not added to webViews. Otherwise it loads "final_html", or
     * else "content", as inline HTML.
     */
    private View buildHtmlView(AddOnProvider aConfig) {
        View rootView = View.inflate(context, R.layout.template_htmlcss, null);
        WebView mWebView = (WebView) rootView.findViewById(R.id.img_css);
        mWebView.setWebChromeClient(new WebChromeClient());
        FrameLayout wwf = (FrameLayout) rootView.findViewById(R.id.webview_layout);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setTag(aConfig.getAddonName());
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layers are used on API 19 and above and software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm
                    .TEXT_AUTOSIZING);
        }
        try {
            // "type" and "value" are read before anything else. A config without them throws, and
            // the catch returns the inflated view with nothing loaded, even for URL widgets.
            final ActionData a = new ActionData();
            a.setType(aConfig.getAddOnConfig().getString("type"));
            a.setValue(aConfig.getAddOnConfig().getString("value"));
            Boolean redirect = false;

            String html;

            if(aConfig.getAddOnConfig().has("loadFromUrl")){
                if(aConfig.getAddOnConfig().getBoolean("loadFromUrl")){
                    mWebView.loadUrl(aConfig.getAddOnConfig().getString("url"));
                    return rootView;
                }
            }

            if(aConfig.getAddOnConfig().has("final_html")){
                // The viewport meta tag makes the page lay out at device width and scale 1.
                String initScale ="<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> ";
                html = initScale + aConfig.getAddOnConfig().getString("final_html");
            }else{
                String initialScale ="<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> ";
                html = initialScale + aConfig.getAddOnConfig().getString("content");
            }

            if(FeatureFlags.multiLanguageEnabled){
                // With multi-language on, names in the HTML are replaced using the addon's data
                // array.
                html = LanguageManager.replaceTranslatedNames(html,aConfig.getDataJSONArray());
            }

            // A null base URL loads the string as UTF-8 HTML with no origin.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);


            if(aConfig.getAddOnConfig().has("multi_click")){
                // With "multi_click" set, links inside the page are routed by
                // HtmlAddonWebViewClient. Otherwise a tap anywhere on the frame opens the single
                // configured action.
                if(aConfig.getAddOnConfig().getBoolean("multi_click")){
                    redirect = true;
                    mWebView.setWebViewClient(new HtmlAddonWebViewClient());
                }
            }

            if (!redirect) {
                wwf.setOnClickListener(view -> NavigationHelper.openMenuItem(getActivity(), context, a,
                        "Html Addon"));
            }
            // The cast requires a HomeActivity host. Under any other host, the ClassCastException
            // is caught after the page and click handling are already in place.
            webViews.add(mWebView);
            Log.d("Print the refresh true","");
            ((HomeActivity)context).resumeWebViews();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
    /**
     * Intercepts every navigation and returns true, so the WebView never loads a link itself. A
     * scheme containing "vjr" builds an action from the name, type and value query parameters. A
     * scheme containing "http", including https, opens the full URL as a "url" action. Any other
     * scheme is dropped. The WebView's tag, the addon name, is passed as the source.
     */
    private class HtmlAddonWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            if (uri.getScheme().contains("vjr")) {
                try {
                    ActionData model = new ActionData();
                    model.setName(uri.getQueryParameter("name"));
                    model.setType(uri.getQueryParameter("type"));
                    model.setValue(uri.getQueryParameter("value"));
                    NavigationHelper.openMenuItem(getActivity(), context, model,
                            view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (uri.getScheme().contains("http")) {
                try {
                    ActionData mModel = new ActionData();
                    mModel.setName("");
                    mModel.setType("url");
                    mModel.setValue(url);
                    NavigationHelper.openMenuItem(getActivity(), context, mModel,
                            view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * This overload is the one WebView calls from API 21. It applies the same mapping to the
         * request's URL.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = request.getUrl();
            }
            if(uri!=null){
                if (uri.getScheme().contains("vjr")) {
                    try {
                        ActionData mModel = new ActionData();
                        mModel.setName(uri.getQueryParameter("name"));
                        mModel.setType(uri.getQueryParameter("type"));
                        mModel.setValue(uri.getQueryParameter("value"));
                        NavigationHelper.openMenuItem(getActivity(), context, mModel,
                                view.getTag().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (uri.getScheme().contains("http")) {
                    try {
                        ActionData mModel = new ActionData();
                        mModel.setName("");
                        mModel.setType("url");
                        mModel.setValue(request.getUrl().toString());
                        NavigationHelper.openMenuItem(getActivity(), context, mModel,
                                view.getTag().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }



            return true;
        }
    }


    /**
     * Builds a spacer whose height is given in dp, for example 12 becomes dpToPx(12). A zero
     * height returns null. "bgColor" is required, with an empty string giving a transparent
     * background, and a missing key or malformed colour also returns null.
     */
    private View buildSpaceView(AddOnProvider aConfig) {
        try {
            if (aConfig.getAddOnConfig().getInt("height") != 0) {
                final int height = aConfig.getAddOnConfig().getInt("height");
                final String color = aConfig.getAddOnConfig().getString("bgColor");
                View rootView = View.inflate(context, R.layout.template_space, null);
                LinearLayout llContainer = (LinearLayout) rootView.findViewById(R.id.space_layout);
                if (color.length() > 0) {
                    llContainer.setBackgroundColor(Color.parseColor(color));
                } else {
                    llContainer.setBackgroundColor(Color.TRANSPARENT);
                }

                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams
                                .MATCH_PARENT
                );

                // The layout params are created with MATCH_PARENT, and only the height is then
                // overwritten with the converted value.
                ll.height = AppUtils.dpToPx(height);
                llContainer.setLayoutParams(ll);
                return rootView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the data array from the addon on each pass. Entries need "imageUrl", "type" and
     * "value", and one missing any of them is skipped.
     */
    private void loadHorizontalItems(int index, AddOnProvider aConfig) {
        List<Object> hItems = new ArrayList<>();
        List<ActionData> hl=new ArrayList<>();
        for (int i = 0; i < aConfig.getDataJSONArray().length(); i++) {
            try {
                JSONObject obj = (JSONObject) aConfig.getDataJSONArray().get(i);
                ActionData actionData = new ActionData();
                actionData.setName(LanguageManager.getTranslatedName(obj));
                actionData.setImageUrl(obj.getString("imageUrl"));
                actionData.setType(obj.getString("type"));
                actionData.setValue(obj.getString("value"));
                if(obj.has("overlay_strings")){
                    actionData.setOverlayString(obj.getJSONArray("overlay_strings"));
                }
                hItems.add(actionData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        itemResults.set(index,hItems);
        checkAllLoaded();
    }


    /**
     * Each banner also needs a numeric "aspectRatio". An entry without one is skipped along with
     * any other malformed entry.
     */
    private void loadBannerItems(int index, JSONArray dataArray) {
        List<Object> bItems = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                JSONObject obj = (JSONObject) dataArray.get(i);

                ActionData actionData = new ActionData();
                actionData.setName(LanguageManager.getTranslatedName(obj));
                actionData.setImageUrl(obj.getString("imageUrl"));
                actionData.setValue(obj.getString("value"));
                actionData.setType(obj.getString("type"));
                actionData.setAspectRatio(obj.getDouble("aspectRatio"));
                if(obj.has("overlay_strings")){
                    actionData.setOverlayString(obj.getJSONArray("overlay_strings"));
                }
                bItems.add(actionData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        itemResults.set(index,bItems);
        checkAllLoaded();
    }

    /**
     * headerType selects the layout. "left" uses the left template. "centre" or "center" uses the
     * centred template with its line hidden. "default" uses the centred template with the line
     * kept and defaultBg as the title background when non-empty. Any other value returns null.
     */
    private View buildTitleView(JSONObject obj, boolean isCategory,String defaultBg,int padding) {
        View rootView = null;
        FontTextView tvtitle;
        FontTextView tvViewmore;
        FrameLayout container_layout = null;
        try {
            // This local shadows the page's bgColor field and is set only in the "default" case,
            // so the other header types leave the title background unset.
            String bgColor="";
            if (obj.getString("headerType").equals("left")) {
                rootView = View.inflate(context, R.layout.template_title_left, null);
                container_layout = (FrameLayout)rootView.findViewById(R.id.container_layout);
                tvtitle = (FontTextView) rootView.findViewById(R.id.tv_title_left);
                tvViewmore = (FontTextView) rootView.findViewById(R.id.viewmore_textview);
                // The left header's view-more background uses the page's bgColor field, not the
                // local variable. A null page color leaves that background unset.
                if (this.bgColor != null) {
                    tvViewmore.setBackgroundColor(Color.parseColor(this.bgColor));
                }
            } else if (obj.getString("headerType").equals("centre") || obj.getString("headerType").equals("center")) {
                rootView = View.inflate(context, R.layout.template_title_center, null);
                container_layout = (FrameLayout)rootView.findViewById(R.id.container_layout);
                tvtitle = (FontTextView) rootView.findViewById(R.id.tv_title_center);
                tvViewmore = (FontTextView) rootView.findViewById(R.id.viewmore_textview);
                rootView.findViewById(R.id.bg_line).setVisibility(View.GONE);
            } else if (obj.getString("headerType").equals("default")) {
                rootView = View.inflate(context, R.layout.template_title_center, null);
                container_layout = (FrameLayout)rootView.findViewById(R.id.container_layout);
                tvtitle = (FontTextView) rootView.findViewById(R.id.tv_title_center);
                tvViewmore = (FontTextView) rootView.findViewById(R.id.viewmore_textview);
                if(defaultBg.length() > 0) {
                    bgColor = defaultBg;
                }
            }else{
                return null;
            }

            if(bgColor.length() > 0){
                tvtitle.setBackgroundColor(Color.parseColor(bgColor));
            }

            tvtitle.setText(LanguageManager.getTranslatedName(obj));
            tvViewmore.setVisibility(View.GONE);

            //fontSize
            tvtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(obj.getString("fontSize")));
            tvViewmore.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(obj.getString("fontSize")));
            tvtitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            tvViewmore.setTypeface(AppConstants.TYPEFACE_DEFAULT);

            //textColor
            if (obj.has("textColor")) {
                tvtitle.setTextColor(Color.parseColor(obj.getString("textColor")));
                tvViewmore.setTextColor(Color.parseColor(obj.getString("textColor")));
            } else {
                tvtitle.setTextColor(getResources().getColor(R.color.secondary_text_color));
                tvViewmore.setTextColor(getResources().getColor(R.color.secondary_text_color));
            }

            // Text starts in the default typeface and switches to bold only when "fontType" is
            // "bold". A missing "fontType" throws, and the method returns null.
            if (obj.getString("fontType").equals("bold")) {
                tvtitle.setTypeface(AppConstants.TYPEFACE_BOLD);
                tvViewmore.setTypeface(AppConstants.TYPEFACE_BOLD);
            }
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // Decoration failures here are logged but still return the title. When both
        // "text_bg_color" and "border_enabled" are set, the border drawable replaces the colour,
        // because setBackground overrides setBackgroundColor.
        try {
            if (obj.has("text_bg_color")) {
                container_layout.setBackgroundColor(Color.parseColor(obj.getString("text_bg_color")));
                obj.getString("text_bg_color");
            }

            if (obj.has("border_enabled") && obj.getBoolean("border_enabled")) {
                container_layout.setBackground(AppUtils.getThinBorderDrawable(context));
            }

            if (padding > 0) {
                // Margins are converted from dp and applied to the left, top and right, with no
                // bottom margin. For example, padding 8 becomes dpToPx(8) on three sides.
                int pad_dp = AppUtils.dpToPx(padding);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(pad_dp, pad_dp, pad_dp, 0);
                container_layout.setLayoutParams(params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private View buildTitleViewNoExtras(JSONObject obj, boolean isCategory) {
        // Passing an empty default background and zero padding means no fallback colour and no
        // margins.
        return buildTitleView(obj, isCategory,"",0);
    }

    @Override
    public void onRetry(String callback) {
        // Only the "Refresh" tag triggers an action, which is to run refreshData again.
        if(callback.equals("Refresh")){
            refreshData();
        }
    }
}
