package app.network;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.AppConstants;
import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the store config's apidata block and turns backend product listings into products.
 */
public class ApiDataLoader {

    /** Backend paths by name, from the store config; a name missing here keeps ApiClient's default path. */
    static JSONObject apiData = new JSONObject();

    public static void load(JSONObject apidata) {
        apiData = apidata != null ? apidata : new JSONObject();
    }

    static String path(String name, String defaultPath) {
        return apiData.optString(name, defaultPath);
    }

    /**
     * Parses a listing page with the parser of the store's platform and takes each product's
     * cart quantity from db.
     */
    public static List<Product2> loadProducts(JSONObject response, DatabaseHelper db, boolean isKeywordSearch) {
        List<Product2> products;
        if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
            products = KartRocketParser.parseProducts(response);
        } else {
            products = ProductParser.parseProducts(response);
        }
        if (db != null) {
            for (Product2 product : products) {
                product.setQuantity(CartRepository.getCartQuantity(product, db));
            }
        }
        return products;
    }

    /** "Check out <name> on <app name>! <product page>". */
    public static String buildShareText(Product2 product) {
        return MyApplication.getInstance().getString(R.string.check_out_text) + product.getName()
                + " on " + AppConstants.APP_NAME + "! " + product.getProductURL();
    }
}
