/*
 * Carries one postal address as nullable string fields, each with a getter and setter; nothing is
 * validated or normalised when set. The only computed value is getName, which builds a display
 * name from the two name parts without failing on missing ones.
 */
package app.core.model;

/**
 * A postal address of the customer, from Shopify, the backend or the local address book.
 */
public class Address {

    private String addressID;
    private String firstName;
    private String lastName;
    private String company;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    private String countryCode;
    private String zipcode;
    private String phone;
    private String email;

    public Address() {
    }

    /**
     * The full name, "first last", without the missing parts; never null.
     */
    public String getName() {
        // A null part becomes an empty string and surrounding spaces are trimmed, so a missing or
        // blank part adds no stray text.
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        // The outer trim drops the joining space when one side is empty. For example, first "Ann"
        // and last null give "Ann " and then "Ann". First null and last " Lee " give " Lee" and
        // then "Lee". Both missing give "".
        return (first + " " + last).trim();
    }

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
