/*
 * Runs customer-address create, update and delete mutations against the Shopify Storefront GraphQL
 * API and converts returned mailing addresses into the app's Address model. Each public method
 * reads the current user's access token and, if it is empty, reports through the callback without
 * sending anything. Otherwise it builds a mutation that selects the needed fields plus userErrors
 * and enqueues it on the shared client from MyApplication. The result arrives asynchronously in
 * onResponse or onFailure. Create and update convert the returned node with toAddress and then
 * call CustomerAuth.syncPhoneNumber, while toAddressList applies toAddress to every edge of a
 * connection.
 */
package app.session;

import android.util.Log;

import app.core.model.Address;
import app.core.model.UserSession;
import app.network.ApiCallback;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;
import com.qualaro.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class CustomerAddressApi {
    public static void createAddress(Address address, final ApiCallback<Address> callback) {
        String accessToken = UserSession.getCurrentUser().accessToken;

        // An empty token means no logged-in customer, so the error is delivered synchronously,
        // before any network call.
        if (accessToken.length() == 0) {
            callback.onError("Unauthenticated user. Please login and try again");
            return;
        }

        // State maps to the GraphQL province field, and getZipcode() must be non-null because
        // toString() is called on it. Addresses produced by toAddress satisfy this, since a null
        // zip becomes "".
        Storefront.MailingAddressInput addressInput = new Storefront.MailingAddressInput()
                .setAddress1(address.getAddress1()).setAddress2(address.getAddress2())
                .setCity(address.getCity()).setCountry(address.getCountry()).setFirstName(address.getFirstName())
                .setLastName(address.getLastName()).setPhone(address.getPhone()).setProvince(address.getState())
                .setZip(address.getZipcode().toString());

        // userErrors is selected alongside the address so that validation rejections can be told
        // apart from query-level errors below.
        Storefront.MutationQuery query = Storefront.mutation(mutationQuery -> mutationQuery
                .customerAddressCreate(accessToken, addressInput, customerAddressCreatePayload -> customerAddressCreatePayload
                        .customerAddress(address1 -> address1.firstName().lastName().address1().address2().city().province().country()
                                .countryCodeV2().zip().phone().name()).userErrors(userError -> userError.field().message())));

        MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
            @Override
            public void onResponse(GraphResponse<Storefront.Mutation> response) {
                try {
                    // hasErrors covers query-level GraphQL errors. Rejected input instead arrives
                    // as userErrors in a normal response.
                    if (response.hasErrors()) {
                        callback.onError("generic");
                        Log.e("Address", "Invalid Mutation, check the code");
                    } else if (response.data().getCustomerAddressCreate().getUserErrors().isEmpty()) {
                        Address selectedAddress = toAddress(response.data().getCustomerAddressCreate().getCustomerAddress(),
                                UserSession.getCurrentUser().email);
                        // toAddress returns null when the payload has no address or conversion
                        // throws, and that case is reported as "generic".
                        if (selectedAddress == null) callback.onError("generic");
                        else callback.onSuccess(selectedAddress);
                        // The phone sync runs after the callback, whether or not conversion
                        // succeeded.
                        CustomerAuth.syncPhoneNumber();

                    } else {
                        // Only the first user error is shown, even when several fields were
                        // rejected.
                        String msg = response.data().getCustomerAddressCreate().getUserErrors().get(0).getMessage();
                        callback.onError(msg);
                    }
                } catch (Exception e) {
                    // Any exception while reading the response, such as a missing payload, ends as
                    // "generic".
                    e.printStackTrace();
                    callback.onError("generic");
                }
            }

            @Override
            public void onFailure(GraphError error) {
                // Transport or request failures reach here instead of onResponse.
                callback.onError("generic");
                Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
            }
        });
    }

    /**
     * Works like createAddress, but targets an existing address, so the address must carry its
     * server ID. That ID is wrapped in a GraphQL ID for the mutation.
     */
    public static void updateAddress(Address address, final ApiCallback<Address> callback) {
        String accessToken = UserSession.getCurrentUser().accessToken;
        if (accessToken.length() == 0) {
            callback.onError("Unauthenticated user. Please login and try again");
            return;
        }

        Storefront.MailingAddressInput addressInput = new Storefront.MailingAddressInput()
                .setAddress1(address.getAddress1()).setAddress2(address.getAddress2()).setCity(address.getCity())
                .setCountry(address.getCountry()).setFirstName(address.getFirstName()).setLastName(address.getLastName())
                .setPhone(address.getPhone()).setProvince(address.getState()).setZip(address.getZipcode().toString());

        Storefront.MutationQuery query = Storefront.mutation(mutationQuery -> mutationQuery
                .customerAddressUpdate(accessToken, new ID(address.getAddressID()), addressInput,
                        customerAddressUpdatePayload -> customerAddressUpdatePayload.customerAddress(mailingAddress -> mailingAddress
                                .firstName().lastName().address1().address2().city().province().country().countryCodeV2()
                                .zip().phone().name()).userErrors(userError -> userError.field().message())));
        MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
            @Override
            public void onResponse(GraphResponse<Storefront.Mutation> response) {
                try {
                    if (response.hasErrors()) {
                        callback.onError("generic");
                        // Unlike create, the first GraphQL error message is logged.
                        Log.e("Address", response.errors().get(0).message());
                    } else if (response.data().getCustomerAddressUpdate().getUserErrors().isEmpty()) {
                        Address selectedAddress = toAddress(response.data().getCustomerAddressUpdate().getCustomerAddress(),
                                UserSession.getCurrentUser().email);
                        if (selectedAddress == null) callback.onError("generic");
                        else callback.onSuccess(selectedAddress);
                        CustomerAuth.syncPhoneNumber();

                    } else {
                        String message = response.data().getCustomerAddressUpdate().getUserErrors().get(0).getMessage();
                        callback.onError(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("generic");
                }
            }

            @Override
            public void onFailure(GraphError error) {
                callback.onError("generic");
                Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
            }
        });
    }

    /**
     * On success the callback receives the deleted address ID returned by the server, not the ID
     * passed in.
     */
    public static void deleteAddress(String addressID, final ApiCallback<String> callback) {
        String accessToken = UserSession.getCurrentUser().accessToken;
        if (accessToken.length() == 0) {
            callback.onError("Unauthenticated user. Please login and try again");
            return;
        }

        Storefront.MutationQuery query = Storefront.mutation(mutationQuery -> mutationQuery
                .customerAddressDelete(new ID(addressID), accessToken,
                        customerAddressDeletePayload -> customerAddressDeletePayload
                                .deletedCustomerAddressId().userErrors(userError -> userError.field().message())));

        MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
            @Override
            public void onResponse(GraphResponse<Storefront.Mutation> response) {
                try {
                    // Query errors and user errors both collapse to the same fixed message here,
                    // so the specific reason is not passed on.
                    if (response.hasErrors())
                        callback.onError("Delete Address Failed");
                    else if (response.data().getCustomerAddressDelete().getUserErrors().isEmpty()) {
                        String id = response.data().getCustomerAddressDelete().getDeletedCustomerAddressId();
                        callback.onSuccess(id);
                    } else
                        callback.onError("Delete Address Failed");

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception's own message is forwarded, and it may be null.
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(GraphError error) {
                callback.onError(error.getMessage());
                Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
            }
        });
    }


    /**
     * Copies a Storefront MailingAddress into an Address tagged with the given email. It returns
     * null for a null node or when any step throws, so callers only ever see a fully built address
     * or nothing.
     */
    static Address toAddress(Storefront.MailingAddress node, String email) {
        if (node == null) {
            return null;
        }
        try {
            Address address = new Address();
            address.setAddressID(node.getId().toString());
            address.setFirstName(node.getFirstName());
            address.setLastName(node.getLastName());
            address.setAddress1(node.getAddress1());
            address.setAddress2(node.getAddress2());
            address.setCity(node.getCity());
            address.setState(node.getProvince());
            // Prefers the plain countryCode string and falls back to the countryCodeV2 enum's
            // toString() when it is null.
            if (node.getCountryCode() == null) {
                address.setCountryCode(node.getCountryCodeV2().toString());
            } else {
                address.setCountryCode(node.getCountryCode());
            }
            address.setZipcode(node.getZip());
            address.setCountry(node.getCountry());
            address.setEmail(email);
            address.setPhone(node.getPhone());

            // Null text fields are replaced with "" so later string use, such as
            // getZipcode().toString() in the input builders, cannot fail on a round-tripped
            // address.
            if (address.getAddress1() == null)
                address.setAddress1("");
            if (address.getAddress2() == null)
                address.setAddress2("");
            if (address.getCity() == null)
                address.setCity("");
            if (address.getState() == null) address.setState("");
            // Company is never copied from the node, so it only becomes "" if the new Address
            // starts with a null company.
            if (address.getCompany() == null) address.setCompany("");
            if (address.getCountry() == null) address.setCountry("");
            if (address.getZipcode() == null) address.setZipcode("");
            if (address.getPhone() == null) address.setPhone("");
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Addresses that fail conversion are skipped rather than failing the whole list. If iteration
     * itself throws, for example on a null connection, the addresses converted so far are
     * returned; in that example the list is empty.
     */
    static List<Address> toAddressList(Storefront.MailingAddressConnection connection, String email) {
        List<Address> addresses = new ArrayList<>();

        try {
            for (Storefront.MailingAddressEdge addressEdge : connection.getEdges()) {
                Address address = toAddress(addressEdge.getNode(), email);
                if (address != null) addresses.add(address);
            }
            return addresses;
        } catch (Exception e) {
            e.printStackTrace();
            return addresses;
        }
    }
}
