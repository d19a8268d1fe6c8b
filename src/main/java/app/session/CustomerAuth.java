/*
 * Signs customers in, registers them, updates their profile and requests password resets through
 * the Storefront GraphQL client, reporting each outcome to an ApiCallback. Login is two chained
 * asynchronous calls: a mutation trades email and password for a customer access token, then a
 * query using that token fetches the profile and up to ten addresses, which become a UserSession
 * stored as the current user. Both auto-login and registration end by calling login, so they share
 * that session-building step. Profile and phone updates read the access token from the current
 * UserSession, so they need a finished login first, and after each login syncPhoneNumber may copy
 * an address phone onto the profile.
 */
package app.session;

import android.util.Log;

import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.UserSession;
import app.core.data.prefs.PrefsStore;
import core.picker.country.CountryDialCode;

import app.network.ApiCallback;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

public class CustomerAuth {


    /**
     * Replays the email and password saved in preferences through login, and gives the callback
     * true on success. Every failure, whether nothing saved, no access token, a login error or an
     * exception (for example a null preference value), reaches the callback as onError with a
     * fixed message rather than the server's text.
     */
    public static void autoLogin(final ApiCallback<Boolean> callback) {
        try {
            String storedUsername = PrefsStore.getString("CustomerEmailPrefs");
            String storedPassword = PrefsStore.getString("CustomerPassword");

            // An empty value on either key means no saved login, so no network call is made.
            if (storedUsername.length() == 0 || storedPassword.length() == 0) {
                callback.onError("no saved login");
                return;
            }


            // The Storefront token must be set before any request; null is checked first so
            // length() below never sees null.
            if (AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN == null) {
                callback.onError("Invalid Access token");
                return;
            }

            if (AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN.length() == 0) {
                callback.onError("Invalid Access token");
                return;
            }

            // The inner callback adapts login's UserSession result to the Boolean result the
            // caller expects.
            CustomerAuth.login(storedUsername, storedPassword,
                    new ApiCallback<UserSession>() {
                        @Override
                        public void onSuccess(UserSession user) {
                            // login has already stored this user as current before calling back,
                            // so this repeats that step.
                            UserSession.setCurrentUser(user);
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(String error) {

                            // The error text from login is dropped; callers only ever see this
                            // fixed message.
                            callback.onError("Auto Login failed");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("login error");
        }
    }

    /**
     * An empty phone makes updateProfile leave the phone unchanged, since it only sets a phone
     * when the string is non-empty.
     */
    public static void updateName(String firstName, String lastName, final ApiCallback<Boolean> callback) {
        updateProfile(firstName, lastName, "", callback);
    }


    /**
     * Creates a customer access token from email and password, then fetches the customer with it;
     * the callback gets the result of whichever step ends the chain. Both requests are enqueued
     * asynchronously, so login returns before any result arrives.
     */
    public static void login(String email, String password, final ApiCallback<UserSession> callback) {
        try {

            Storefront.CustomerAccessTokenCreateInput input = new Storefront.CustomerAccessTokenCreateInput(email, password);
            // Asks for the token with its expiry plus any user errors; a non-empty userErrors list
            // is treated below as a failed login, separately from GraphQL-level errors.
            Storefront.MutationQuery query = Storefront.mutation((mutation) -> mutation
                    .customerAccessTokenCreate(input, (customerAccessTokenCreate) -> customerAccessTokenCreate
                            .customerAccessToken((customerAccessToken) -> customerAccessToken
                                    .accessToken()
                                    .expiresAt())
                            .userErrors((userError) -> userError
                                    .field()
                                    .message())));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override
                public void onResponse(GraphResponse<Storefront.Mutation> response) {

                    try {
                        // Only the first GraphQL error message is forwarded.
                        if (response.hasErrors()) {
                            callback.onError(response.errors().get(0).message());
                        } else if (response.data().getCustomerAccessTokenCreate().getUserErrors().isEmpty()) {

                            //Fetch customer details now
                            final Storefront.CustomerAccessToken accesstoken = response.data().getCustomerAccessTokenCreate().getCustomerAccessToken();
                            // Second request: the new token selects the customer, with profile
                            // fields, the default address and the first ten saved addresses;
                            // addresses beyond ten are not loaded into the session.
                            Storefront.QueryRootQuery query = Storefront.query((roor) -> roor
                                    .customer(accesstoken.getAccessToken(), (customer) -> customer
                                            .firstName()
                                            .lastName()
                                            .email()
                                            .phone()
                                            .id()
                                            .defaultAddress((addr) -> addr
                                                    .firstName()
                                                    .lastName()
                                                    .address1()
                                                    .address2()
                                                    .city()
                                                    .province()
                                                    .country()
                                                    .countryCode()
                                                    .zip()
                                                    .phone()
                                                    .name())

                                            .addresses((args) -> args
                                                    .first(10), (conn) -> conn
                                                    .edges((edge) -> edge
                                                            .node((node) -> node
                                                                    .firstName()
                                                                    .lastName()
                                                                    .address1()
                                                                    .address2()
                                                                    .city()
                                                                    .province()
                                                                    .country()
                                                                    .countryCodeV2()
                                                                    .zip()
                                                                    .phone()
                                                                    .name())))));
                            MyApplication.getShopifyClient().queryGraph(query).enqueue(new GraphCall.Callback<Storefront.QueryRoot>() {
                                @Override
                                public void onResponse(GraphResponse<Storefront.QueryRoot> response) {

                                    try {

                                        // If no customer comes back, the exception from using it
                                        // is caught below and its message sent to onError.
                                        Storefront.Customer shCustomer = response.data().getCustomer();
                                        UserSession user = new UserSession();
                                        user.email = shCustomer.getEmail();
                                        user.firstName = shCustomer.getFirstName();
                                        user.lastName = shCustomer.getLastName();
                                        // Phone is copied only when present; otherwise phoneNumber
                                        // keeps the value a new UserSession starts with.
                                        if (shCustomer.getPhone() != null) {
                                            user.phoneNumber = shCustomer.getPhone();
                                        }

                                        // Null names become empty strings so the length checks and
                                        // concatenation below never see null.
                                        if (user.firstName == null) {
                                            user.firstName = "";
                                        }

                                        if (user.lastName == null) {
                                            user.lastName = "";
                                        }

                                        // Display name falls back to the email when both names are
                                        // empty; otherwise first and last are joined with a space,
                                        // so "Ann" with "" gives "Ann ".
                                        if (user.firstName.length() == 0 && user.lastName.length() == 0) {
                                            user.name = user.email;
                                        } else {
                                            user.name = user.firstName + " " + user.lastName;
                                        }
                                        user.id = shCustomer.getId().toString();
                                        // Address conversion is done by CustomerAddressApi, which
                                        // is also given the email.
                                        user.addressList = CustomerAddressApi.toAddressList(shCustomer.getAddresses(), user.email);
                                        user.defaultAddress = CustomerAddressApi.toAddress(shCustomer.getDefaultAddress(), user.email);
                                        // The token from the first step is kept on the session;
                                        // updateProfile and updatePhone send it later.
                                        user.accessToken = accesstoken.getAccessToken();

                                        // With no default address, the first fetched address is
                                        // used as the default.
                                        if (user.defaultAddress == null && user.addressList.size() > 0) {
                                            user.defaultAddress = user.addressList.get(0);
                                        }

                                        //Also generate user initials
                                        try {
                                            // Uses the first letter of each name when both exist,
                                            // else the first letter of name: "Ann" and "Lee" give
                                            // "AL", "Ann" alone gives "A". An empty name makes
                                            // toCharArray()[0] throw, which the catch turns into
                                            // an empty initial.
                                            if (user.firstName.length() > 0 && user.lastName.length() > 0) {
                                                user.initial = "" + user.firstName.toCharArray()[0] + user.lastName.toCharArray()[0];
                                            } else {
                                                user.initial = "" + user.name.toCharArray()[0];
                                            }

                                        } catch (Exception ie) {
                                            user.initial = "";
                                            ie.printStackTrace();
                                        }

                                        // The user is stored before the callback so its code can
                                        // read the current user, and before syncPhoneNumber, which
                                        // reads it too.
                                        UserSession.setCurrentUser(user);
                                        callback.onSuccess(user);
                                        syncPhoneNumber(); //also ensure that we have the phone number set. If not set, the phone of the first saved address gets set.
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onError(e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(GraphError error) {
                                    callback.onError(error.getMessage());
                                }
                            });
                        } else {
                            // User errors such as wrong credentials are reduced to this fixed
                            // message.
                            callback.onError("Login Failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("Login Failed");
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                    callback.onError(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
                }
            });

        } catch (Exception e) {
            // Exceptions while building or enqueuing the first mutation are reported with their
            // own message.
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Creates the customer with marketing consent set to true, then logs in with the returned
     * email and the same password, so on success the callback receives the UserSession built by
     * login, not the created customer.
     */
    public static void register(String firstName, String lastName, String email, final String password, final ApiCallback<UserSession> callback) {

        try {

            final Storefront.CustomerCreateInput input = new Storefront.CustomerCreateInput(email, password).setFirstName(firstName).setLastName(lastName).setAcceptsMarketing(true);
            Storefront.MutationQuery query = Storefront.mutation((root) -> root
                    .customerCreate(input, (customerCreate) -> customerCreate
                            .customer((customer) -> customer
                                    .id()
                                    .email()
                                    .firstName()
                                    .lastName())
                            .userErrors((e) -> e
                                    .field()
                                    .message())));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override
                public void onResponse(GraphResponse<Storefront.Mutation> response) {

                    try {
                        // An empty userErrors list is the only success signal; a missing payload
                        // throws and falls to the generic error below.
                        if (response.data().getCustomerCreate().getUserErrors().isEmpty()) {
                            String email = response.data().getCustomerCreate().getCustomer().getEmail();
                            //do auto login
                            login(email, password, callback);
                        } else {
                            // Only the first user error message reaches the caller.
                            String error = response.data().getCustomerCreate().getUserErrors().get(0).getMessage();
                            callback.onError(error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                    callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
                }
            });
        } catch (Exception e) {
            callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
            e.printStackTrace();
        }
    }


    /**
     * Sends first and last name, plus the phone only when non-empty, using the current session's
     * token. On success the local session names are set to the values sent, not to those the
     * server returned.
     */
    private static void updateProfile(String firstName, String lastName, String phone, final ApiCallback<Boolean> callback) {

        try {
            // Needs a logged-in current user; without one the exception is caught and the generic
            // error reported.
            String accesstoken = UserSession.getCurrentUser().accessToken;

            final Storefront.CustomerUpdateInput input = new Storefront.CustomerUpdateInput().setFirstName(firstName).setLastName(lastName);

            if (phone.length() > 0) {
                input.setPhone(phone);
            }

            Storefront.MutationQuery query = Storefront.mutation((root) -> root
                    .customerUpdate(accesstoken, input, (customerUpdate) -> customerUpdate
                            .customer((customer) -> customer
                                    .id()
                                    .email()
                                    .firstName()
                                    .lastName())
                            .userErrors((e) -> e
                                    .field()
                                    .message())));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override
                public void onResponse(GraphResponse<Storefront.Mutation> response) {

                    try {
                        if (response.data().getCustomerUpdate().getUserErrors().isEmpty()) {
                            String email = response.data().getCustomerUpdate().getCustomer().getEmail();
                            UserSession.getCurrentUser().firstName = firstName;
                            UserSession.getCurrentUser().lastName = lastName;
                            // Unlike login, the display name here is first plus a space plus last
                            // even when both are empty, with no email fallback, and initials are
                            // not recomputed.
                            UserSession.getCurrentUser().name = firstName + " " + lastName;
                            callback.onSuccess(true);
                        } else {
                            String error = response.data().getCustomerUpdate().getUserErrors().get(0).getMessage();
                            callback.onError(error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                    callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
                }
            });
        } catch (Exception e) {
            callback.onError(MyApplication.getInstance().getResources().getString(R.string.generic_error_message));
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a reset for the email; success only means no user errors came back,
     * and any user error becomes the same fixed message.
     */
    public static void recoverPassword(String email, final ApiCallback<Boolean> callback) {
        try {

            Storefront.MutationQuery query = Storefront.mutation((mutation) -> mutation
                    .customerRecover(email, (customerRecover) -> customerRecover
                            .userErrors((e) -> e
                                    .field()
                                    .message())));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override
                public void onResponse(GraphResponse<Storefront.Mutation> response) {

                    try {
                        if (response.data().getCustomerRecover().getUserErrors().isEmpty()) {
                            callback.onSuccess(true);
                        } else {
                            callback.onError("Password reset Failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("Password reset Failed");
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                    callback.onError(error.getMessage());
                    Log.e("Shopify GraphQL", "Failed to execute query - " + error.getMessage().toString());
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    // When the customer profile has no phone number, the phone of the first saved address,
    // prefixed with its country's dial code, is written to the profile.
    public static void syncPhoneNumber() {
        try {
            if (UserSession.getCurrentUser() == null) {
                return;
            }

            // Runs only when the profile has no phone and at least one address exists, and
            // consults only the first address.
            if (UserSession.getCurrentUser().phoneNumber.length() == 0 && UserSession.getCurrentUser().addressList.size() > 0) {
                Address address = UserSession.getCurrentUser().addressList.get(0);
                String phoneNumber = address.getPhone().trim();
                String countryCode = address.getCountryCode();
                CountryDialCode code = CountryDialCode.fromCode(countryCode);
                String dialCode = code.getPhoneCode();
                // The dial code is prepended unless the number already contains it anywhere; with
                // dial code "44", "7700" becomes "447700" while "447700" is left as is.
                if (!phoneNumber.contains(dialCode)) {
                    phoneNumber = dialCode + phoneNumber;
                }
                // Now we have user's phone number. Finally update it.
                updatePhone(phoneNumber);
            }
        } catch (Exception e) {
            // Any exception while reading the address or dial code ends the sync with no update
            // and nothing reported.
            e.printStackTrace();
        }
    }

    /**
     * Sends only the phone in a customer update with the current token; the outcome is only
     * logged, nothing is returned to a caller or written to the session.
     */
    private static void updatePhone(String phoneNumer) {
        try {
            Storefront.CustomerUpdateInput input = new Storefront.CustomerUpdateInput();
            input.setPhone(phoneNumer);


            Storefront.MutationQuery query = Storefront.mutation((root) -> root
                    .customerUpdate(UserSession.getCurrentUser().accessToken, input, (customerUpdate) -> customerUpdate
                            .userErrors((e) -> e
                                    .field()
                                    .message())));

            MyApplication.getShopifyClient().mutateGraph(query).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                @Override
                public void onResponse(GraphResponse<Storefront.Mutation> response) {

                    try {
                        if (response.data().getCustomerUpdate().getUserErrors().isEmpty()) {
                            Log.d("GraphQL Customer", "Phone number update successful - " + phoneNumer);
                        } else {
                            // Only the first user error message is logged next to the number that
                            // was sent.
                            Log.d("GraphQL Customer", "Phone number update Failed. " + phoneNumer + " " + response.data().getCustomerUpdate().getUserErrors().get(0).getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("GraphQL Customer", "Phone number update Failed - " + phoneNumer);
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                    Log.d("GraphQL Customer", "Failed to execute query to update phone number- " + error.getMessage());
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

}
