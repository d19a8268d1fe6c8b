/*
 * Shows one level of a category tree as a list and moves between levels. The caller assigns
 * `categories`, and `onCreateView` builds the list from it. Tapping an entry with children starts
 * a back-stack transaction that replaces the drawer container with a new instance one level
 * deeper, holding those children. Tapping an entry without children hands its name, type and value
 * to `NavigationHelper.openMenuItem`. The back image pops that stack, and `onSaveInstanceState`
 * with `onCreate` carries the list across recreation.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.model.ActionData;
import app.core.model.Category;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.breadcrumbview.CrumbView;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment {
    /**
     * Must be assigned before the view is created, because onCreateView builds the adapter from
     * this list. An empty list gives an empty list view. It is kept in the saved state, so a
     * recreated fragment shows the same level.
     */
    public List<Category> categories=new ArrayList<>();
    Context context;
    /**
     * Depth of this list, read from the arguments in `onCreateView` with 1 as the default; a
     * tapped parent at level 2 opens its children at level 3.
     */
    private int level;
    View v;
    private FragmentManager fm;
    /**
     * Name of the last tapped entry, reused as the label text and as the breadcrumb title of the
     * child transaction.
     */
    String selectedName;
    ImageView back_image;
    FontTextView text_value;
    int backStackId;




    public CategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is present only after `onSaveInstanceState` has run, so a fresh instance keeps
        // whatever list the caller assigned.
        if (savedInstanceState != null && savedInstanceState.containsKey("categories")) {
            categories = (List<Category>) savedInstanceState.getSerializable("categories");
        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.new_frag, container, false);
        // This manager runs the child-level transactions, so new levels stack in the activity's
        // back stack that the back image pops.
        fm = getActivity().getSupportFragmentManager();
        text_value = v.findViewById(R.id.text_value);
        back_image =v.findViewById(R.id.back_image);

        CrumbView crumbView = v.findViewById(R.id.crumb_view);
        crumbView.setActivity(getActivity());

        context =getActivity();

        LinearLayout linearLayout=v.findViewById(R.id.parent_layout);
        LinearLayout lv =new LinearLayout(getActivity());
        ListView listView = new ListView(getActivity());
        listView.setPadding(0,40,0,0);
        linearLayout.addView(listView);
        CategoryAdapter myAdapter = new CategoryAdapter(getActivity(), categories);
        // Read here rather than in `onCreate`; without arguments the level falls back to 1.
        level = getArguments() != null ? getArguments().getInt("level", 1) : 1;
        listView.setAdapter(myAdapter);
        AppUtils.fitListViewHeight(listView);
        myAdapter.notifyDataSetChanged();
        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping returns to the previous level, because each deeper level was added with
                // `addToBackStack`.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        if (backStackId < fm.getBackStackEntryCount()) {
            fm.getBackStackEntryAt(backStackId);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                selectedName = categories.get(position).getName();
                // The label shows the tapped category's name when it has children.
                // Otherwise the label keeps its current text.
                if (!categories.get(position).getChildArray().isEmpty()) {
                    String name= selectedName;
                    text_value.setText( name );
                }
                // This is the same list object the tapped category holds, not a copy, and it
                // becomes the next fragment's data.
                List<Category> childArray = categories.get(position).getChildArray();
               // A leaf entry ends the descent: its name, type and value go into an `ActionData`,
               // which `openMenuItem` receives with an empty string as its last argument.
               if (categories.get(position).getChildArray().isEmpty()) {
                   ActionData categoryData = new ActionData();
                   categoryData.setName(categories.get(position).getName());
                   categoryData.setType(categories.get(position).getType());
                   categoryData.setValue(categories.get(position).getValue());

                   NavigationHelper.openMenuItem(getActivity(), context, categoryData, "");

               }
                else {
                   FragmentTransaction ft= fm.beginTransaction();
                   // The tapped name becomes the breadcrumb title of this back-stack entry.
                   ft.setBreadCrumbTitle((CharSequence) selectedName);

                    CategoryFragment newFragment1 = CategoryFragment.newInstance(level+1);
                   // Must be set before the commit, since the new fragment's `onCreateView` reads
                   // `categories` and has no other source for it.
                   newFragment1.categories = childArray;

                   // `replace` swaps the drawer container's content, and the null-named back-stack
                   // entry lets the back image restore this level.
                   ft.replace(R.id.drawer_linearlayout,newFragment1);
                   ft.addToBackStack((String) null);
                   // Commits even after the activity's state was saved; in that case the
                   // transaction may not survive a later state restore.
                   ft.commitAllowingStateLoss();
               }
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A new `ArrayList` is stored so the saved value has a serializable list type whatever
        // list was assigned; each `Category` must itself be serializable for the bundle to be
        // written.
        outState.putSerializable("categories", new ArrayList<>(categories));
    }

    /**
     * Sets only the level; the caller assigns `categories` on the returned instance before it is
     * shown.
     */
    public static CategoryFragment newInstance(int level) {
        CategoryFragment myFragment = new CategoryFragment();
        Bundle args = new Bundle();

        //levels are saved as arguments for later retrieval
        args.putInt("level", level);
        myFragment.setArguments(args);
        return myFragment;
    }
}
