package app.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in customer, and the holder of the current one (null while nobody is signed in).
 *
 * The store backend's /v1/login and /v1/register answer with the customer: id, email,
 * first_name, last_name, phone and addresses (each with the keys the app sends for an address:
 * address_id, full_name, address1, address2, city, state, country, zip, phone). The first
 * address is the default one.
 */
public class UserSession {

    private static UserSession currentUser;

    public String id;
    public String email;
    public String firstName;
    public String lastName;
    public String name;
    public String initial;
    public String password;
    public String phoneNumber = "";
    public String accessToken;
    public Float currentRewardPoints;
    public Address defaultAddress;
    public List<Address> addressList = new ArrayList<>();
    public List<Order> orders;

    public UserSession() {
    }

    public static UserSession getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserSession user) {
        currentUser = user;
    }

    /**
     * A guest saving an address gets an empty session to hold it.
     */
    public static void initCurrentUser() {
        if (currentUser == null) {
            currentUser = new UserSession();
        }
    }

    public static void initCurrentUserForLogin(JSONObject loginResponse) {
        UserSession user = new UserSession();
        user.readCustomer(loginResponse);
        currentUser = user;
    }

    /**
     * The user already holds what was entered on the form; the response adds the rest.
     */
    public static void initCurrentUserForRegister(JSONObject registerResponse, UserSession user) {
        user.readCustomer(registerResponse);
        currentUser = user;
    }

    public static void logoutUser() {
        currentUser = null;
    }

    private void readCustomer(JSONObject customer) {
        id = customer.optString("id", id);
        email = customer.optString("email", email);
        firstName = customer.optString("first_name", firstName == null ? "" : firstName);
        lastName = customer.optString("last_name", lastName == null ? "" : lastName);
        phoneNumber = customer.optString("phone", phoneNumber);
        if (firstName.length() == 0 && lastName.length() == 0) {
            name = email;
        } else {
            name = (firstName + " " + lastName).trim();
        }
        if (firstName.length() > 0 && lastName.length() > 0) {
            initial = "" + firstName.charAt(0) + lastName.charAt(0);
        } else if (name != null && name.length() > 0) {
            initial = "" + name.charAt(0);
        } else {
            initial = "";
        }
        JSONArray addresses = customer.optJSONArray("addresses");
        if (addresses != null) {
            addressList = new ArrayList<>();
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject json = addresses.optJSONObject(i);
                if (json != null) {
                    addressList.add(readAddress(json));
                }
            }
        }
        defaultAddress = addressList.isEmpty() ? null : addressList.get(0);
    }

    private Address readAddress(JSONObject json) {
        Address address = new Address();
        address.setAddressID(json.optString("address_id"));
        address.setLastName(json.optString("full_name"));
        address.setAddress1(json.optString("address1"));
        address.setAddress2(json.optString("address2"));
        address.setCity(json.optString("city"));
        address.setState(json.optString("state"));
        address.setCountry(json.optString("country"));
        address.setZipcode(json.optString("zip"));
        address.setPhone(json.optString("phone"));
        address.setEmail(email);
        return address;
    }
}
