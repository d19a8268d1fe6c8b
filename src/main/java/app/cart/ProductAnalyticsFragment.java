/*
 * Builds a tabbed pager of product lists from a JSON analytics object. `newInstance` keeps the
 * object as a field and as a string argument, and `onCreate` parses the argument back when the
 * field is null, as on recreation. `onCreateView` calls `initViews`, which creates a fresh pager
 * adapter and calls `loadTabs`. For each of five known keys present, `loadTabs` turns the JSON
 * array into `OrderLogger` entries and adds a `ProductListFragment` page, in the fixed order of
 * its checks. Only then is the adapter set on the pager and the pager linked to the tab layout.
 */
package app.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.model.OrderLogger;
import app.live.ui.AnalyticsPagerAdapter;

import com.qualaro.phulkari.R;
import com.qualaro.widget.customTabLayout.CustomTabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAnalyticsFragment extends Fragment {

    /**
     * Source of all tabs; set by `newInstance` or parsed in `onCreate`, and read only by
     * `loadTabs`.
     */
    JSONObject data;
    CustomTabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Created anew in each `initViews`, so a recreated view does not see pages added to an earlier
     * adapter.
     */
    AnalyticsPagerAdapter tabAdapter;

    public ProductAnalyticsFragment(){
        ArrayList<OrderLogger> products = new ArrayList<>();
    }

    /**
     * The data is kept as a field and copied into the arguments, and must be non-null. If it is null, the
     * first has() throws, the catch logs it, and the pager gets no adapter.
     */
    public static ProductAnalyticsFragment newInstance(JSONObject data){
        ProductAnalyticsFragment fragment = new ProductAnalyticsFragment();
        fragment.data = data;
        if (data != null) {
            Bundle args = new Bundle();
            args.putString("data", data.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Needs `tabAdapter`, `viewPager` and `tabLayout` already assigned, which `initViews` does
     * just before calling it. A missing key adds no tab, and with none present the pager gets an
     * adapter with zero pages. Any exception, such as an entry that is not a JSON object, stops
     * the remaining keys and also skips `setAdapter`, so even tabs already added stay hidden.
     */
    public void loadTabs(){

        try {

            if (data.has("most_visited_products")) {
                ArrayList<OrderLogger> products = new ArrayList<>();
                JSONArray mostVisited = data.getJSONArray("most_visited_products");
                for (int i = 0; i < mostVisited.length(); i++) {
                    JSONObject obj = mostVisited.getJSONObject(i);
                    // Viewed entries fill the label and handle fields and leave key and count
                    // empty; `optString` and `optInt` give "" and 0 for missing fields. For
                    // example, {"label":"Shirts","label_doc_count":5} becomes
                    // ("",0,"Shirts",5,"",0).
                    OrderLogger object = new OrderLogger("",0, obj.optString("label"),obj.optInt("label_doc_count"), obj.optString("handle"), obj.optInt("handle_doc_count"));
                    products.add(object);
                }
                // The same resource string is both the page's `tabTitle` and the visible tab
                // label; `ProductListFragment` compares against these strings to choose its empty
                // message.
                tabAdapter.addFragment(ProductListFragment.newInstance(products,getResources().getString(R.string.str_tab_viewed)),getResources().getString(R.string.str_tab_viewed));
            }

            if (data.has("most_favorite_product")) {
                ArrayList<OrderLogger> products = new ArrayList<>();
                JSONArray mostVisited = data.getJSONArray("most_favorite_product");
                for (int i = 0; i < mostVisited.length(); i++) {
                    JSONObject obj = mostVisited.getJSONObject(i);
                    // The wishlist, cart, sold and searched arrays share one shape: "key" and
                    // "doc_count" fill the first two fields, and the label and handle fields stay
                    // empty and zero.
                    OrderLogger object = new OrderLogger(obj.optString("key"),obj.optInt("doc_count"), "",0, "", 0);
                    products.add(object);
                }
                tabAdapter.addFragment(ProductListFragment.newInstance(products,getResources().getString(R.string.str_tab_wishlist)),getResources().getString(R.string.str_tab_wishlist));
            }

            if (data.has("most_added_cart_products")) {
                ArrayList<OrderLogger> products = new ArrayList<>();
                JSONArray mostVisited = data.getJSONArray("most_added_cart_products");
                for (int i = 0; i < mostVisited.length(); i++) {
                    JSONObject obj = mostVisited.getJSONObject(i);
                    OrderLogger object = new OrderLogger(obj.optString("key"),obj.optInt("doc_count"), "",0, "", 0);
                    products.add(object);
                }
                tabAdapter.addFragment(ProductListFragment.newInstance(products,getResources().getString(R.string.str_tab_cart)),getResources().getString(R.string.str_tab_cart));
            }

            if (data.has("top_sold_products")) {
                ArrayList<OrderLogger> products = new ArrayList<>();
                JSONArray mostVisited = data.getJSONArray("top_sold_products");
                for (int i = 0; i < mostVisited.length(); i++) {
                    JSONObject obj = mostVisited.getJSONObject(i);
                    OrderLogger object = new OrderLogger(obj.optString("key"),obj.optInt("doc_count"), "",0, "", 0);
                    products.add(object);
                }
                tabAdapter.addFragment(ProductListFragment.newInstance(products,getResources().getString(R.string.str_tab_sold)),getResources().getString(R.string.str_tab_sold));
            }

            if (data.has("products_by_keyword_chart")) {
                ArrayList<OrderLogger> products = new ArrayList<>();
                JSONArray mostVisited = data.getJSONArray("products_by_keyword_chart");
                for (int i = 0; i < mostVisited.length(); i++) {
                    JSONObject obj = mostVisited.getJSONObject(i);
                    OrderLogger object = new OrderLogger(obj.optString("key"),obj.optInt("doc_count"), "",0, "", 0);
                    products.add(object);
                }
                tabAdapter.addFragment(ProductListFragment.newInstance(products,getResources().getString(R.string.str_tab_searched)),getResources().getString(R.string.str_tab_searched));
            }

            // Set only after every page is added, so the tab layout links to the complete list of
            // pages.
            viewPager.setAdapter(tabAdapter);
            tabLayout.setViewPager(viewPager);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing runs only when the field is empty, so an instance fresh from `newInstance` keeps
        // the object it was given. If parsing fails, `data` stays null and `loadTabs` ends in its
        // catch block.
        if (data == null && getArguments() != null && getArguments().getString("data") != null) {
            try {
                data = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_analytics,container,false);
        initViews(view);
        return view;
    }

    public void initViews(View view){
        tabLayout = (CustomTabLayout) view.findViewById(R.id.tabProductAnalytics);
        viewPager = (ViewPager) view.findViewById(R.id.vpProductAnalytics);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        tabAdapter = new AnalyticsPagerAdapter(getChildFragmentManager());
        loadTabs();
    }
}
