/*
 * Maps Product2 and Address objects to rows of the cart, wishlist, recently_viewed, searches and
 * addresses tables and back. All three product tables share values() for writing and
 * readProducts() for reading. Cart lines are matched through LINE with line(), which binds the
 * stored option string and its other id form, so a line is found whichever form the caller holds.
 * A timestamp is written only when a row is inserted, and each orderBySql string is pasted
 * straight after the table name, so it must begin with a space.
 */
package app.core.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.core.model.Address;
import app.core.model.Product2;

import com.qualaro.utils.MyApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the tables of DatabaseHelper. The String arguments named orderBySql are SQL
 * appended to the SELECT (e.g. " ORDER BY timestamp DESC"). The methods without a helper
 * argument use the shared MyApplication database.
 */
public class CartRepository {

    // A cart line is keyed by product id and option string (the chosen variant). The cart screens
    // may turn the stored variant id into its Storefront id (force_encode_cartitems); either form
    // names the same line.
    private static final String LINE = "product_id = ? AND option_string IN (?, ?)";
    private static final String PRODUCT = "product_id = ?";

    /**
     * The cart table is UNIQUE on (product_id, option_string), so adding a line that already
     * exists makes insert fail with -1 and this returns false; existsInCart is the check for that
     * case.
     */
    public static boolean addToCart(Product2 product, DatabaseHelper helper) {
        return insert("cart", product, helper) != -1;
    }

    /**
     * Writes the line's quantity, prices and details back; its timestamp stays that of the add.
     * A quantity-break tier swaps the line's variant in place (CartListAdapter), keeping the title
     * the line had in prevOptionTitle: the row is then found by that title.
     */
    public static void updateCartItem(Product2 product) {
        if (product.prevOptionTitle != null && !product.prevOptionTitle.equals(product.getOptionTitle())) {
            // The update also writes the new option_string and option_title from values(), so
            // afterwards the row is found by its new variant.
            shared().update("cart", values(product), "product_id = ? AND option_title = ?",
                    new String[]{product.getProductID(), product.prevOptionTitle});
            return;
        }
        // values() carries no timestamp, so the line keeps its place in an order by timestamp.
        shared().update("cart", values(product), LINE, line(product));
    }

    public static void removeItem(Product2 product) {
        // Deletes the row in either id form of the option string.
        shared().delete("cart", LINE, line(product));
    }

    public static void clearCart(DatabaseHelper helper) {
        helper.getWritableDatabase().delete("cart", null, null);
    }

    public static boolean existsInCart(Product2 product, DatabaseHelper helper) {
        // Counts rows matching either id form, so a line stored as a plain id is found when the
        // caller holds the Storefront id, and the reverse.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "cart", LINE, line(product)) > 0;
    }

