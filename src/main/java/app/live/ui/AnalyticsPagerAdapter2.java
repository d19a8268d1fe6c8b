package app.live.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.cart.ProductAnalyticsFragment;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;

/**
 * App analytics tabs built from the fetched analytics data. The products tab hands the whole
 * data object to ProductAnalyticsFragment, which picks out the product lists it knows.
 */
public class AnalyticsPagerAdapter2 extends FragmentPagerAdapter {

    private final JSONObject data;

    public AnalyticsPagerAdapter2(FragmentManager fm, JSONObject data) {
        super(fm);
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        return ProductAnalyticsFragment.newInstance(data);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return MyApplication.getInstance().getString(R.string.adapters_tab_products);
    }
}
