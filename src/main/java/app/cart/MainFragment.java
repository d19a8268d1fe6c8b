/*
 * Hosts one bottom-bar tab and swaps the child screen shown in R.id.main_fragment_layout by page
 * handle. The handle given to newInstance is kept both in the "Page" argument and in the static
 * pageHandle, which onCreate, navigateTo, showAccount and showLogin all read or write, so every
 * instance shares it. onCreate picks the first screen: cart, wish list, account or login depending
 * on whether a user is signed in, or a HomeWidgetFragment for any other handle. navigateTo reuses
 * a screen cached in fragments under its handle and otherwise builds and caches one the same way,
 * while showAccount and showLogin let the account and login screens replace each other. All
 * transactions go through the activity's fragment manager, and exceptions are printed and
 * swallowed.
 */
package app.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core.model.AppConstants;
import app.core.model.UserSession;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainFragment extends Fragment {

    /**
     * Static, so the last handle set by any instance wins. It starts as "" so the equals calls in
     * onCreate don't throw when no arguments exist; that value matches no tab constant and falls
     * through to the home widget branch.
     */
    public static String pageHandle="";
    CartFragment cartFragment;
    /**
     * Shared by every method: each one begins a new transaction here and commits it at its end, so
     * each branch must assign it before the commit.
     */
    FragmentTransaction transaction;
    LoginFragment loginFragment;
    MyAccountFragment accountFragment;
    HomeWidgetFragment pageFragment;
    WishlistFragment wishListFragment;
    /**
     * Screens cached per page handle by navigateTo, showAccount and showLogin. onCreate adds
     * nothing, so the first navigateTo to the starting tab builds a new instance rather than
     * reusing the one onCreate showed.
     */
    public Map<String, Fragment> fragments = new HashMap<>();

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Writes the handle into the static field at once and into the "Page" argument, which onCreate
     * reads back. The other two parameters are not read.
     */
    public static MainFragment newInstance(String type, String name, Boolean flag) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        pageHandle = type;
        args.putString("Page", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the home widget's webViews field, or a new empty list when no home widget has been
     * built yet, so callers never receive null from this method.
     */
    public ArrayList<WebView> getWebViews(){
        try{
            if(pageFragment!=null){
                return  pageFragment.webViews;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Shows a fresh account screen and caches it under the current handle, replacing any login
     * screen stored there, so a later navigateTo to this tab reuses the account screen.
     */
    public void showAccount() {
        try {
            accountFragment = MyAccountFragment.create(this);

            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment_layout, accountFragment);

            fragments.put(pageHandle, accountFragment);
            transaction.commit();
            if (HomeActivity.configStore != null) {
                HomeActivity.configStore.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of showAccount: caches the login screen under the current handle, so returning to
     * this tab shows login until showAccount runs. MyAccountFragment calls this on logout or when
     * no user is present on resume.
     */
    public void showLogin() {
        try {
            loginFragment = LoginFragment.newInstance(AppConstants.BOTTOM_BAR_MY_ACCOUNT,this);
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment_layout, loginFragment);
            fragments.put(pageHandle, loginFragment);
            transaction.commit();

            if (HomeActivity.configStore != null) {
                HomeActivity.configStore.refresh();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getArguments() != null) {
                pageHandle = getArguments().getString("Page");
            }

            // Handle chosen case by case: BOTTOM_BAR_CART gives CartFragment, BOTTOM_BAR_WISH_LIST
            // gives WishlistFragment, BOTTOM_BAR_MY_ACCOUNT gives account or login, and any other
            // string gives a HomeWidgetFragment for that handle.
            if (pageHandle.equals(AppConstants.BOTTOM_BAR_CART)) {

                cartFragment = new CartFragment();


                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, cartFragment);


            } else if (pageHandle.equals(AppConstants.BOTTOM_BAR_MY_ACCOUNT)) {
                // With no current user in UserSession the account tab shows login instead; login
                // gets this fragment so it can call back into it.
                if (UserSession.getCurrentUser() !=null) {
                    accountFragment = MyAccountFragment.create(this);


                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, accountFragment);

                } else{
                    loginFragment = LoginFragment.newInstance(AppConstants.BOTTOM_BAR_MY_ACCOUNT,this);
                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, loginFragment);
                }
            }
            else if (pageHandle.equals(AppConstants.BOTTOM_BAR_WISH_LIST)) {

                wishListFragment = new WishlistFragment();


                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, wishListFragment);


            } else {

                // Passing to  Instance of page fragment
                pageFragment = new HomeWidgetFragment();
                // The home widget reads its page from the "page_handle" argument rather than from
                // the static field.
                Bundle args1Page = new Bundle();
                args1Page.putString("page_handle",pageHandle);
                pageFragment.setArguments(args1Page);


                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, pageFragment);

            }

            // One commit for whichever branch ran. If getActivity() is null, requireNonNull throws
            // before this point, the catch prints it and no child screen is shown.
            transaction.commit();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * The static handle is updated before the try, so it changes even if the transaction below
     * fails.
     */
    public void navigateTo(String pageHandle_) {
        pageHandle = pageHandle_;
        try {
            // A cached entry is reused as is. For the account tab that is whichever of account or
            // login was stored last, so sign-in state is not rechecked here.
            if (fragments.containsKey(pageHandle)) {
                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, Objects.requireNonNull(fragments.get(pageHandle)));
            } else {
                if (pageHandle.equals(AppConstants.BOTTOM_BAR_CART)) {
                    cartFragment = new CartFragment();


                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, cartFragment);
                    fragments.put(pageHandle, cartFragment);


                } else if (pageHandle.equals(AppConstants.BOTTOM_BAR_MY_ACCOUNT)) {
                    // Sign-in is checked only when nothing is cached for the account tab yet.
                    if (UserSession.getCurrentUser() != null) {
                        accountFragment = MyAccountFragment.create(this);

                        transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_fragment_layout, accountFragment);
                        fragments.put(pageHandle, accountFragment);

                    } else {
                        loginFragment = LoginFragment.newInstance(AppConstants.BOTTOM_BAR_MY_ACCOUNT, this);
                        transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_fragment_layout, loginFragment);
                        fragments.put(pageHandle, loginFragment);
                    }
                } else if (pageHandle.equals(AppConstants.BOTTOM_BAR_WISH_LIST)) {

                    wishListFragment = new WishlistFragment();


                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, wishListFragment);
                    fragments.put(pageHandle, wishListFragment);


                } else {

                    // Passing to  Instance of page fragment
                    pageFragment = new HomeWidgetFragment();
                    Bundle args1Page = new Bundle();
                    args1Page.putString("page_handle", pageHandle);
                    pageFragment.setArguments(args1Page);


                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, pageFragment);
                    fragments.put(pageHandle, pageFragment);

                }
            }
            // Commits the replace set up by either the cached or the newly built branch.
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
