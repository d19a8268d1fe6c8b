/*
 * Talks to the pickup and delivery services and turns their JSON replies into PickupCalendar,
 * PickupLocation, DaySchedule and Product2 objects handed back through ApiCallback.
 * fetchPickupCalendar, fetchPickupLocations, fetchLocalDelivery and fetchReviews each send one
 * request; a server status of "failure" becomes onError with its message and a transport error
 * becomes onError("generic"), while parse errors still end in onSuccess with whatever was filled
 * in. syncCart drives the cart flow: clear the cart, add each item in createCartToken, fetch the
 * cart token, then post the checkout update in updateCheckout. Static state is shared: storeId is
 * stamped on pickup-calendar days, and widget, set by syncCart, is read by updateCheckout, so
 * syncCart must run first.
 */
package app.telrivel;

import android.util.Log;

import app.core.model.AppConstants;
import app.core.model.Product2;
import app.core.model.Review;
import app.session.StoreSession;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelrivelClient {
    /**
     * One shared yyyy-MM-dd pattern formats pickup blackout dates and parses minDate in both the
     * location and local-delivery replies.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Copied into every DaySchedule built by fetchPickupCalendar instead of its location_id
     * argument, so it should hold the store id before that reply arrives; while unset, days carry
     * null.
     */
    public static String storeId;
    /**
     * Static headers with a browser-style User-Agent, sent with each add-to-cart request;
     * updateCheckout builds its own local headers instead.
     */
    static JSONObject headers = null;
    /**
     * Set by syncCart and read by updateCheckout for the checkout method and the selected pickup
     * location.
     */
    static PickupWidget widget = null;
    static {
        // org.json accepts single-quoted strings, so this literal parses; a JSONException would
        // leave headers null.
        try {
            headers = new JSONObject("{'User-Agent': 'Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36'}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every cart line to the store cart with one GET per item, then fetches the cart's token
     * and hands it with the collected line items to updateCheckout. Results reach the callback
     * only through onSuccess: the token from updateCheckout, or an empty string when the cart
     * fetch, the last add request or the request setup fails. An empty cart starts no request, so
     * the callback is not called.
     */
    private static void createCartToken(List<Product2> cart, final ApiCallback<String> callback) {
        try {
            String requestSkuFormat = AppConstants.STORE_URL + "/cart/add.js?id=%s&quantity=%d";
            // number of add-to-cart requests still pending
            final int[] c = {0};

            final JSONArray lineItems = new JSONArray();
            for(Product2 item : cart) {
                // The variant id is decoded from optionString by AppUtils and fills %s; the
                // quantity fills %d.
                String variantId = (AppUtils.decodeProductVariant(item.optionString));
                String requestSku = String.format(requestSkuFormat, variantId, item.quantity);
                // Any plain http scheme in the built URL is upgraded to https.
                if(requestSku.contains("http://")) {
                    requestSku = requestSku.replace("http://", "https://");
                }

                // The count rises before each request is sent and falls on each reply, success or
                // error; with two items it goes 1, 2, then back to 1 and 0, and only the reply
                // that reaches 0 continues.
                c[0]++;
                ApiClient.get(requestSku, headers, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject item) {
                        try {
                            // Each add reply's key becomes a line item with an empty properties
                            // array, which updateCheckout later swaps for the _TelrivelId
                            // attribute by text replacement.
                            String key = item.getString("key");
                            JSONObject updateCheckoutItem = new JSONObject();
                            updateCheckoutItem.put("key", key);
                            updateCheckoutItem.put("properties", new JSONArray());

                            lineItems.put(updateCheckoutItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The count drops even when the key could not be read, so the flow still
                        // finishes; that item is just absent from lineItems.
                        c[0] -= 1;
                        if(c[0] == 0) {
                            // Runs once, after the last pending add reply; the fetched cart's
                            // token names the checkout to update.
                            StoreSession.fetchCart(true, new ApiCallback<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject item) {
                                    try {
                                        String token = item.getString("token");
                                        updateCheckout(token, lineItems, callback);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    // A failed cart fetch still resolves through onSuccess, with
                                    // an empty token.
                                    callback.onSuccess("");
                                    Log.e("Error cart token", error);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Which reply comes last decides the outcome: if it is an error the
                        // callback gets an empty string and the earlier line items are dropped; if
                        // it is a success the flow goes on with whatever items were collected.
                        c[0] -= 1;
                        if(c[0] == 0) {
                            callback.onSuccess("");
                            Log.e("Error cart token", error);
                        }
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
            callback.onSuccess("");
        }
    }

    /**
     * Maps 0 to shipping and 1 to delivery; any other value, such as 2 or -1, gives pickup.
     */
    static String checkoutMethodName(int method) {
        if(method == 0) {
            return "shipping";
        } else if(method == 1) {
            return "delivery";
        }

        return "pickup";
    }

    /**
     * Requests the pickup calendar for one store and builds a PickupCalendar from its daysOfWeek
     * and disabled arrays.
     */
    public static void fetchPickupCalendar(String location_id, final ApiCallback<PickupCalendar> callback) {
        String apiPath = AppConstants.BASE_API_URL + "/telrivel/store_pickup/fetchcalendar";
        // location_id is sent as store_id along with the shop domain and app id.
        String url = apiPath + "?domain=" + AppConstants.SHOPIFY_DOMAIN + "&appid=" + AppConstants.APP_ID + "&store_id=" + location_id;
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject item) {
                PickupCalendar calendar = new PickupCalendar();
                try {
                    // A reply whose status is failure ends here with the server message; a missing
                    // status throws and the caller gets an empty calendar through onSuccess.
                    if(item.getString("status").equals("failure")) {
                        callback.onError(item.getString("message"));
                        return;
                    }

                    JSONObject calendarObj = item.getJSONObject("calendar");
                    JSONArray daysOfWeek = calendarObj.getJSONArray("daysOfWeek");
                    for(int i=0;i<daysOfWeek.length();i++) {
                        List<String> times = new ArrayList<>();
                        DaySchedule day = new DaySchedule();
                        day.setDay(daysOfWeek.getJSONObject(i).getString("day"));

                        JSONArray timeIntervals = daysOfWeek.getJSONObject(i).getJSONArray("timeInterval");

                        for(int j=0;j<timeIntervals.length();j++) {
                            // String.valueOf keeps each interval as text whatever its JSON type,
                            // so numbers and nested values are stored as their string forms.
                            times.add(String.valueOf(timeIntervals.get(j)));
                        }

                        day.setLocationId(storeId);

                        day.setTimes(times);
                        calendar.days.add(day);
                    }

                    JSONArray disabledArr = calendarObj.getJSONArray("disabled");
                    for(int i=0;i<disabledArr.length();i++) {
                        try {
                            // Each disabled entry is stringified, its brackets removed and split
                            // on commas; only entries with exactly three parts become dates, read
                            // as year, month and day.
                            String dateString = String.valueOf(disabledArr.get(i)).replace("[", "").replace("]", "");
                            String[] storeOffsets = dateString.split(",");
                            if (storeOffsets.length == 3) {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, Integer.parseInt(storeOffsets[0]));
                                // The month value goes straight into Calendar.MONTH, which counts
                                // from zero, so a middle part of 0 gives January; Integer.parseInt
                                // rejects surrounding spaces, and such an entry is skipped by the
                                // inner catch.
                                c.set(Calendar.MONTH, Integer.parseInt(storeOffsets[1]));
                                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(storeOffsets[2]));

                                // Calendar.getInstance starts at the current moment, but only the
                                // date part reaches the yyyy-MM-dd string, so the time of day has
                                // no effect.
                                Date date = c.getTime();
                                calendar.blackouts.add(dateFormat.format(date));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // onSuccess runs after any parse exception too, carrying the days and blackouts
                // read before it.
                callback.onSuccess(calendar);
            }

            @Override
            public void onError(String error) {
                // Transport errors become the "generic" marker, which callers such as
                // CalendarResponseHandler replace with a localized message.
                callback.onError("generic");
            }
        });
    }

    /**
     * Fetches one page of reviews for a product and returns them on a new Product2 carrying the
     * average rating, the review count and the parsed Review list.
     */
    public static void fetchReviews(final ApiCallback<Product2> callback, String productId, int page) {
        try {
            String apiPath = AppConstants.BASE_API_URL + "/v1/reviews";
            String url = apiPath + "?appid=" + AppConstants.APP_ID + "&productid=" + productId + "&page=" + page;

            ApiClient.get(url, new ApiCallback<JSONObject>() {
                // The Product2 lives on the anonymous callback, so one is created per fetchReviews
                // call.
                Product2 p = new Product2();
                @Override
                public void onSuccess(JSONObject item) {
                    try {
                        // Defaults are set first, so a reply that fails to parse still yields a
                        // product with zero rating and count and an empty review list.
                        p.setAverageRating(0f);
                        p.setRatingCount(0);
                        p.setReviewCount(0);
                        p.setReviews(new ArrayList<Review>());

                        // The rating is read as a string and parsed; a non-numeric value throws
                        // and leaves every later field at its default.
                        p.setAverageRating(Float.parseFloat(item.getString("rating")));

                        List<Review> reviews = new ArrayList<>();
                        for (int k = 0; k < item.getJSONArray("reviews").length(); k++) {
                            // Each review is parsed in its own try, so one malformed entry is
                            // skipped without losing the rest.
                            try {
                                Review review = new Review();
                                JSONObject temp = item.getJSONArray("reviews").getJSONObject(k);
                                review.setCustomerName(temp.getString("customer_name"));
                                review.setReviewContent(temp.getString("content"));
                                review.setReviewTitle(temp.getString("title"));
                                review.setTimestamp(temp.getString("date"));
                                review.setRating((float) temp.getDouble("rating"));

                                reviews.add(review);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        p.setReviews(reviews);

                        // review_count, when present, is parsed from its string form; otherwise
                        // the count is the number of reviews on this page.
                        if (item.has("review_count")) {
                            p.setReviewCount(Integer.parseInt(item.getString("review_count")));
                        } else {
                            p.setReviewCount(reviews.size());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.onSuccess(p);
                }

                @Override
                public void onError(String error) {
                    callback.onError("generic");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the cart products and asks for the store-pickup locations of the given page,
     * collecting each location with its address and opening hours into a PickupCalendar.
     */
    public static void fetchPickupLocations(final ApiCallback<PickupCalendar> callback, int page, JSONArray cartProducts) {
        try {
            final PickupCalendar calendar = new PickupCalendar();

            JSONObject data = new JSONObject();
            data.put("appid", AppConstants.APP_ID);
            data.put("method_name", "store_pickup");
            if(cartProducts != null) {
                data.put("cart_products", cartProducts);
            }

            String apiPath = AppConstants.BASE_API_URL + "/delivery_options";
            // appid and method_name go both in the query and in the body; the query also fixes
            // version=v2 and the page.
            String url = apiPath  + "?appid=" + AppConstants.APP_ID + "&method_name=store_pickup&version=v2&page=" + page;

            ApiClient.post(url, data, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject item) {
                    try {
                        if(item.getString("status").equals("failure")) {
                            callback.onError(item.getString("message"));
                            return;
                        }

                        JSONArray locationArr = item.getJSONArray("locations");
                        for(int i=0;i<locationArr.length();i++) {
                            PickupLocation loc = new PickupLocation();
                            loc.setId(locationArr.getJSONObject(i).getString("id"));
                            loc.setCompanyName(locationArr.getJSONObject(i).getString("company_name"));
                            loc.setAddressLine1(locationArr.getJSONObject(i).getString("address_line_1"));

                            // Each of these fields is read with getString, so a location missing
                            // one throws and stops the loop; locations added before it are still
                            // returned.
                            loc.setAddressLine2(locationArr.getJSONObject(i).getString("address_line_2"));
                            loc.setCity(locationArr.getJSONObject(i).getString("city"));
                            loc.setPostalCode(locationArr.getJSONObject(i).getString("postal_code"));
                            loc.setCountry(locationArr.getJSONObject(i).getString("country"));
                            loc.setTimezone(locationArr.getJSONObject(i).getString("timezone"));

                            // state is preferred over province; with neither, the state stays
                            // empty.
                            if (locationArr.getJSONObject(i).has("state")) {
                                loc.setState(locationArr.getJSONObject(i).getString("state"));
                            } else if (locationArr.getJSONObject(i).has("province")) {
                                loc.setState(locationArr.getJSONObject(i).getString("province"));
                            }

                            JSONArray openingHoursArr = locationArr.getJSONObject(i).getJSONArray("opening_hours");
                            for(int j=0;j<openingHoursArr.length();j++) {
                                String day = openingHoursArr.getJSONObject(j).getString("day");
                                // The hours text joins open and close with " - ".
                                String hours = openingHoursArr.getJSONObject(j).getString("open") + " - " + openingHoursArr.getJSONObject(j).getString("close");

                                // getBoolean throws if closed is missing or is neither a boolean
                                // nor the text true or false, ending the parse at this location.
                                Boolean closed = openingHoursArr.getJSONObject(j).getBoolean("closed");
                                loc.addOpeningHour(new OpeningHour(day, hours, closed));
                            }

                            calendar.locations.add(loc);
                        }

                        // minDate is taken from the reply's calendar object in yyyy-MM-dd form
                        // when one is present.
                        if(item.has("calendar")) {
                            String date = item.getJSONObject("calendar").getString("minDate");
                            calendar.minDate = dateFormat.parse(date);
                        } else {
                            calendar.minDate = g.a.a.b_2.d().a();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.onSuccess(calendar);
                }

                @Override
                public void onError(String error) {
                    callback.onError("generic");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the location has an entry for that exact day name marked closed; days with no
     * entry count as open. The location needs at least one opening hour, as openingHours stays
     * null until addOpeningHour runs.
     */
    static boolean isClosedOn(PickupLocation loc, String day) {
        for(OpeningHour hour : loc.openingHours) {
            if(hour.day.equals(day) && hour.closed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the zip code and cart products for local delivery and builds a PickupCalendar of
     * weekday slots, blackouts, the minimum date and the slots for that date.
     */
    static void fetchLocalDelivery(String zipCode, final ApiCallback<PickupCalendar> callback, JSONArray cartProducts) {
        try {
            final PickupCalendar calendar = new PickupCalendar();

            JSONObject data = new JSONObject();
            data.put("pincode", zipCode);
            if(cartProducts != null) {
                data.put("cart_products", cartProducts);
            }

            String apiPath = AppConstants.BASE_API_URL + "/delivery_options";
            String url = apiPath + "?appid=" + AppConstants.APP_ID + "&method_name=local_delivery";

            ApiClient.post(url, data, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject item) {
                    try {
                        Log.d("Print zap zip res", data.toString());

                        String locationId = item.getJSONObject("locations").getString("id");
                        JSONObject deliveryData = item.getJSONObject("locations").getJSONObject("delivery");
                        List<DaySchedule> days = new ArrayList<>();
                        // The fixed order makes days a seven-entry list from sunday to saturday; a
                        // weekday whose object is missing adds null, keeping later days at their
                        // index.
                        for(String dayName : new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
                            DaySchedule day = null;

                            try {

                                JSONObject dayObj = deliveryData.getJSONObject(dayName);

                                day = new DaySchedule();
                                day.setDay(dayName);

                                List<String> times = new ArrayList<>();
                                JSONArray timeSlots = dayObj.getJSONObject("slots").getJSONArray("slots");
                                for(int k=0;k<timeSlots.length();k++) {
                                    JSONObject temp = timeSlots.getJSONObject(k);
                                    String timeString = "";
                                    try {
                                        String from = temp.getString("from");
                                        String until = temp.getString("until");
                                        timeString = from + " - " + until;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Slots missing from or until give an empty string and are
                                    // left out.
                                    if(timeString.length() > 0) {
                                        times.add(timeString);
                                    }
                                }

                                day.setLocationId(locationId);
                                day.setTimes(times);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If the slots could not be read after the schedule was created, the
                            // day is still added, with no times and an empty location id.
                            days.add(day);
                        }

                        try {

                            // All minDateSlots go into one DaySchedule; its day is rewritten for
                            // each slot, so the last slot's day_of_week is the one kept.
                            JSONArray minDateSlots = item.getJSONObject("calendar").getJSONArray("minDateSlots");
                            DaySchedule day = new DaySchedule();
                            List<String> times = new ArrayList<>();
                            for (int k = 0; k < minDateSlots.length(); k++) {
                                JSONObject temp = minDateSlots.getJSONObject(k);
                                day.setDay(temp.getString("day_of_week"));
                                String timeString = "";
                                try {
                                    String from = temp.getString("available_from");
                                    String until = temp.getString("available_until");
                                    timeString = from + " - " + until;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (timeString.length() > 0) {
                                    times.add(timeString);
                                }
                            }

                            day.setLocationId(locationId);
                            day.setTimes(times);
                            calendar.minDaySlots = day;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // days and blackouts are stored only after the blackouts array is read; if
                        // it is missing, the calendar keeps its empty lists and minDate stays
                        // unset.
                        try {
                            List<String> blackouts = new ArrayList<>();
                            for(int i=0;i<deliveryData.getJSONArray("blackouts").length();i++) {
                                // Blackouts are kept as the server sent them, not reformatted as
                                // in fetchPickupCalendar.
                                blackouts.add(String.valueOf(deliveryData.getJSONArray("blackouts").get(i)));
                            }

                            calendar.blackouts = blackouts;
                            calendar.days = days;

                            // minDate is read after the lists are stored, so a bad minDate leaves
                            // days and blackouts in place.
                            String minDate = item.getJSONObject("calendar").getString("minDate");
                            calendar.minDate = dateFormat.parse(minDate);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.onSuccess(calendar);
                }

                @Override
                public void onError(String error) {
                    Log.d("Telrivel_Delivery", error);
                    callback.onError("generic");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the request body also reports "generic".
            callback.onError("generic");
        }
    }

    /**
     * Posts the checkout update for the cart token: the collected line items, each tagged with a
     * _TelrivelId attribute holding the token, and a Checkout-Method note. Every path ends in
     * callback.onSuccess(cartToken), whether the post succeeds or fails or the body cannot be
     * built.
     */
    private static void updateCheckout(final String cartToken, JSONArray lineItems, ApiCallback callback) {
        try {

            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");
            headers.put("X-Shopify-Shop-Domain", AppConstants.SHOPIFY_DOMAIN);
            headers.put("X-Shopify-Topic", "checkouts/update");

            String attributes = "[{\"name\":\"_TelrivelId\", \"value\":\"" + cartToken + "\"}]";
            // The body is built as text so the empty properties arrays from createCartToken can be
            // replaced in one pass; the default note sets the method to shipping.
            String s = String.format("{\"cart_token\":\"%s\",\"line_items\":%s,\"note_attributes\":[{\"name\":\"Checkout-Method\",\"value\":\"shipping\"}]}", cartToken, lineItems.toString());
            s = s.replace("\"properties\":[]", "\"properties\":" + attributes);

            JSONObject data = new JSONObject(s);
            // checkout method 2 is store pickup
            if(widget.checkoutMethod == 2) {
                // For pickup the notes are replaced by the pickup method and the location selected
                // on the widget.
                s = "[{\"name\":\"Checkout-Method\",\"value\":\"pickup\"},{\"name\":\"Pickup-Location-Id\",\"value\":\"" + widget.getSelectedLocation().getId() + "\"}]";
                data.put("note_attributes", new JSONArray(s));
            }

            // updated_at records when the update was sent, with millisecond precision.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String updatedAt = format.format(new Date());
            data.put("updated_at", updatedAt);

            ApiClient.post("https://rates.storepickup.io/v1/checkouts", headers, data, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject item) {
                    // The cart token is returned whether or not the checkout post succeeds.
                    callback.onSuccess(cartToken);
                }

                @Override
                public void onError(String error) {
                    callback.onSuccess(cartToken);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            callback.onSuccess(cartToken);
        }
    }

    public static void syncCart(PickupWidget pickupWidget, final List<Product2> cart, final ApiCallback<String> callback) {
        // widget is stored before anything else so that updateCheckout, reached later in the flow,
        // can read it.
        widget = pickupWidget;

        // Both outcomes of clearing the cart lead to createCartToken, so a failed clear does not
        // stop the sync.
        StoreSession.clearCart(new ApiCallback() {
            @Override
            public void onSuccess(Object item) {
                createCartToken(cart, callback);
            }

            @Override
            public void onError(String error) {
                createCartToken(cart, callback);
            }
        });
    }

    /**
     * One day's opening entry; isClosedOn matches on its day and closed fields.
     */
    private static class OpeningHour {
        String day;
        Boolean closed = false;

        private OpeningHour(String day, String time, Boolean closed) {
            this.day = day;
            this.closed = closed;
        }
    }

    /**
     * String fields start empty except postalCode, and openingHours stays null until the first
     * addOpeningHour.
     */
    public static class PickupLocation {
        String companyName = "";
        String addressLine1 = "";
        String addressLine2 = "";
        String postalCode;
        String city = "";
        String country = "";
        String state = "";
        String id = "";

        List<OpeningHour> openingHours;

        public String getAddressLine1() {
            return addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public String getCity() {
            return city;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCountry() {
            return country;
        }

        public String getId() {
            return id;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getState() {
            return state;
        }

        public void setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
        }

        public void setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void addOpeningHour(OpeningHour openingHour) {
            if(openingHours == null) {
                openingHours = new ArrayList<>();
            }

            openingHours.add(openingHour);
        }

        public void setTimezone(String timezone) {

        }
    }

    /**
     * Shared result type: the pickup-calendar fetch fills days and blackouts, the location fetch
     * fills locations and minDate, and the local-delivery fetch fills days, blackouts, minDate and
     * minDaySlots.
     */
    public static class PickupCalendar {
        public List<PickupLocation> locations  = new ArrayList<>();;
        public List<DaySchedule> days = new ArrayList<>();;
        public List<String> blackouts = new ArrayList<>();
        public Date minDate;
        public DaySchedule minDaySlots;
    }

    /**
     * One weekday's time slots, as "from - until" strings or raw interval text from the pickup
     * calendar, with the location they belong to.
     */
    public static class DaySchedule {
        String day;

        public void setTimes(List<String> times) {
            this.times = times;
        }

        List<String> times = new ArrayList<>();;
        String locationId = "";

        public String getDay() {
            return day;
        }

        public List<String> getTimes() {
            return times;
        }

        public String getLocationId() {
            return locationId;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }
    }
}
