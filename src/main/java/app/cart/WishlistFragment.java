/*
 * Shows wishlist products from the local database in a grid, or an empty layout with a shop link
 * when there are none. `onAttach` stores the context. `onCreateView` creates the database helper
 * once, calls `createDatabase`, then `loadWishlist`, which reads products through `CartRepository`
 * and switches the grid and empty layout. Tapping a grid cell opens product details by
 * `productID`, and tapping the shop text starts `HomeActivity`.
 */
package app.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.core.model.Product2;
import app.live.ui.WishlistAdapter;
import app.core.data.db.DatabaseHelper;
import app.core.data.db.CartRepository;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.other.FontTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WishlistFragment extends Fragment {
    ProductGridView gridView;
    WishlistAdapter adapter;
    Context context;
    /**
     * Replaced on each successful load; the grid click listener indexes into it, so it must match
     * the adapter's contents.
     */
    List<Product2> items;
    /**
     * Created lazily in `onCreateView` and kept across view recreation, since the field outlives
     * the view.
     */
    DatabaseHelper wishlistHelper;
    LinearLayout emptyLayout;
    FontTextView shopText;

    /**
     * Does nothing if isOpen returns false, so both views keep their current visibility.
     * When the list is empty, the adapter keeps its old items and only the grid is hidden.
     */
    public void loadWishlist(){
        if (wishlistHelper.isOpen()){
            // Replaces `items` even when the result is empty, though the adapter then keeps its
            // previous items.
            items= CartRepository.getWishlistProducts(wishlistHelper);

            if (items.size() > 0){
                adapter.setItems(items);
                // The adapter is attached again on every non-empty load, so the grid always shows
                // the newest list.
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored because `onCreateView` needs it for the adapter, the database helper and the
        // click handlers.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public WishlistFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wishlist,container,false);

        gridView = view.findViewById(R.id.favlist);
        emptyLayout = view.findViewById(R.id.empty_fav_layout);
        shopText = view.findViewById(R.id.tv_startshop);

        adapter = new WishlistAdapter(context,getActivity());

        // The null check keeps one helper for the fragment's lifetime instead of one per view.
        if (wishlistHelper == null) wishlistHelper = new DatabaseHelper(context);
        items = new ArrayList<>();
        try {
            // If `createDatabase` throws, `loadWishlist` is skipped, and the grid and empty layout
            // keep the visibility set in the layout file.
            wishlistHelper.createDatabase();
            loadWishlist();
        }catch(IOException e){
            e.printStackTrace();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions map onto `items`, which after a non-empty load is the same list
                    // the adapter holds; "Wishlist" is passed as the source label.
                    String name = items.get(position).productID;
                    NavigationHelper.openProductDetails(context,name,"Wishlist");

            }
        });
        shopText.setOnClickListener(v -> {
            // Uses the context saved in `onAttach` to open `HomeActivity`.
            startActivity(new Intent(context, HomeActivity.class));
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
