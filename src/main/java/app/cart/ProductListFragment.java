/*
 * Shows a list of `OrderLogger` entries in a `RecyclerView` through `ProductListAdapter`. When the
 * list is empty, it shows an empty view whose message is chosen by the tab title. `newInstance`
 * puts the list and title both in fields and in the arguments, and `onCreate` reads them back from
 * the arguments, so a recreated page gets the same data.
 */
package app.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.model.OrderLogger;
import app.live.ui.ProductListAdapter;

import com.qualaro.phulkari.R;

import java.util.ArrayList;

public class ProductListFragment extends Fragment {

    RecyclerView recyclerView;
    ArrayList<OrderLogger> products = new ArrayList<>();
    Context context;
    LinearLayout emptyView;
    TextView emptyText;
    /**
     * Matched against the tab-name strings in `initViews` to pick the empty message; it stays ""
     * when no title was supplied.
     */
    String tabTitle = "";

    public static ProductListFragment newInstance(ArrayList<OrderLogger> products,String tabTitle){
        ProductListFragment fragment = new ProductListFragment();
        fragment.products = products;
        fragment.tabTitle = tabTitle;
        Bundle args = new Bundle();
        // Storing the list in the arguments requires each `OrderLogger` to be serializable when
        // the state is saved.
        args.putSerializable("products", products);
        args.putString("tabTitle", tabTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Overwrites the fields set in `newInstance` with the argument copies; both keys are
            // always written there.
            products = (ArrayList<OrderLogger>) getArguments().getSerializable("products");
            tabTitle = getArguments().getString("tabTitle", "");
        }
        // Taken here and used for the layout manager and the adapter in `initViews`.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_vp,container,false);
        initViews(view);
        return view;
    }

    public void initViews(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.rvProductList);

        ImageView emptyImage = view.findViewById(R.id.imgEmptyData);
        emptyView = view.findViewById(R.id.llEmptyView);
        emptyText = view.findViewById(R.id.tvEmptyDescriptions);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ProductListAdapter productListAdapter = new ProductListAdapter(products,context);
        recyclerView.setAdapter(productListAdapter);

        // The empty view is only ever made visible here; with items present, it keeps the
        // visibility set in the layout.
        if(products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);

            // Titles are compared with the same resource strings `ProductAnalyticsFragment` used,
            // so a viewed tab shows the viewed message. A title matching none of the five clears
            // the text.
            if (tabTitle.equals(getResources().getString(R.string.str_tab_viewed))) {
                emptyText.setText(getResources().getString(R.string.str_empty_viewed));
            } else if (tabTitle.equals(getResources().getString(R.string.str_tab_wishlist))) {
                emptyText.setText(getResources().getString(R.string.str_empty_wishlist));
            } else if (tabTitle.equals(getResources().getString(R.string.str_tab_cart))) {
                emptyText.setText(getResources().getString(R.string.str_empty_cart));
            } else if (tabTitle.equals(getResources().getString(R.string.str_tab_sold))) {
                emptyText.setText(getResources().getString(R.string.str_empty_sold));
            } else if (tabTitle.equals(getResources().getString(R.string.str_tab_searched))) {
                emptyText.setText(getResources().getString(R.string.str_empty_searched));
            } else {
                emptyText.setText("");
            }
        }
    }
}
