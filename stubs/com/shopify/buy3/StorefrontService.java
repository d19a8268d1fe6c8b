// Stands in for the Shopify Storefront API service behind the Buy SDK (buy3): one in-memory shop
// (customers, access tokens, addresses, checkouts with totals and tax, shipping rates, discount
// codes, gift cards) that runs the queries and mutations GraphClient hands it and answers exactly
// the selected fields; and the store platform's access to the shop's customers, through which the
// backend stand-in creates and reads them, so that the two hold one set of customers, and to its
// discount codes, where the store credit the backend redeems becomes a code for one use. The shop
// sells the variants at the prices and quantity tiers of the backend's catalog.json to the
// customers of its accounts.json, and is opened afresh on them by each StandInServer.start().
package com.shopify.buy3;

import com.shopify.graphql.support.ID;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one in-memory shop, built from catalogue and accounts JSON by open(), and answers
 * GraphClient's queries and mutations against it, filling each response with exactly the requested
 * fields through fill() and a per-field resolver. A mutation first runs against the shared maps
 * and records what happened in a Result; payload() then turns that Result into the selected
 * payload fields, so a user error leaves the checkout, customer or address fields null. Prices
 * come from the variant maps, with a quantity-tier lookup, and totals are recomputed from a
 * checkout's lines on every read. All public and GraphClient entry points are synchronized on the
 * instance, which guards the maps and the id counter that the store platform's calls share with
 * the Storefront calls. SHOP stays null until open() has run.
 */
public final class StorefrontService {

    /** The shop, opened by StandInServer.start() through the backend stand-in. */
    public static volatile StorefrontService SHOP;

    private static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final Map<Long, BigDecimal> variantPrices = new HashMap<>();
    // The product's quantity tiers (catalog.json's discounts) for each of its variants: units from -> price
    private final Map<Long, TreeMap<Integer, BigDecimal>> variantTiers = new HashMap<>();
    private final Map<String, BigDecimal> percentOffCodes = new HashMap<>();
    private final Map<String, BigDecimal> amountOffCodes = new HashMap<>();
    // Store-credit codes (also amount off), each for one use: on the last checkout it was applied to only
    private final Set<String> creditCodes = new HashSet<>();
    private final Map<String, GiftCard> giftCards = new HashMap<>();
    private final Map<String, Rate> shippingRates = new LinkedHashMap<>();
    private final BigDecimal taxRate = new BigDecimal("0.05");
    private final boolean taxesIncluded = true;
    // The shop's Storefront access token, as the app's settings name it (setting_shopify_storefront_accesstoken)
    private final String storefrontAccessToken = "storefront-token";

    private final Map<String, CustomerRec> customers = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, CheckoutRec> checkouts = new HashMap<>();
    private long nextId = 10001;

