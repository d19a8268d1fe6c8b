// Stands in for the Shopify store website's AJAX endpoints (/cart/add.js, /cart.js, /cart/clear.js,
// /account/login.js), with one cart per cookie session, and for the two outside services the app
// posts to: the store pickup app's checkout update (rates.storepickup.io/v1/checkouts) and the
// payment service's order push (payments.example/pushorder).
package standin.backend;

import standin.backend.StandInServer.Call;
import standin.backend.StandInServer.HttpError;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Website {

    private static final String COOKIE = "cart_session";

    private final Backend backend;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> checkouts = new LinkedHashMap<>();

    /** A browser session: its cart lines by key and the customer signed in, if any. */
    private static final class Session {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final Map<String, JSONObject> lines = new LinkedHashMap<>();
        String customerId;
    }

    Website(Backend backend) {
        this.backend = backend;
    }

    /** The answer for a website or outside-service path, or null when the path is not one of them. */
    JSONObject handle(Call call) throws JSONException {
        switch (call.path) {
            case "/cart/add.js":
                return add(session(call), call);
            case "/cart.js":
                return cart(session(call));
            case "/cart/clear.js":
                Session session = session(call);
                session.lines.clear();
                return cart(session);
            case "/account/login.js":
                return login(session(call), call);
            case "/v1/checkouts":
                return updateCheckout(call);
            case "/pushorder":
                return pushOrder(call);
            default:
                return null;
        }
    }

    /** The session named by the request's cookie; a request without one starts a session and gets its cookie. */
    private Session session(Call call) {
        String cookies = call.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        Session session = new Session();
        sessions.put(session.token, session);
        call.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.token + "; Path=/");
        return session;
    }

    private static int cents(String price) {
        return (int) Math.round(Double.parseDouble(price) * 100);
    }

    /** Adds the variant (id) in the quantity asked, with its properties[name] values, up to the stock. */
    private JSONObject add(Session session, Call call) throws JSONException {
        JSONObject variant = backend.variants.get(call.require("id"));
        if (variant == null) {
            throw new HttpError(404, "Cannot find variant");
        }
        int quantity;
        try {
            quantity = call.param("quantity") == null ? 1 : Integer.parseInt(call.param("quantity"));
        } catch (NumberFormatException e) {
            throw new HttpError(422, "The quantity must be a whole number");
        }
        if (quantity < 1) {
            throw new HttpError(422, "The quantity must be at least 1");
        }
        JSONObject properties = new JSONObject();
        for (String name : call.params.keySet()) {
            if (name.startsWith("properties[") && name.endsWith("]")) {
                properties.put(name.substring(11, name.length() - 1), call.param(name));
            }
        }
        String key = variant.getString("id") + ":" + Integer.toHexString(properties.toString().hashCode());
        JSONObject line = session.lines.get(key);
        int inCart = 0;
        for (JSONObject other : session.lines.values()) {
            if (other.getString("variant_id").equals(variant.getString("id"))) {
                inCart += other.getInt("quantity");
            }
        }
        int stock = Backend.stock(variant);
        if (inCart + quantity > stock) {
            throw new HttpError(422, stock == 0 ? "This item is sold out" : "Only " + stock + " of this item are available");
        }
        JSONObject product = backend.productOf(variant);
        if (line == null) {
            String variantTitle = variant.getString("title");
            line = new JSONObject().put("id", variant.getLong("id")).put("key", key)
                    .put("variant_id", variant.getString("id")).put("product_id", product.getString("id"))
                    .put("title", product.getString("title") + (variantTitle.equals("Default Title") ? "" : " - " + variantTitle))
                    .put("product_title", product.getString("title")).put("variant_title", variantTitle)
                    .put("handle", product.getString("handle")).put("sku", variant.optString("sku"))
                    .put("vendor", product.getString("vendor")).put("price", cents(variant.getString("price")))
                    .put("quantity", 0).put("properties", properties);
            session.lines.put(key, line);
        }
        line.put("quantity", line.getInt("quantity") + quantity);
        line.put("line_price", line.getInt("price") * line.getInt("quantity"));
        return line;
    }

    private JSONObject cart(Session session) throws JSONException {
        JSONArray items = new JSONArray();
        int count = 0;
        int total = 0;
        for (JSONObject line : session.lines.values()) {
            items.put(line);
            count += line.getInt("quantity");
            total += line.getInt("line_price");
        }
        // The currency is always INR in this stub, and the note and attributes are always empty
        // even after items are added, whereas Shopify's cart.js reports the cart's own currency,
        // note and attributes.
        return new JSONObject().put("token", session.token).put("note", "").put("attributes", new JSONObject())
                .put("items", items).put("item_count", count).put("total_price", total).put("currency", "INR");
    }

    /** The storefront login form: customer[email], customer[password], form_type=customer_login. */
    private JSONObject login(Session session, Call call) throws JSONException {
        if (!call.method.equals("POST") || !"customer_login".equals(call.param("form_type"))) {
            throw new HttpError(400, "Not a customer login form");
        }
        String email = call.param("customer[email]");
        JSONObject customer = email == null ? null : backend.customerByEmail(email);
        if (customer == null || !customer.getString("password").equals(call.param("customer[password]"))) {
            throw new HttpError(401, "Incorrect email or password");
        }
        session.customerId = customer.getString("id");
        return new JSONObject().put("status", "success");
    }

    /** The pickup app's checkout webhook: the cart of cart_token with each line's properties and the notes. */
    private JSONObject updateCheckout(Call call) throws JSONException {
        if (!"checkouts/update".equals(call.header("X-Shopify-Topic")) || call.header("X-Shopify-Shop-Domain") == null) {
            throw new HttpError(400, "Missing Shopify webhook headers");
        }
        JSONObject body = call.json();
        Session session = sessions.get(body.optString("cart_token"));
        if (session == null) {
            throw new HttpError(404, "Unknown cart token");
        }
        JSONArray lines = body.optJSONArray("line_items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            if (!session.lines.containsKey(lines.getJSONObject(i).optString("key"))) {
                throw new HttpError(422, "Unknown cart line " + lines.getJSONObject(i).optString("key"));
            }
        }
        checkouts.put(session.token, body);
        return new JSONObject().put("status", "success").put("cart_token", session.token);
    }

    /** The payment service: keeps the order and answers with the gateways to pay it through. */
    private JSONObject pushOrder(Call call) throws JSONException {
        JSONObject body = call.json();
        if (!backend.appId.equals(body.optString("appid"))) {
            throw new HttpError(404, "Unknown merchant app");
        }
        JSONObject order = backend.placeOrder(body);
        return new JSONObject().put("status", "success").put("orderid", order.getString("order_id"))
                .put("base_gateway_url", "https://payments.example/pay")
                .put("gateways", backend.paymentGateways());
    }
}
