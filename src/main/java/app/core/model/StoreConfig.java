package app.core.model;

/**
 * The store config as the product grid reads it: AppConstants' values (the very same statics)
 * plus the grid's own out-of-stock image flag.
 */
public class StoreConfig extends AppConstants {

    public static boolean OUT_OF_STOCK_IMAGE;
}
