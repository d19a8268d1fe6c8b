/*
 * Loads the shipping rates available for a checkout and hands them to the callback as
 * ShippingOption objects. The checkout is fetched as a node by its ID, also asking for the
 * shipping requirement, address and selected line, though only the available rates are read. Rates
 * may still be computing on the server, so the query is retried with exponential backoff while the
 * checkout reports them as not ready.
 */
package app.session;

import app.core.model.ShippingOption;
import app.network.ApiCallback;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.RetryHandler;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;
import com.qualaro.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShippingRates {

    /**
     * Each rate keeps its handle, title and price; the list is empty when the server gives no
     * rates list.
     */
    public static void fetchShippingRates(String checkoutId, final ApiCallback<List<ShippingOption>> callback) {

        Storefront.QueryRootQuery query = Storefront.query((root) -> root
                .node(new ID(checkoutId), (node) -> node
                        .onCheckout((checkout) -> checkout
                                .requiresShipping()
                                .shippingAddress((addr) -> addr
                                        .name()
                                        .country()
                                        .company()
                                        .address1()
                                        .zip())
                                .shippingLine((rate) -> rate
                                        .title()
                                        .price()
                                        .handle())
                                .availableShippingRates((r) -> r
                                        .ready()
                                        .shippingRates((sr) -> sr
                                                .handle()
                                                .price()
                                                .title())))));


        // Retries start at 800 ms and grow by a factor of 1.2, about 800, 960, 1152, 1382 ms,
        // capped by maxCount 5, and a response is retried while its checkout's rates are not
        // ready.
        MyApplication.getShopifyClient().queryGraph(query).enqueue(new GraphCall.Callback<Storefront.QueryRoot>() {
            @Override
            public void onResponse(GraphResponse<Storefront.QueryRoot> response) {

                try {
                    if (response.hasErrors()) {
                        callback.onError(response.errors().get(0).message());
                    } else {

                        // The node is cast to Checkout; an ID of another type makes the cast
                        // throw, which the catch reports with the exception's message.
                        Storefront.Checkout checkout = (Storefront.Checkout) response.data().getNode();

                        List<ShippingOption> options = new ArrayList<>();


                        List<Storefront.ShippingRate> srd = checkout.getAvailableShippingRates().getShippingRates();
                        // A null rates list gives an empty result instead of an error.
                        if (srd == null) {
                            callback.onSuccess(options);
                            return;
                        }

                        for (Storefront.ShippingRate rate : srd) {
                            ShippingOption option = new ShippingOption();
                            option.handle = rate.getHandle();
                            option.title = rate.getTitle();
                            // The decimal price is narrowed to float, which can lose precision on
                            // large or long-fraction amounts.
                            option.price = rate.getPrice().floatValue();

                            options.add(option);
                        }

                        callback.onSuccess(options);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(GraphError error) {
                callback.onError(error.getMessage());
            }
        }, null, com.shopify.buy3.RetryHandler.exponentialBackoff(800, TimeUnit.MILLISECONDS, 1.2f)
                .maxCount(5)
                .whenResponse(response -> {
                    // keep polling until the shipping rates are ready
                    return !((Storefront.Checkout) ((Storefront.QueryRoot) response.data()).getNode()).getAvailableShippingRates().getReady();
                }).build());
    }
}
