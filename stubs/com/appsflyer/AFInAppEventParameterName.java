// Stand-in for AppsFlyer's in-app event parameter names (not served on Maven Central).
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CONTENT_ID = "af_content_id";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String PRICE = "af_price";
    public static final String QUANTITY = "af_quantity";
    public static final String REVENUE = "af_revenue";
    public static final String SEARCH_STRING = "af_search_string";
}