    /**
     * The quantity of the product's cart line, 0 when it is not in the cart.
     */
    public static Integer getCartQuantity(Product2 product, DatabaseHelper helper) {
        // SUM adds the quantities of every matching row, and IFNULL turns the NULL sum of no match
        // into 0.
        return (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT IFNULL(SUM(quantity), 0) FROM cart WHERE " + LINE, line(product));
    }

    /**
     * The number of cart lines.
     */
    public static int getCartItemCount(DatabaseHelper helper) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "cart");
    }

    public static List<Product2> getCartItems(DatabaseHelper helper, String orderBySql) {
        return readProducts("cart", orderBySql, helper);
    }

    public static boolean hasCustomAttributesColumn(DatabaseHelper helper) {
        // LIMIT 0 returns no rows, but the cursor still knows the table's columns, and
        // getColumnIndex gives -1 for a column that is absent.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM cart LIMIT 0", null);
        try {
            return cursor.getColumnIndex("custom_attributes") != -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The text kept in the custom_attributes column.
     */
    public static String serializeAttributes(JSONObject attributes) {
        return attributes.toString();
    }

    public static void addToWishlist(Product2 product, DatabaseHelper helper) {
        // The insert result is dropped; the wishlist is UNIQUE on product_id, so adding a product
        // twice leaves the one row already there.
        insert("wishlist", product, helper);
    }

    public static boolean isInWishlist(String productId, DatabaseHelper helper) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "wishlist", PRODUCT, new String[]{productId}) > 0;
    }

    public static void removeFromWishlist(String productId, DatabaseHelper helper) {
        helper.getWritableDatabase().delete("wishlist", PRODUCT, new String[]{productId});
    }

    public static List<Product2> getWishlistProducts(DatabaseHelper helper) {
        // An empty orderBySql leaves the wishlist in whatever order SQLite returns.
        return readProducts("wishlist", "", helper);
    }

    public static void addRecentlyViewed(Product2 product, DatabaseHelper helper) {
        // recently_viewed is UNIQUE on product_id, so a product already in the table is not
        // inserted again and keeps its first timestamp.
        insert("recently_viewed", product, helper);
    }

    public static boolean isRecentlyViewed(String productId, DatabaseHelper helper) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "recently_viewed", PRODUCT, new String[]{productId}) > 0;
    }

    public static void removeRecentlyViewed(String productId, DatabaseHelper helper) {
        helper.getWritableDatabase().delete("recently_viewed", PRODUCT, new String[]{productId});
    }

    /**
     * The recently viewed products.
     */
    public static List<Product2> getProducts(String orderBySql, DatabaseHelper helper) {
        return readProducts("recently_viewed", orderBySql, helper);
    }

    /**
     * A keyword searched again replaces its old row, so it moves to the newest place.
     */
    public static void insertSearch(String keyword, int value, DatabaseHelper helper) {
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("value", value);
        values.put("timestamp", System.currentTimeMillis());
        // CONFLICT_REPLACE on the keyword primary key deletes the old row and inserts this one
        // with the new timestamp.
        helper.getWritableDatabase().insertWithOnConflict("searches", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static List<String> getSearches(String orderBySql, DatabaseHelper helper) {
        List<String> searches = new ArrayList<>();
        // For example, orderBySql " ORDER BY timestamp DESC" gives "SELECT keyword FROM searches
        // ORDER BY timestamp DESC"; without the leading space the SQL would not parse.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT keyword FROM searches" + orderBySql, null);
        try {
            while (cursor.moveToNext()) {
                searches.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return searches;
    }

    /**
     * A new address gets an id here; an address with an id replaces its saved row.
     */
    public static boolean saveAddress(Address address, DatabaseHelper helper) {
        if (address.getAddressID() == null) {
            // The id is set on the caller's object, so the caller can use it for a later
            // removeAddress or update.
            address.setAddressID(UUID.randomUUID().toString());
        }
        ContentValues values = new ContentValues();
        values.put("address_id", address.getAddressID());
        values.put("first_name", address.getFirstName());
        values.put("last_name", address.getLastName());
        values.put("company", address.getCompany());
        values.put("address1", address.getAddress1());
        values.put("address2", address.getAddress2());
        values.put("city", address.getCity());
        values.put("state", address.getState());
        values.put("country", address.getCountry());
        values.put("country_code", address.getCountryCode());
        values.put("zipcode", address.getZipcode());
        values.put("phone", address.getPhone());
        values.put("email", address.getEmail());
        // Returns false only when SQLite reports -1; a replace of an existing address_id counts as
        // success.
        return helper.getWritableDatabase().insertWithOnConflict("addresses", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public static List<Address> loadAddresses(String orderBySql, DatabaseHelper helper) {
        List<Address> addresses = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM addresses" + orderBySql, null);
        try {
            while (c.moveToNext()) {
                Address address = new Address();
                // text() maps a NULL column to "", so no field of a loaded address is null.
                address.setAddressID(text(c, "address_id"));
                address.setFirstName(text(c, "first_name"));
                address.setLastName(text(c, "last_name"));
                address.setCompany(text(c, "company"));
                address.setAddress1(text(c, "address1"));
                address.setAddress2(text(c, "address2"));
                address.setCity(text(c, "city"));
                address.setState(text(c, "state"));
                address.setCountry(text(c, "country"));
                address.setCountryCode(text(c, "country_code"));
                address.setZipcode(text(c, "zipcode"));
                address.setPhone(text(c, "phone"));
                address.setEmail(text(c, "email"));
                addresses.add(address);
            }
        } finally {
            c.close();
        }
        return addresses;
    }

    public static void removeAddress(String addressId, DatabaseHelper helper) {
        helper.getWritableDatabase().delete("addresses", "address_id = ?", new String[]{addressId});
    }

    private static SQLiteDatabase shared() {
        // Writes through the MyApplication helper, unlike the methods that take a DatabaseHelper.
        return MyApplication.getInstance().database.getWritableDatabase();
    }

    private static String[] line(Product2 product) {
        // A null option string becomes "", matching how values() stores it, because SQL NULL never
        // equals a bound argument.
        String option = orEmpty(product.getOptionString());
        // The three arguments bind LINE's product_id and the two IN slots, one for each id form.
        return new String[]{product.getProductID(), option, otherIdForm(option)};
    }

    /**
     * The same variant in the other form: the id inside a Storefront id (base64 of
     * gid://shopify/ProductVariant/<id>), or the Storefront id of a plain id.
     */
    private static String otherIdForm(String option) {
        String prefix = "gid://shopify/ProductVariant/";
        try {
            // Base64.DEFAULT decoding accepts input with line breaks or padding; text that is not
            // base64 throws, which is caught below.
            String text = new String(Base64.decode(option, Base64.DEFAULT), StandardCharsets.UTF_8);
            if (text.startsWith(prefix)) {
                return text.substring(prefix.length());
            }
        } catch (IllegalArgumentException e) {
            // not base64: a plain id
        }
        // A plain id, including one whose decoded bytes do not begin with the prefix, is wrapped
        // as prefix + id and encoded. NO_WRAP keeps the result on one line, so it can equal a
        // stored id exactly.
        return Base64.encodeToString((prefix + option).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static long insert(String table, Product2 product, DatabaseHelper helper) {
        ContentValues values = values(product);
        // The timestamp is set only here, on insert, so it records when the row was first added.
        values.put("timestamp", System.currentTimeMillis());
        return helper.getWritableDatabase().insert(table, null, values);
    }

    private static ContentValues values(Product2 product) {
        ContentValues values = new ContentValues();
        values.put("product_id", product.getProductID());
        // The option string is stored as "" and never as NULL, so the UNIQUE pair holds and LINE's
        // equality can match.
        values.put("option_string", orEmpty(product.getOptionString()));
        values.put("option_title", product.getOptionTitle());
        values.put("name", product.getName());
        values.put("sub_title", product.getSubTitle());
        values.put("image_url", product.getImageUrl());
        values.put("handle", product.getHandle());
        values.put("product_url", product.getProductURL());
        values.put("product_type", product.getProductType());
        values.put("vendor", product.getVendor());
        values.put("sku", product.getSku());
        values.put("campaign_id", product.getCampaignId());
        values.put("quantity", product.getQuantity());
        values.put("selling_price", product.getSellingPrice());
        values.put("retail_price", product.getRetailPrice());
        // A line added from the product page carries no original selling price: it keeps its own.
        values.put("original_selling_price", product.getOriginalSellingPrice() > 0 ? product.getOriginalSellingPrice() : product.getSellingPrice());
        values.put("available_quantity", product.getAvailableQuantity());
        values.put("shipping_time", product.getShippingTime());
        // ContentValues stores the boolean as 1 or 0, which readProducts turns back into a boolean
        // with == 1.
        values.put("stock_available", product.isStockAvailable());
        values.put("hidden_product", product.hiddenProduct);
        // With no attributes the column stays NULL, which text() reads back as "" and attributes()
        // as null.
        values.put("custom_attributes", product.customAttributes == null ? null : serializeAttributes(product.customAttributes));
        return values;
    }

    private static List<Product2> readProducts(String table, String orderBySql, DatabaseHelper helper) {
        List<Product2> products = new ArrayList<>();
        // The table name and orderBySql are joined straight into the SQL, so only the fixed table
        // names of this class are passed here.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM " + table + orderBySql, null);
        try {
            while (c.moveToNext()) {
                Product2 product = new Product2();
                product.setProductID(text(c, "product_id"));
                product.setOptionString(text(c, "option_string"));
                product.setOptionTitle(text(c, "option_title"));
                product.setName(text(c, "name"));
                product.setSubTitle(text(c, "sub_title"));
                product.setImageUrl(text(c, "image_url"));
                product.setHandle(text(c, "handle"));
                product.setProductURL(text(c, "product_url"));
                product.setProductType(text(c, "product_type"));
                product.setVendor(text(c, "vendor"));
                product.setSku(text(c, "sku"));
                product.setCampaignId(text(c, "campaign_id"));
                product.setQuantity(integer(c, "quantity"));
                product.setSellingPrice(decimal(c, "selling_price"));
                product.setRetailPrice(decimal(c, "retail_price"));
                // Read with getFloat and no isNull check, unlike decimal(), so this value is a
                // plain float and never null.
                product.setOriginalSellingPrice(c.getFloat(c.getColumnIndexOrThrow("original_selling_price")));
                product.setAvailableQuantity(integer(c, "available_quantity"));
                product.setShippingTime(text(c, "shipping_time"));
                // Any stored value but 1 reads as false.
                product.setIsStockAvailable(c.getInt(c.getColumnIndexOrThrow("stock_available")) == 1);
                product.hiddenProduct = c.getInt(c.getColumnIndexOrThrow("hidden_product")) == 1;
                product.customAttributes = attributes(text(c, "custom_attributes"));
                products.add(product);
            }
        } finally {
            c.close();
        }
        return products;
    }

    // Readers treat a present attributes object as non-empty, so an empty one is read as null.
    private static JSONObject attributes(String text) {
        try {
            // text() never yields null, so only length is checked. For example, "{}" parses to an
            // object of length 0 and comes back null, while {"size":"M"} is returned as parsed.
            JSONObject attributes = text.length() > 0 ? new JSONObject(text) : null;
            return attributes != null && attributes.length() > 0 ? attributes : null;
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that does not parse as JSON is dropped as null rather than failing the whole
            // read.
            return null;
        }
    }

    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // A NULL column stays null here, not 0, so readers can tell a missing value from a zero.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static Float decimal(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getFloat(index);
    }

    // Missing text is read back as "", as the screens call length() on these values.
    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