    private StorefrontService(JSONObject catalog, JSONObject accounts) throws JSONException {
        // Seed: the stand-in store's variants, customers, addresses and store-credit codes as the
        // backend stand-in has them (catalog.json, accounts.json), and the shop's codes, cards and rates
        JSONArray products = catalog.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONArray variants = products.getJSONObject(i).getJSONArray("variants");
            JSONArray discounts = products.getJSONObject(i).optJSONArray("discounts");
            TreeMap<Integer, BigDecimal> tiers = new TreeMap<>();
            for (int j = 0; discounts != null && j < discounts.length(); j++) {
                tiers.put(discounts.getJSONObject(j).getInt("quantity"),
                        new BigDecimal(discounts.getJSONObject(j).getString("price")).setScale(2, RoundingMode.HALF_UP));
            }
            for (int j = 0; j < variants.length(); j++) {
                variantPrices.put(variants.getJSONObject(j).getLong("id"), new BigDecimal(variants.getJSONObject(j).getString("price")));
                variantTiers.put(variants.getJSONObject(j).getLong("id"), tiers);
            }
        }
        percentOffCodes.put("WELCOME10", new BigDecimal("10"));
        amountOffCodes.put("FLAT200", new BigDecimal("200.00"));
        giftCards.put("GIFT-0500", new GiftCard(nextId++, new BigDecimal("500.00")));
        shippingRates.put("standard", new Rate("standard", "Standard Shipping", new BigDecimal("50.00")));
        shippingRates.put("express", new Rate("express", "Express Shipping", new BigDecimal("150.00")));
        JSONArray seed = accounts.getJSONArray("customers");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject in = seed.getJSONObject(i);
            CustomerRec c = new CustomerRec(in.getLong("id"), key(in.getString("email")), in.getString("password"));
            c.firstName = in.getString("first_name");
            c.lastName = in.getString("last_name");
            c.phone = in.getString("phone");
            JSONArray addresses = in.getJSONArray("addresses");
            for (int j = 0; j < addresses.length(); j++) {
                JSONObject a = addresses.getJSONObject(j);
                String[] name = a.getString("full_name").split(" ", 2);
                AddressRec address = new AddressRec(a.getLong("address_id"));
                address.apply(new Storefront.MailingAddressInput().setFirstName(name[0]).setLastName(name.length > 1 ? name[1] : "")
                        .setAddress1(a.getString("address1")).setAddress2(a.getString("address2")).setCity(a.getString("city"))
                        .setProvince(a.getString("state")).setCountry(a.getString("country")).setZip(a.getString("zip"))
                        .setPhone(a.getString("phone")));
                c.addresses.add(address);
            }
            c.defaultAddress = c.addresses.isEmpty() ? null : c.addresses.get(0);
            JSONArray history = in.getJSONObject("store_credits").getJSONArray("history");
            for (int j = 0; j < history.length(); j++) {
                addCreditCode(history.getJSONObject(j).getString("code"), history.getJSONObject(j).getString("amount"));
            }
            customers.put(c.email, c);
        }
    }

    /** Opens the shop afresh on the store's catalogue and accounts. */
    public static void open(JSONObject catalog, JSONObject accounts) throws JSONException {
        SHOP = new StorefrontService(catalog, accounts);
    }

    // The store platform's access: customers in the fields of the platform's backend, with their password

    /** Creates a customer of the shop, as the platform does for a social sign-in or a registration on it. */
    public synchronized JSONObject createCustomer(String email, String password, String firstName, String lastName, String phone) throws JSONException {
        CustomerRec c = new CustomerRec(nextId++, key(email), password);
        c.firstName = firstName;
        c.lastName = lastName;
        c.phone = phone;
        customers.put(c.email, c);
        return customer(c.email);
    }

    /** The customer of that email or id, or null when the shop has none. */
    public synchronized JSONObject customer(String emailOrId) throws JSONException {
        for (CustomerRec c : customers.values()) {
            if (c.email.equals(key(emailOrId)) || String.valueOf(c.id).equals(emailOrId)) {
                return new JSONObject().put("id", String.valueOf(c.id)).put("email", c.email).put("password", c.password)
                        .put("first_name", Objects.toString(c.firstName, "")).put("last_name", Objects.toString(c.lastName, ""))
                        .put("phone", Objects.toString(c.phone, ""));
            }
        }
        return null;
    }

    /** Makes the store credit the platform redeemed a discount code of that amount, for one use. */
    public synchronized void addCreditCode(String code, String amount) {
        amountOffCodes.put(code, new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP));
        creditCodes.add(code);
    }

    /** Cancels a store-credit code, as the platform does when it gives the credit back. */
    public synchronized void cancelCreditCode(String code) {
        amountOffCodes.remove(code);
        creditCodes.remove(code);
        takeOffOthers(code, null);
    }

    /** Takes the code off every checkout but the one kept. */
    private void takeOffOthers(String code, CheckoutRec kept) {
        for (CheckoutRec co : checkouts.values()) {
            if (co != kept && code.equals(co.discountCode)) {
                co.discountCode = null;
            }
        }
    }

    // Entry points of GraphClient

    synchronized GraphResponse<Storefront.QueryRoot> query(String domain, String accessToken, Storefront.QueryRootQuery query) throws GraphError {
        authorize(domain, accessToken);
        List<GraphResponse.Error> errors = new ArrayList<>();
        Storefront.QueryRoot root = fill(new Storefront.QueryRoot(), query, f -> {
            try {
                if (f.name.equals("customer")) {
                    CustomerRec c = customerFor((String) f.args[0]);
                    return c == null ? null : customer(f.selection, c);
                }
                CheckoutRec co = checkouts.get(parseId((ID) f.args[0], "Checkout"));
                if (co == null) {
                    return null;
                }
                Storefront.Checkout node = new Storefront.Checkout();
                for (Storefront.Field part : f.selection.fields) {
                    if (part.selection != null) {
                        fill(node, part.selection, g -> checkoutField(g, co, domain));
                    } else {
                        node.data.put(part.name, checkoutField(part, co, domain));
                    }
                }
                return node;
            } catch (FieldError e) {
                errors.add(new GraphResponse.Error(e.getMessage()));
                return null;
            }
        });
        return new GraphResponse<>(root, errors);
    }

    synchronized GraphResponse<Storefront.Mutation> mutate(String domain, String accessToken, Storefront.MutationQuery query) throws GraphError {
        authorize(domain, accessToken);
        List<GraphResponse.Error> errors = new ArrayList<>();
        Storefront.Mutation root = fill(new Storefront.Mutation(), query, f -> {
            try {
                Result r = new Result();
                run(f.name, f.args, r);
                return payload(f.selection, r, domain);
            } catch (FieldError e) {
                errors.add(new GraphResponse.Error(e.getMessage()));
                return null;
            }
        });
        return new GraphResponse<>(root, errors);
    }

    private void authorize(String domain, String accessToken) throws GraphError {
        // Any non-empty domain is accepted here, and only the token is compared; the real
        // Storefront API answers only at the shop's own domain.
        if (domain == null || domain.isEmpty() || !storefrontAccessToken.equals(accessToken)) {
            throw new GraphError("HTTP 401 Unauthorized: invalid Storefront access token");
        }
    }

    // Mutations

    private void run(String name, Object[] a, Result r) {
        switch (name) {
            case "customerCreate": {
                Storefront.CustomerCreateInput in = (Storefront.CustomerCreateInput) a[0];
                // Only a blank password is refused here; Shopify's customerCreate also rejects
                // passwords shorter than five characters.
                if (in.password == null || in.password.isEmpty()) {
                    r.error("Password can't be blank", "input", "password");
                    return;
                }
                if (customers.containsKey(key(in.email))) {
                    r.error("Email has already been taken", "input", "email");
                    return;
                }
                CustomerRec c = new CustomerRec(nextId++, key(in.email), in.password);
                c.firstName = in.firstName;
                c.lastName = in.lastName;
                if (in.acceptsMarketing != null) {
                    c.acceptsMarketing = in.acceptsMarketing;
                }
                customers.put(c.email, c);
                r.customer = c;
                return;
            }
            case "customerAccessTokenCreate": {
                Storefront.CustomerAccessTokenCreateInput in = (Storefront.CustomerAccessTokenCreateInput) a[0];
                CustomerRec c = customers.get(key(in.email));
                if (c == null || !c.password.equals(in.password)) {
                    r.error("Unidentified customer", "input");
                    return;
                }
                Token t = new Token(UUID.randomUUID().toString().replace("-", ""), c);
                tokens.put(t.value, t);
                r.token = t;
                return;
            }
            case "customerUpdate": {
                Storefront.CustomerUpdateInput in = (Storefront.CustomerUpdateInput) a[1];
                CustomerRec c = r.customer = signedIn((String) a[0], r);
                if (c == null) {
                    return;
                }
                if (in.firstName != null) c.firstName = in.firstName;
                if (in.lastName != null) c.lastName = in.lastName;
                if (in.phone != null) c.phone = in.phone;
                if (in.acceptsMarketing != null) c.acceptsMarketing = in.acceptsMarketing;
                return;
            }
            case "customerRecover":
                // The reset e-mail is what the service would send; the stand-in only tells known from unknown
                if (!customers.containsKey(key((String) a[0]))) {
                    r.error("Could not find customer", "email");
                }
                return;
            case "customerAddressCreate": {
                CustomerRec c = signedIn((String) a[0], r);
                if (c == null) {
                    return;
                }
                AddressRec address = r.address = new AddressRec(nextId++);
                address.apply((Storefront.MailingAddressInput) a[1]);
                c.addresses.add(address);
                if (c.defaultAddress == null) {
                    c.defaultAddress = address;
                }
                return;
            }
            case "customerAddressUpdate": {
                CustomerRec c = signedIn((String) a[0], r);
                AddressRec address = c == null ? null : c.address(parseId((ID) a[1], "MailingAddress"), r);
                if (address != null) {
                    address.apply((Storefront.MailingAddressInput) a[2]);
                    r.address = address;
                }
                return;
            }
            case "customerAddressDelete": {
                CustomerRec c = signedIn((String) a[1], r);
                AddressRec address = c == null ? null : c.address(parseId((ID) a[0], "MailingAddress"), r);
                if (address != null) {
                    c.addresses.remove(address);
                    if (c.defaultAddress == address) {
                        c.defaultAddress = c.addresses.isEmpty() ? null : c.addresses.get(0);
                    }
                    r.deletedAddressId = a[0].toString();
                }
                return;
            }
            case "checkoutCreate":
                checkoutCreate((Storefront.CheckoutCreateInput) a[0], r);
                return;
            default:
                checkoutUpdate(name, a, r);
        }
    }

    private void checkoutCreate(Storefront.CheckoutCreateInput in, Result r) {
        CheckoutRec co = new CheckoutRec(UUID.randomUUID().toString().replace("-", ""));
        List<Storefront.CheckoutLineItemInput> items = in.lineItems == null ? new ArrayList<>() : in.lineItems;
        for (int i = 0; i < items.size(); i++) {
            Storefront.CheckoutLineItemInput item = items.get(i);
            String variant = parseId(item.variantId, "ProductVariant");
            BigDecimal price = variant.matches("[0-9]+") ? variantPrices.get(Long.valueOf(variant)) : null;
            if (price == null) {
                r.error("Variant does not exist", "input", "lineItems", String.valueOf(i), "variantId");
                return;
            }
            if (item.quantity < 1) {
                r.error("Quantity must be at least 1", "input", "lineItems", String.valueOf(i), "quantity");
                return;
            }
            // A line is charged the product's tier price from the tier's quantity up
            Map.Entry<Integer, BigDecimal> tier = variantTiers.get(Long.valueOf(variant)).floorEntry(item.quantity);
            co.lines.add(new Line(tier == null ? price : tier.getValue(), item.quantity, item.customAttributes));
        }
        co.email = in.email;
        co.note = in.note;
        co.customAttributes = in.customAttributes;
        if (in.shippingAddress != null) {
            co.shippingAddress = new AddressRec(nextId++);
            co.shippingAddress.apply(in.shippingAddress);
        }
        checkouts.put(co.token, co);
        r.checkout = co;
    }

    private void checkoutUpdate(String name, Object[] a, Result r) {
        ID checkoutId = (ID) (name.equals("checkoutDiscountCodeRemove") || name.equals("checkoutShippingLineUpdate") ? a[0] : a[1]);
        CheckoutRec co = checkouts.get(parseId(checkoutId, "Checkout"));
        if (co == null) {
            r.error("Checkout does not exist", "checkoutId");
            return;
        }
        switch (name) {
            case "checkoutShippingLineUpdate":
                Rate rate = shippingRates.get((String) a[1]);
                if (rate == null) {
                    r.error("Shipping rate is not available for this checkout", "shippingRateHandle");
                    return;
                }
                co.shippingLine = rate;
                break;
            case "checkoutDiscountCodeApply": {
                String code = ((String) a[0]).trim().toUpperCase(Locale.ROOT);
                if (!percentOffCodes.containsKey(code) && !amountOffCodes.containsKey(code)) {
                    r.error("Discount code is not valid", "discountCode");
                    return;
                }
                if (creditCodes.contains(code)) {
                    takeOffOthers(code, co);
                }
                co.discountCode = code;
                break;
            }
            case "checkoutDiscountCodeRemove":
                co.discountCode = null;
                break;
            case "checkoutGiftCardApply": {
                GiftCard card = giftCards.get(((String) a[0]).trim().toUpperCase(Locale.ROOT));
                if (card == null) {
                    r.error("Gift card code is not valid", "giftCardCode");
                    return;
                }
                if (!co.giftCards.contains(card)) {
                    co.giftCards.add(card);
                }
                break;
            }
            default:
                throw new FieldError("Field '" + name + "' doesn't exist on type 'Mutation'");
        }
        r.checkout = co;
    }

    private CustomerRec signedIn(String accessToken, Result r) {
        CustomerRec c = customerFor(accessToken);
        if (c == null) {
            r.error("Customer access token is invalid", "customerAccessToken");
        }
        return c;
    }

    private CustomerRec customerFor(String accessToken) {
        Token t = accessToken == null ? null : tokens.get(accessToken);
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : t.customer;
    }

    // Answers: each fills exactly the selected fields

    private interface Resolver {
        Object resolve(Storefront.Field field);
    }

    private static <R extends Storefront.Response> R fill(R response, Storefront.Selection<?> selection, Resolver resolver) {
        for (Storefront.Field field : selection.fields) {
            response.data.put(field.name, resolver.resolve(field));
        }
        return response;
    }

    private Storefront.Payload payload(Storefront.Selection<?> selection, Result r, String domain) {
        return fill(new Storefront.Payload(), selection, f -> {
            switch (f.name) {
                case "userErrors":
                    List<Storefront.UserError> list = new ArrayList<>();
                    for (String[] e : r.userErrors) {
                        list.add(fill(new Storefront.UserError(), f.selection,
                                g -> g.name.equals("message") ? e[0] : Arrays.asList(e).subList(1, e.length)));
                    }
                    return list;
                case "checkout":
                    return r.checkout == null ? null : fill(new Storefront.Checkout(), f.selection, g -> checkoutField(g, r.checkout, domain));
                case "customer":
                    return r.customer == null ? null : customer(f.selection, r.customer);
                case "customerAccessToken":
                    return r.token == null ? null : fill(new Storefront.CustomerAccessToken(), f.selection,
                            g -> g.name.equals("accessToken") ? r.token.value : isoDate(r.token.expiresAt));
                case "customerAddress":
                    return r.address == null ? null : address(f.selection, r.address);
                default:
                    return r.deletedAddressId;
            }
        });
    }

    private Storefront.Customer customer(Storefront.Selection<?> selection, CustomerRec c) {
        return fill(new Storefront.Customer(), selection, f -> {
            switch (f.name) {
                case "id":
                    return new ID(gid("Customer", String.valueOf(c.id)));
                case "email":
                    return c.email;
                case "firstName":
                    return c.firstName;
                case "lastName":
                    return c.lastName;
                case "phone":
                    return c.phone;
                case "defaultAddress":
                    return c.defaultAddress == null ? null : address(f.selection, c.defaultAddress);
                default:
                    // addresses(first: n) { edges { node } }
                    Integer first = (Integer) f.args[0];
                    List<AddressRec> page = c.addresses.subList(0, first == null ? c.addresses.size() : Math.min(first, c.addresses.size()));
                    return fill(new Storefront.MailingAddressConnection(), f.selection, edges -> {
                        List<Storefront.MailingAddressEdge> list = new ArrayList<>();
                        for (AddressRec a : page) {
                            list.add(fill(new Storefront.MailingAddressEdge(), edges.selection, node -> address(node.selection, a)));
                        }
                        return list;
                    });
            }
        });
    }

    private static Storefront.MailingAddress address(Storefront.Selection<?> selection, AddressRec a) {
        return fill(new Storefront.MailingAddress(), selection, f -> {
            switch (f.name) {
                case "id":
                    return new ID(gid("MailingAddress", String.valueOf(a.id)));
                case "name":
                    return ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
                case "firstName":
                    return a.firstName;
                case "lastName":
                    return a.lastName;
                case "company":
                    return a.company;
                case "address1":
                    return a.address1;
                case "address2":
                    return a.address2;
                case "city":
                    return a.city;
                case "province":
                    return a.province;
                case "country":
                    return a.country;
                case "zip":
                    return a.zip;
                case "phone":
                    return a.phone;
                default:
                    // countryCode, countryCodeV2: the ISO code of the country name
                    return countryCode(a.country);
            }
        });
    }

    private Object checkoutField(Storefront.Field f, CheckoutRec co, String domain) {
        switch (f.name) {
            case "id":
                return new ID(gid("Checkout", co.token));
            case "webUrl":
                return "https://" + domain + "/checkouts/" + co.token + "?key=" + co.key;
            case "note":
                return co.note;
            case "requiresShipping":
                // This is true whenever the checkout has any line; Shopify goes by whether the
                // line items' variants require shipping.
                return !co.lines.isEmpty();
            case "subtotalPrice":
                return co.subtotal().subtract(discount(co));
            case "totalTax":
                return tax(co);
            case "totalPrice":
                return total(co);
            case "taxesIncluded":
                return taxesIncluded;
            case "taxExempt":
                // This is fixed false here; Shopify reports whether the checkout is actually tax
                // exempt.
                return false;
            case "paymentDue":
                BigDecimal due = total(co);
                for (GiftCard card : co.giftCards) {
                    due = due.subtract(card.balance.min(due));
                }
                return due;
            case "shippingAddress":
                return co.shippingAddress == null ? null : address(f.selection, co.shippingAddress);
            case "shippingLine":
                return co.shippingLine == null ? null : rate(f.selection, co.shippingLine);
            case "availableShippingRates":
                // The rates are worked out when first asked for and are ready from the next request on
                boolean ready = co.ratesRequested;
                co.ratesRequested = true;
                return fill(new Storefront.AvailableShippingRates(), f.selection, g -> {
                    if (g.name.equals("ready")) {
                        return ready;
                    }
                    if (!ready) {
                        return null;
                    }
                    List<Storefront.ShippingRate> list = new ArrayList<>();
                    // Both fixed rates are offered to every checkout whatever its shipping
                    // address, or even with none; Shopify works the rates out from the shop's
                    // shipping settings and the checkout's address.
                    for (Rate rate : shippingRates.values()) {
                        list.add(rate(g.selection, rate));
                    }
                    return list;
                });
            default:
                // appliedGiftCards: each card pays what is left of the total, up to its balance
                List<Storefront.AppliedGiftCard> cards = new ArrayList<>();
                BigDecimal left = total(co);
                for (GiftCard card : co.giftCards) {
                    BigDecimal used = card.balance.min(left);
                    left = left.subtract(used);
                    cards.add(fill(new Storefront.AppliedGiftCard(), f.selection, g -> g.name.equals("id")
                            ? new ID(gid("AppliedGiftCard", String.valueOf(card.id)))
                            : g.name.equals("amountUsed") ? used : card.balance.subtract(used)));
                }
                return cards;
        }
    }

    private static Storefront.ShippingRate rate(Storefront.Selection<?> selection, Rate rate) {
        return fill(new Storefront.ShippingRate(), selection,
                f -> f.name.equals("handle") ? rate.handle : f.name.equals("title") ? rate.title : rate.price);
    }

    // Totals: a code comes off the subtotal, tax is worked out on what is left, shipping is added

    private BigDecimal discount(CheckoutRec co) {
        BigDecimal subtotal = co.subtotal();
        if (co.discountCode == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal percent = percentOffCodes.get(co.discountCode);
        BigDecimal off = percent != null ? subtotal.multiply(percent).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP)
                : amountOffCodes.get(co.discountCode);
        return off.min(subtotal);
    }

    private BigDecimal tax(CheckoutRec co) {
        BigDecimal taxable = co.subtotal().subtract(discount(co));
        // With the fixed 5% rate and prices that include tax, the tax is the part of the price
        // already paid as tax: 105.00 × 0.05 / 1.05 = 5.00. Shopify instead takes the rate and the
        // inclusion from the shop's tax settings and the shipping address.
        return taxesIncluded ? taxable.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP)
                : taxable.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal total(CheckoutRec co) {
        BigDecimal total = co.subtotal().subtract(discount(co));
        if (!taxesIncluded) {
            total = total.add(tax(co));
        }
        return co.shippingLine == null ? total : total.add(co.shippingLine.price);
    }

    // Global ids: base64 of gid://shopify/<Type>/<id>, as the app sends them for variants

    private static String gid(String type, String id) {
        return Base64.getEncoder().encodeToString(("gid://shopify/" + type + "/" + id).getBytes(StandardCharsets.UTF_8));
    }

    private static String parseId(ID id, String type) {
        String text = id == null ? "" : id.toString().trim();
        String prefix = "gid://shopify/" + type + "/";
        try {
            if (!text.startsWith(prefix)) {
                text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException ignored) {
            // not base64: fails the check below
        }
        if (!text.startsWith(prefix) || text.length() == prefix.length()) {
            throw new FieldError("Invalid global id '" + id + "'");
        }
        int query = text.indexOf('?');
        return text.substring(prefix.length(), query < 0 ? text.length() : query);
    }

    private static String countryCode(String country) {
        if (country == null) {
            return null;
        }
        for (String code : Locale.getISOCountries()) {
            if (code.equalsIgnoreCase(country) || new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country.trim())) {
                return code;
            }
        }
        return null;
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** A GraphQL error: the field answers null and the message goes to the response's errors. */
    private static final class FieldError extends RuntimeException {
        FieldError(String message) {
            super(message);
        }
    }

    /** What one mutation did: its user errors and the objects its payload can show. */
    private static final class Result {
        final List<String[]> userErrors = new ArrayList<>();
        CustomerRec customer;
        Token token;
        AddressRec address;
        String deletedAddressId;
        CheckoutRec checkout;

        void error(String message, String... field) {
            String[] entry = new String[field.length + 1];
            entry[0] = message;
            System.arraycopy(field, 0, entry, 1, field.length);
            userErrors.add(entry);
        }
    }

    private static final class CustomerRec {
        final long id;
        final String email;
        final String password;
        String firstName;
        String lastName;
        String phone;
        boolean acceptsMarketing;
        final List<AddressRec> addresses = new ArrayList<>();
        AddressRec defaultAddress;

        CustomerRec(long id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        AddressRec address(String id, Result r) {
            for (AddressRec a : addresses) {
                if (String.valueOf(a.id).equals(id)) {
                    return a;
                }
            }
            r.error("Address does not exist", "id");
            return null;
        }
    }

    private static final class AddressRec {
        final long id;
        String firstName;
        String lastName;
        String company;
        String address1;
        String address2;
        String city;
        String province;
        String country;
        String zip;
        String phone;

        AddressRec(long id) {
            this.id = id;
        }

        void apply(Storefront.MailingAddressInput in) {
            if (in.firstName != null) firstName = in.firstName;
            if (in.lastName != null) lastName = in.lastName;
            if (in.company != null) company = in.company;
            if (in.address1 != null) address1 = in.address1;
            if (in.address2 != null) address2 = in.address2;
            if (in.city != null) city = in.city;
            if (in.province != null) province = in.province;
            if (in.country != null) country = in.country;
            if (in.zip != null) zip = in.zip;
            if (in.phone != null) phone = in.phone;
        }
    }

    private static final class Token {
        final String value;
        final CustomerRec customer;
        final long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;

        Token(String value, CustomerRec customer) {
            this.value = value;
            this.customer = customer;
        }
    }

    private static final class Line {
        final BigDecimal price;
        final int quantity;
        final List<Storefront.AttributeInput> customAttributes;

        Line(BigDecimal price, int quantity, List<Storefront.AttributeInput> customAttributes) {
            this.price = price;
            this.quantity = quantity;
            this.customAttributes = customAttributes;
        }
    }

    private static final class CheckoutRec {
        final String token;
        // The web checkout's secret, which its page address carries as ?key=
        final String key = UUID.randomUUID().toString().replace("-", "");
        final List<Line> lines = new ArrayList<>();
        String email;
        String note;
        List<Storefront.AttributeInput> customAttributes;
        AddressRec shippingAddress;
        Rate shippingLine;
        String discountCode;
        final List<GiftCard> giftCards = new ArrayList<>();
        boolean ratesRequested;

        CheckoutRec(String token) {
            this.token = token;
        }

        BigDecimal subtotal() {
            BigDecimal sum = BigDecimal.ZERO;
            for (Line line : lines) {
                sum = sum.add(line.price.multiply(BigDecimal.valueOf(line.quantity)));
            }
            return sum;
        }
    }

    private static final class GiftCard {
        final long id;
        final BigDecimal balance;

        GiftCard(long id, BigDecimal balance) {
            this.id = id;
            this.balance = balance;
        }
    }

    private static final class Rate {
        final String handle;
        final String title;
        final BigDecimal price;

        Rate(String handle, String title, BigDecimal price) {
            this.handle = handle;
            this.title = title;
            this.price = price;
        }
    }
}
