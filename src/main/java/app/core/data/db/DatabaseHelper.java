package app.core.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local SQLite store: cart lines, wishlist, recently viewed products, recent searches
 * and locally saved addresses. Every instance opens the same file; CartRepository does the reads
 * and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Shared by the three product tables; CartRepository maps them to and from Product2.
    private static final String PRODUCT_COLUMNS = "product_id TEXT, option_string TEXT, option_title TEXT, "
            + "name TEXT, sub_title TEXT, image_url TEXT, handle TEXT, product_url TEXT, product_type TEXT, "
            + "vendor TEXT, sku TEXT, campaign_id TEXT, quantity INTEGER, selling_price REAL, retail_price REAL, "
            + "original_selling_price REAL, available_quantity INTEGER, shipping_time TEXT, "
            + "stock_available INTEGER, hidden_product INTEGER, custom_attributes VARCHAR, timestamp INTEGER";

    public DatabaseHelper(Context context) {
        super(context, "store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A cart line is one product in one option (variant) choice.
        db.execSQL("CREATE TABLE cart (" + PRODUCT_COLUMNS + ", UNIQUE (product_id, option_string))");
        db.execSQL("CREATE TABLE wishlist (" + PRODUCT_COLUMNS + ", UNIQUE (product_id))");
        db.execSQL("CREATE TABLE recently_viewed (" + PRODUCT_COLUMNS + ", UNIQUE (product_id))");
        db.execSQL("CREATE TABLE searches (keyword TEXT PRIMARY KEY, value INTEGER, timestamp INTEGER)");
        db.execSQL("CREATE TABLE addresses (address_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, "
                + "company TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, country TEXT, "
                + "country_code TEXT, zipcode TEXT, phone TEXT, email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database file, creating the tables on first use.
     */
    public void createDatabase() throws IOException {
        try {
            getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    /**
     * Opens the database (creating the tables on first use) and tells whether it is usable.
     */
    public boolean isOpen() {
        return getWritableDatabase().isOpen();
    }
}
