/*
 * Builds Shopify Storefront GraphQL mutations that create a checkout from an Order and then change
 * it: removing or applying a discount code, applying a gift card, or setting the shipping line.
 * Each call is sent asynchronously through the client returned by
 * MyApplication.getShopifyClient(). On success, each response handler copies fields of the
 * returned checkout into OrderSession.getCurrentOrder() and passes that order to the callback. On
 * failure it passes a String instead, either a fixed marker such as "generic" or "invalid_coupon",
 * a user-facing sentence, or a raw error message. The follow-up calls build their checkout ID from
 * order.checkoutID or a passed string, and createCheckout writes checkoutID onto the session
 * order.
 */
package app.session;

import android.util.Log;

import app.callback.ResultCallback;
import app.core.model.Address;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.OrderSession;
import app.core.model.ShippingOption;
import app.core.model.UserSession;

import com.crashlytics.android.Crashlytics;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;
import com.qualaro.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields; all results reach callers through ResultCallback and
 * the shared session order.
 */
public class CheckoutApi {

    /**
     * Returns before the server answers; the callback fires later from the enqueued GraphQL call.
     * It changes the passed order's shipping address in place, and on success it overwrites fields
     * of the session order rather than the passed one.
     */
    public static void createCheckout(final Order order, final ResultCallback<Order> callback) {
        try {
            List<Product2> orderedItems = order.orderedItems;
            Address shippingAddress = order.getShippingAddress();
            List<Storefront.CheckoutLineItemInput> lineItems = new ArrayList<>();
            // Fall back to the current user's name when the address has none
            if(shippingAddress.getFirstName().length() == 0) {
                // Both names are replaced only when the first name is empty, so a non-empty first
                // name paired with an empty last name is sent unchanged. A null first name throws
                // on length() and ends in the outer catch, which reports "generic".
                shippingAddress.setFirstName(UserSession.getCurrentUser().firstName);
                shippingAddress.setLastName(UserSession.getCurrentUser().lastName);
            }

            // The app-side state maps to the Storefront province field and the zipcode maps to
            // zip; the input is built once and shared by the checkout input below.
            final Storefront.MailingAddressInput shippingAddr = new Storefront.MailingAddressInput()
                    .setAddress1(shippingAddress.getAddress1())
                    .setAddress2(shippingAddress.getAddress2())
                    .setCity(shippingAddress.getCity())
                    .setCountry(shippingAddress.getCountry())
                    .setFirstName(shippingAddress.getFirstName())
                    .setLastName(shippingAddress.getLastName())
                    .setCompany(shippingAddress.getCompany())
                    .setPhone(shippingAddress.getPhone())
                    .setProvince(shippingAddress.getState())
                    .setZip(shippingAddress.getZipcode());

            // Each ordered product becomes one checkout line item; getOptionString() supplies the
            // value wrapped as the variant ID, so it must hold a Storefront variant ID string.
            for (Product2 item : orderedItems) {
                String variantId = item.getOptionString();
                int quantity = item.getQuantity();

                // A new list for each item keeps one product's attributes from leaking into the
                // next line item.
                List<Storefront.AttributeInput> customAttributes = new ArrayList<>();
                // If reading the attributes throws partway through, the catch keeps the attributes
                // already collected, and the line item is still added below with that partial
                // list.
                try {
                    if((item.customAttributes != null)) {
                        // Attribute names are re-read on every pass; the loop index walks them in
                        // the order names() returns.
                        for (int i = 0; i < item.customAttributes.names().length(); i++) {
                            String key = item.customAttributes.names().get(i).toString();
                            // Internal attributes are not sent to the checkout
                            if(!key.equals("vjr_hidden_product") && !key.equals("vjr_hidden_products") && !key.equals("campaign_id")) {
                                String value = item.customAttributes.getString(key);
                                customAttributes.add(new Storefront.AttributeInput(key, value));
                            }
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // Quantity is passed through unchanged; no check for zero or negative values
                // happens here.
                lineItems.add(new Storefront.CheckoutLineItemInput(quantity, new ID(variantId)).setCustomAttributes(customAttributes));
            }

            // Email comes from the signed-in user and the note from the order. Partial addresses
            // are allowed, so the server accepts an address missing some fields.
            final Storefront.CheckoutCreateInput checkoutInput = new Storefront.CheckoutCreateInput().setEmail(UserSession.getCurrentUser().email)
                    .setShippingAddress(shippingAddr)
                    .setAllowPartialAddresses(true)
                    .setNote(order.note)
                    .setLineItems(lineItems);

            // Order-level attributes are copied without the key filter used for items. A failure
            // here is only printed, and the checkout is still created without them.
            try {
                List<Storefront.AttributeInput> customAttributes = new ArrayList<>();
                if((order.customAttributes != null) && (order.customAttributes.length() > 0)) {
                    for (int i = 0; i < order.customAttributes.names().length(); i++) {
                        String key = order.customAttributes.names().get(i).toString();
                        String value = order.customAttributes.getString(key);
                        customAttributes.add(new Storefront.AttributeInput(key, value));
                    }
                }
                // Leaves custom attributes unset on the input when none were gathered, instead of
                // sending an empty list.
                if(customAttributes.size() > 0) {
                    checkoutInput.setCustomAttributes(customAttributes);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            // The selection set lists the checkout fields the handler reads back, plus userErrors,
            // which decides success or failure.
            Storefront.MutationQuery query = Storefront.mutation(mutation -> mutation
                    .checkoutCreate(checkoutInput, q -> q
                            .checkout(c -> c
                                    .webUrl().totalPrice().note().requiresShipping().subtotalPrice().totalTax().taxesIncluded().taxExempt().paymentDue()
                                    .shippingAddress(s -> s
                                            .name()
                                            .company()
                                            .address1()
                                            .city()
                                            .country()
                                            .zip()
                                    )
                            )
                            .userErrors(ue -> ue
                                    .field()
                                    .message()
                            )
                    )
            );
            // The enqueued callback may run after the caller has moved on; every path through it
            // calls callback.onResult exactly once.
            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override public void onResponse(GraphResponse<Storefront.Mutation> response) {
                    try {
                        // Top-level GraphQL errors are checked before data is touched; only the
                        // first message is logged, and the caller sees "generic".
                        if(response.hasErrors()) {
                            Crashlytics.log(response.errors().get(0).message());
                            callback.onResult("generic");
                        } else if(response.data().getCheckoutCreate().getUserErrors().isEmpty()) {
                            Storefront.Checkout checkout = response.data().getCheckoutCreate().getCheckout();
                            OrderSession.getCurrentOrder().checkoutID = checkout.getId().toString();
                            OrderSession.getCurrentOrder().shopifyCheckoutURL = checkout.getWebUrl();
                            OrderSession.getCurrentOrder().totalPrice = checkout.getTotalPrice().floatValue();
                            OrderSession.getCurrentOrder().tax = checkout.getTotalTax().floatValue();
                            OrderSession.getCurrentOrder().inclusiveTax = checkout.getTaxesIncluded();
                            // Custom attributes come from the passed order, not the response,
                            // because the selection set does not request them.
                            OrderSession.getCurrentOrder().customAttributes = order.customAttributes;
                            // Runs after the totals and attributes above are stored, so it sees
                            // the new values.
                            OrderSession.getCurrentOrder().calculateCartTotal();
                            // A null note or the literal text "null" leaves the session order's
                            // existing note in place.
                            if((checkout.getNote() != null) && (!checkout.getNote().equals("null"))) {
                                OrderSession.getCurrentOrder().note = checkout.getNote();
                            }

                            callback.onResult(OrderSession.getCurrentOrder());
                        } else {
                            // The caller receives the first user error's message text as the
                            // failure string.
                            if(response.data().getCheckoutCreate().getUserErrors().size() > 0) {
                                callback.onResult(response.data().getCheckoutCreate().getUserErrors().get(0).getMessage());
                            } else {
                                callback.onResult("generic");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the response, such as a missing checkout
                        // object, is reported as "generic".
                        e.printStackTrace();
                        callback.onResult("generic");
                    }
                }
                @Override public void onFailure(GraphError error) {
                    // Network or transport failures are logged to Crashlytics and Logcat, and the
                    // caller sees "generic".
                    Crashlytics.log(error.getMessage());
                    callback.onResult("generic");
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
                }
            });
        }catch(Exception e) {
            // Catches failures raised while building the input, before anything is sent; the
            // callback is still called once, with "generic".
            Crashlytics.log(e.getMessage());
            callback.onResult("generic");
            e.printStackTrace();
        }
    }


    /**
     * Sends checkoutDiscountCodeRemove for order.checkoutID; on success the session order takes
     * the server's new totals, so the price no longer includes the removed discount.
     */
    public static void removeDiscountCode(Order order, final ResultCallback<Order> callback) {
        try {
            ID checkoutId = new ID(order.checkoutID);
            float preDiscountPrice = order.totalPrice;

            Storefront.MutationQuery query = Storefront.mutation(mutationQuery ->
                    mutationQuery
                            .checkoutDiscountCodeRemove(checkoutId, payload -> payload
                                    .checkout(c -> c
                                            .totalPrice().webUrl().note().requiresShipping().subtotalPrice().totalTax().taxesIncluded().taxExempt().paymentDue()
                                    )
                                    .userErrors(ue -> ue.field().message())
                            ));

            // Unlike createCheckout, this handler reads data without first checking
            // response.hasErrors().
            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override public void onResponse(GraphResponse<Storefront.Mutation> response) {
                    try {
                        // When data or the payload is absent, the exception is caught below and
                        // reported as "invalid_coupon".
                        if (response.data().getCheckoutDiscountCodeRemove().getUserErrors().isEmpty()) {
                            Storefront.Checkout updatedCheckout = response.data().getCheckoutDiscountCodeRemove().getCheckout();
                            OrderSession.getCurrentOrder().checkoutID = updatedCheckout.getId().toString();
                            OrderSession.getCurrentOrder().shopifyCheckoutURL = updatedCheckout.getWebUrl();
                            // Total and tax are replaced outright by the server values; no local
                            // arithmetic is done.
                            OrderSession.getCurrentOrder().totalPrice = updatedCheckout.getTotalPrice().floatValue();
                            OrderSession.getCurrentOrder().tax = updatedCheckout.getTotalTax().floatValue();
                            OrderSession.getCurrentOrder().inclusiveTax = updatedCheckout.getTaxesIncluded();
                            if ((updatedCheckout.getNote() != null) && (!updatedCheckout.getNote().equals("null"))) {
                                OrderSession.getCurrentOrder().note = updatedCheckout.getNote();
                            }
                            callback.onResult(OrderSession.getCurrentOrder());
                        } else {
                            // The user error message goes only to Logcat; the caller always
                            // receives the fixed marker "invalid_coupon".
                            if (response.data().getCheckoutDiscountCodeRemove().getUserErrors().size() > 0) {
                                Storefront.UserError userError = response.data().getCheckoutDiscountCodeRemove().getUserErrors().get(0);
                                Log.d("invalid_coupon", userError.getMessage());
                            }
                            callback.onResult("invalid_coupon");
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                        callback.onResult("invalid_coupon");
                    }
                }
                @Override public void onFailure(GraphError error) {
                    // Transport failures pass the raw GraphError message to the caller, not a
                    // fixed marker.
                    callback.onResult(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage());
                }
            });
        }catch(Exception e) {
            // Exceptions thrown before sending, for example while building the ID or the query,
            // hand their message to the callback.
            callback.onResult(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Applies a gift card code to order.checkoutID and asks for each applied card's amountUsed and
     * balance, along with the usual checkout totals.
     */
    public static void applyGiftCard(final String giftCardCode, Order order, final ResultCallback<Order> callback) {
        try {
            ID checkoutId = new ID(order.checkoutID);
            float preDiscountPrice = order.totalPrice;

            Storefront.MutationQuery query = Storefront.mutation(mutationQuery ->
                    mutationQuery
                            .checkoutGiftCardApply(giftCardCode, checkoutId, payload -> payload
                                    .checkout(c -> c
                                            .totalPrice().webUrl().appliedGiftCards(apply -> apply.amountUsed().balance()).note().requiresShipping().subtotalPrice().totalTax().taxesIncluded().taxExempt().paymentDue()
                                    )
                                    .userErrors(ue -> ue.field().message())
                            ));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override public void onResponse(GraphResponse<Storefront.Mutation> response) {
                    try {
                        // Only an empty userErrors list reaches the gift card checks; otherwise
                        // the caller receives "invalid_coupon".
                        if (response.data().getCheckoutGiftCardApply().getUserErrors().isEmpty()) {
                            Storefront.Checkout updatedCheckout = response.data().getCheckoutGiftCardApply().getCheckout();

                            // Reads the first applied card only; an empty list throws, and the
                            // catch reports "invalid_coupon".
                            float amountUsedOriginal = updatedCheckout.getAppliedGiftCards().get(0).getAmountUsed().floatValue();
                            // A card that covers nothing (amount used of zero) is treated as
                            // failure, and the session order is left unchanged.
                            if (amountUsedOriginal > 0) {
                                OrderSession.getCurrentOrder().checkoutID = updatedCheckout.getId().toString();
                                OrderSession.getCurrentOrder().shopifyCheckoutURL = updatedCheckout.getWebUrl();
                                float totalPrice = updatedCheckout.getTotalPrice().floatValue();
                                // Reads the same field of the same card as amountUsedOriginal, so
                                // both values are equal.
                                float amountUsedFinal = updatedCheckout.getAppliedGiftCards().get(0).getAmountUsed().floatValue();
                                // The stored total is the server total minus the card amount; for
                                // example, a total of 50.00 with 20.00 used stores 30.00.
                                OrderSession.getCurrentOrder().totalPrice = totalPrice - amountUsedFinal;
                                // Keeps the first card's ID on the session order.
                                OrderSession.getCurrentOrder().appliedGiftCardID = updatedCheckout.getAppliedGiftCards().get(0).getId().toString();
                                OrderSession.getCurrentOrder().tax = updatedCheckout.getTotalTax().floatValue();
                                OrderSession.getCurrentOrder().inclusiveTax = updatedCheckout.getTaxesIncluded();
                                if ((updatedCheckout.getNote() != null) && (!updatedCheckout.getNote().equals("null"))) {
                                    OrderSession.getCurrentOrder().note = updatedCheckout.getNote();
                                }

                                callback.onResult(OrderSession.getCurrentOrder());
                            } else {
                                Log.d("invalid_coupon", "Since the discounted price is either same or grater than the preDiscountPrice, we will show invalid_coupon message");
                                // This path returns a user-facing sentence instead of the
                                // "invalid_coupon" marker.
                                callback.onResult("Unfortunately, there was an issue while applying the Gift Card");
                            }
                        } else {
                            if (response.data().getCheckoutGiftCardApply().getUserErrors().size() > 0) {
                                Storefront.UserError userError = response.data().getCheckoutGiftCardApply().getUserErrors().get(0);
                                Log.d("invalid_coupon", userError.getMessage());
                            }
                            callback.onResult("invalid_coupon");
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                        callback.onResult("invalid_coupon");
                    }
                }
                @Override public void onFailure(GraphError error) {
                    callback.onResult(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage());
                }
            });
        }catch(Exception e) {
            callback.onResult(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes the checkout ID as a string and the handle of the chosen rate. The shippingRates list
     * is not sent to the server; it is only stored on the session order when the update succeeds.
     */
    public static void updateShippingLine(String checkoutId, final List<ShippingOption> shippingRates, String shippingRateHandle, final ResultCallback<Order> callback) {
        try {
            Storefront.MutationQuery query = Storefront.mutation(mutationQuery ->
                    mutationQuery
                            .checkoutShippingLineUpdate(new ID(checkoutId), shippingRateHandle, payload -> payload
                                    .checkout(c -> c
                                            .webUrl().totalPrice().note().requiresShipping().subtotalPrice().totalTax().taxesIncluded().taxExempt().paymentDue()
                                    )
                                    .userErrors(ue -> ue.field().message())
                            ));
            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override public void onResponse(GraphResponse<Storefront.Mutation> response) {
                    try {
                        // There is no hasErrors() check; missing data surfaces as an exception and
                        // produces the same fixed message as a user error.
                        if(response.data().getCheckoutShippingLineUpdate().getUserErrors().isEmpty()) {
                            Storefront.Checkout updatedCheckout = response.data().getCheckoutShippingLineUpdate().getCheckout();
                            OrderSession.getCurrentOrder().checkoutID = updatedCheckout.getId().toString();
                            OrderSession.getCurrentOrder().shopifyCheckoutURL = updatedCheckout.getWebUrl();
                            OrderSession.getCurrentOrder().totalPrice = updatedCheckout.getTotalPrice().floatValue();
                            // Saves the rate list passed in, so the session order reflects the
                            // options shown for this update.
                            OrderSession.getCurrentOrder().shippingRates = shippingRates;
                            OrderSession.getCurrentOrder().tax = updatedCheckout.getTotalTax().floatValue();
                            OrderSession.getCurrentOrder().inclusiveTax = updatedCheckout.getTaxesIncluded();
                            if((updatedCheckout.getNote() != null) && (!updatedCheckout.getNote().equals("null"))) {
                                OrderSession.getCurrentOrder().note = updatedCheckout.getNote();
                            }
                            callback.onResult(OrderSession.getCurrentOrder());

                        } else {
                            // Every user error gives the same fixed sentence; the server's own
                            // message is not passed on.
                            callback.onResult("Error while updating Checkout with Address & Email");
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        callback.onResult("Error while updating Checkout with Address & Email");
                    }
                }
                @Override public void onFailure(GraphError error) {
                    // Transport failures pass the raw GraphError message to the caller.
                    callback.onResult(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage());
                }
            });
        }catch(Exception e) {
            callback.onResult(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Applies a discount code to order.checkoutID and accepts it only if the returned total is not
     * above the total held on the order before the call.
     */
    public static void applyDiscountCode(final String discountCode, Order order, final ResultCallback<Order> callback) {
        try {
            ID checkoutId = new ID(order.checkoutID);
            // Captured before sending so the callback compares against the total as it was, even
            // if the session order changes meanwhile.
            final float preDiscountPrice = order.totalPrice;

            Storefront.MutationQuery query = Storefront.mutation(mutationQuery ->
                    mutationQuery
                            .checkoutDiscountCodeApply(discountCode, checkoutId, payload -> payload
                                    .checkout(c -> c
                                            .totalPrice().webUrl().note().requiresShipping().subtotalPrice().totalTax().taxesIncluded().taxExempt().paymentDue()
                                    )
                                    .userErrors(ue -> ue.field().message())
                            ));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override public void onResponse(GraphResponse<Storefront.Mutation> response) {
                    try {
                        if (response.data().getCheckoutDiscountCodeApply().getUserErrors().isEmpty()) {
                            Storefront.Checkout updatedCheckout = response.data().getCheckoutDiscountCodeApply().getCheckout();
                            // Example: with a previous total of 100.00, a returned 90.00 or 100.00
                            // is accepted and stored, while 105.00 is rejected.
                            float discountedPrice = updatedCheckout.getTotalPrice().floatValue();
                            // Reject the code if it does not lower the total
                            if (discountedPrice <= preDiscountPrice) {
                                // Acceptance copies the checkout ID, URL, total, tax and
                                // tax-inclusion flag from the response into the session order.
                                OrderSession.getCurrentOrder().checkoutID = updatedCheckout.getId().toString();
                                OrderSession.getCurrentOrder().shopifyCheckoutURL = updatedCheckout.getWebUrl();
                                OrderSession.getCurrentOrder().totalPrice = updatedCheckout.getTotalPrice().floatValue();
                                OrderSession.getCurrentOrder().tax = updatedCheckout.getTotalTax().floatValue();
                                OrderSession.getCurrentOrder().inclusiveTax = updatedCheckout.getTaxesIncluded();
                                if ((updatedCheckout.getNote() != null) && (!updatedCheckout.getNote().equals("null"))) {
                                    OrderSession.getCurrentOrder().note = updatedCheckout.getNote();
                                }
                                callback.onResult(OrderSession.getCurrentOrder());
                            } else {
                                Log.d("invalid_coupon", "Since the discounted price is either same or grater than the preDiscountPrice, we will show invalid_coupon message");
                                // On rejection the session order keeps its earlier values, and the
                                // caller receives a user-facing sentence.
                                callback.onResult("Your cart does not meet the requirements for the Discount code");
                            }
                        } else {
                            if (response.data().getCheckoutDiscountCodeApply().getUserErrors().size() > 0) {
                                Storefront.UserError userError = response.data().getCheckoutDiscountCodeApply().getUserErrors().get(0);
                                Log.d("invalid_coupon", userError.getMessage());
                            }
                            // Any user error on apply reaches the caller as the "invalid_coupon"
                            // marker; the message itself is only logged.
                            callback.onResult("invalid_coupon");
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                        callback.onResult("invalid_coupon");
                    }
                }
                @Override public void onFailure(GraphError error) {
                    // Transport failures pass the raw GraphError message, matching the other
                    // follow-up mutations.
                    callback.onResult(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage());
                }
            });
        }catch(Exception e) {
            // Exceptions while building the ID or query are reported with their message before
            // anything is sent.
            callback.onResult(e.getMessage());
            e.printStackTrace();
        }
    }
}
