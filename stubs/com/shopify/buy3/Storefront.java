// Stands in for the Shopify Buy SDK (buy3) Storefront API schema classes, with only the queries,
// mutations, inputs and response types the app uses. The query builders record the fields the
// caller selects; StorefrontService answers exactly those fields from its in-memory shop.
package com.shopify.buy3;

import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query builders keep each chosen field as a Field record with its arguments and, for object
 * fields, a nested Selection built by running the caller's definition first. Response types read
 * answered fields from a map keyed by field name, cast to the getter's type. In the SDK, the same
 * builders write GraphQL query text and the responses parse JSON. In this stub, nothing is written
 * out or parsed, so the builders and responses only work with StorefrontService.
 */
public class Storefront {

    public interface QueryDefinition<Q> {
        void define(Q query);
    }

    public static MutationQuery mutation(QueryDefinition<MutationQuery> definition) {
        MutationQuery query = new MutationQuery();
        definition.define(query);
        return query;
    }

    public static QueryRootQuery query(QueryDefinition<QueryRootQuery> definition) {
        QueryRootQuery query = new QueryRootQuery();
        definition.define(query);
        return query;
    }

    /** One selected field: its name, its arguments and, for an object field, its sub-selection. */
    static final class Field {
        final String name;
        final Object[] args;
        final Selection<?> selection;

        Field(String name, Object[] args, Selection<?> selection) {
            this.name = name;
            this.args = args;
            this.selection = selection;
        }
    }

    /** Base of the query builders: the fields selected so far, in order. */
    public abstract static class Selection<T extends Selection<T>> {
        final List<Field> fields = new ArrayList<>();

        @SuppressWarnings("unchecked")
        T add(String name, Object... args) {
            fields.add(new Field(name, args, null));
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        <S extends Selection<S>> T sub(String name, S selection, QueryDefinition<S> definition, Object... args) {
            definition.define(selection);
            fields.add(new Field(name, args, selection));
            return (T) this;
        }
    }

    /** Base of the response types: the answered fields by name. */
    public abstract static class Response {
        final Map<String, Object> data = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        <V> V get(String field) {
            return (V) data.get(field);
        }
    }

    // Queries

    public static class MutationQuery extends Selection<MutationQuery> {
        public MutationQuery customerCreate(CustomerCreateInput input, QueryDefinition<PayloadQuery> d) {
            return sub("customerCreate", new PayloadQuery(), d, input);
        }

        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, QueryDefinition<PayloadQuery> d) {
            return sub("customerAccessTokenCreate", new PayloadQuery(), d, input);
        }

        public MutationQuery customerUpdate(String customerAccessToken, CustomerUpdateInput input, QueryDefinition<PayloadQuery> d) {
            return sub("customerUpdate", new PayloadQuery(), d, customerAccessToken, input);
        }

        public MutationQuery customerRecover(String email, QueryDefinition<PayloadQuery> d) {
            return sub("customerRecover", new PayloadQuery(), d, email);
        }

        public MutationQuery customerAddressCreate(String customerAccessToken, MailingAddressInput address, QueryDefinition<PayloadQuery> d) {
            return sub("customerAddressCreate", new PayloadQuery(), d, customerAccessToken, address);
        }

        public MutationQuery customerAddressUpdate(String customerAccessToken, ID id, MailingAddressInput address, QueryDefinition<PayloadQuery> d) {
            return sub("customerAddressUpdate", new PayloadQuery(), d, customerAccessToken, id, address);
        }

        public MutationQuery customerAddressDelete(ID id, String customerAccessToken, QueryDefinition<PayloadQuery> d) {
            return sub("customerAddressDelete", new PayloadQuery(), d, id, customerAccessToken);
        }

        public MutationQuery checkoutCreate(CheckoutCreateInput input, QueryDefinition<PayloadQuery> d) {
            return sub("checkoutCreate", new PayloadQuery(), d, input);
        }

        public MutationQuery checkoutShippingLineUpdate(ID checkoutId, String shippingRateHandle, QueryDefinition<PayloadQuery> d) {
            return sub("checkoutShippingLineUpdate", new PayloadQuery(), d, checkoutId, shippingRateHandle);
        }

        public MutationQuery checkoutDiscountCodeApply(String discountCode, ID checkoutId, QueryDefinition<PayloadQuery> d) {
            return sub("checkoutDiscountCodeApply", new PayloadQuery(), d, discountCode, checkoutId);
        }

        public MutationQuery checkoutDiscountCodeRemove(ID checkoutId, QueryDefinition<PayloadQuery> d) {
            return sub("checkoutDiscountCodeRemove", new PayloadQuery(), d, checkoutId);
        }

        public MutationQuery checkoutGiftCardApply(String giftCardCode, ID checkoutId, QueryDefinition<PayloadQuery> d) {
            return sub("checkoutGiftCardApply", new PayloadQuery(), d, giftCardCode, checkoutId);
        }
    }

    public static class QueryRootQuery extends Selection<QueryRootQuery> {
        public QueryRootQuery customer(String customerAccessToken, QueryDefinition<CustomerQuery> d) {
            return sub("customer", new CustomerQuery(), d, customerAccessToken);
        }

        public QueryRootQuery node(ID id, QueryDefinition<NodeQuery> d) {
            return sub("node", new NodeQuery(), d, id);
        }
    }

    /** The selection of any mutation payload the app sends. */
    public static class PayloadQuery extends Selection<PayloadQuery> {
        public PayloadQuery userErrors(QueryDefinition<UserErrorQuery> d) {
            return sub("userErrors", new UserErrorQuery(), d);
        }

        public PayloadQuery checkout(QueryDefinition<CheckoutQuery> d) {
            return sub("checkout", new CheckoutQuery(), d);
        }

        public PayloadQuery customer(QueryDefinition<CustomerQuery> d) {
            return sub("customer", new CustomerQuery(), d);
        }

        public PayloadQuery customerAccessToken(QueryDefinition<CustomerAccessTokenQuery> d) {
            return sub("customerAccessToken", new CustomerAccessTokenQuery(), d);
        }

        public PayloadQuery customerAddress(QueryDefinition<MailingAddressQuery> d) {
            return sub("customerAddress", new MailingAddressQuery(), d);
        }

        public PayloadQuery deletedCustomerAddressId() {
            return add("deletedCustomerAddressId");
        }
    }

    public static class UserErrorQuery extends Selection<UserErrorQuery> {
        public UserErrorQuery field() {
            return add("field");
        }

        public UserErrorQuery message() {
            return add("message");
        }
    }

    public static class CustomerAccessTokenQuery extends Selection<CustomerAccessTokenQuery> {
        public CustomerAccessTokenQuery accessToken() {
            return add("accessToken");
        }

        public CustomerAccessTokenQuery expiresAt() {
            return add("expiresAt");
        }
    }

    public static class CustomerQuery extends Selection<CustomerQuery> {
        public CustomerQuery id() {
            return add("id");
        }

        public CustomerQuery email() {
            return add("email");
        }

        public CustomerQuery firstName() {
            return add("firstName");
        }

        public CustomerQuery lastName() {
            return add("lastName");
        }

        public CustomerQuery phone() {
            return add("phone");
        }

        public CustomerQuery defaultAddress(QueryDefinition<MailingAddressQuery> d) {
            return sub("defaultAddress", new MailingAddressQuery(), d);
        }

        public CustomerQuery addresses(QueryDefinition<AddressesArguments> args, QueryDefinition<MailingAddressConnectionQuery> d) {
            AddressesArguments arguments = new AddressesArguments();
            args.define(arguments);
            return sub("addresses", new MailingAddressConnectionQuery(), d, arguments.first);
        }
    }

    /**
     * Only the first argument exists in this stub, and addresses passes nothing else on; the SDK's
     * arguments builder for this connection also has paging arguments such as after.
     */
    public static class AddressesArguments {
        Integer first;

        public AddressesArguments first(Integer value) {
            first = value;
            return this;
        }
    }

    public static class MailingAddressConnectionQuery extends Selection<MailingAddressConnectionQuery> {
        public MailingAddressConnectionQuery edges(QueryDefinition<MailingAddressEdgeQuery> d) {
            return sub("edges", new MailingAddressEdgeQuery(), d);
        }
    }

    public static class MailingAddressEdgeQuery extends Selection<MailingAddressEdgeQuery> {
        public MailingAddressEdgeQuery node(QueryDefinition<MailingAddressQuery> d) {
            return sub("node", new MailingAddressQuery(), d);
        }
    }

    /** A Node type: its id is always selected. */
    public static class MailingAddressQuery extends Selection<MailingAddressQuery> {
        MailingAddressQuery() {
            add("id");
        }

        public MailingAddressQuery name() {
            return add("name");
        }

        public MailingAddressQuery firstName() {
            return add("firstName");
        }

        public MailingAddressQuery lastName() {
            return add("lastName");
        }

        public MailingAddressQuery company() {
            return add("company");
        }

        public MailingAddressQuery address1() {
            return add("address1");
        }

        public MailingAddressQuery address2() {
            return add("address2");
        }

        public MailingAddressQuery city() {
            return add("city");
        }

        public MailingAddressQuery province() {
            return add("province");
        }

        public MailingAddressQuery country() {
            return add("country");
        }

        public MailingAddressQuery countryCode() {
            return add("countryCode");
        }

        public MailingAddressQuery countryCodeV2() {
            return add("countryCodeV2");
        }

        public MailingAddressQuery zip() {
            return add("zip");
        }

        public MailingAddressQuery phone() {
            return add("phone");
        }
    }

    public static class NodeQuery extends Selection<NodeQuery> {
        NodeQuery() {
            add("id");
        }

        public NodeQuery onCheckout(QueryDefinition<CheckoutQuery> d) {
            return sub("... on Checkout", new CheckoutQuery(), d);
        }
    }

    /** A Node type: its id is always selected. */
    public static class CheckoutQuery extends Selection<CheckoutQuery> {
        CheckoutQuery() {
            add("id");
        }

        public CheckoutQuery webUrl() {
            return add("webUrl");
        }

        public CheckoutQuery note() {
            return add("note");
        }

        public CheckoutQuery requiresShipping() {
            return add("requiresShipping");
        }

        public CheckoutQuery subtotalPrice() {
            return add("subtotalPrice");
        }

        public CheckoutQuery totalTax() {
            return add("totalTax");
        }

        public CheckoutQuery totalPrice() {
            return add("totalPrice");
        }

        public CheckoutQuery taxesIncluded() {
            return add("taxesIncluded");
        }

        public CheckoutQuery taxExempt() {
            return add("taxExempt");
        }

        public CheckoutQuery paymentDue() {
            return add("paymentDue");
        }

        public CheckoutQuery shippingAddress(QueryDefinition<MailingAddressQuery> d) {
            return sub("shippingAddress", new MailingAddressQuery(), d);
        }

        public CheckoutQuery shippingLine(QueryDefinition<ShippingRateQuery> d) {
            return sub("shippingLine", new ShippingRateQuery(), d);
        }

        public CheckoutQuery availableShippingRates(QueryDefinition<AvailableShippingRatesQuery> d) {
            return sub("availableShippingRates", new AvailableShippingRatesQuery(), d);
        }

        public CheckoutQuery appliedGiftCards(QueryDefinition<AppliedGiftCardQuery> d) {
            return sub("appliedGiftCards", new AppliedGiftCardQuery(), d);
        }
    }

    /** A Node type: its id is always selected. */
    public static class AppliedGiftCardQuery extends Selection<AppliedGiftCardQuery> {
        AppliedGiftCardQuery() {
            add("id");
        }

        public AppliedGiftCardQuery amountUsed() {
            return add("amountUsed");
        }

        public AppliedGiftCardQuery balance() {
            return add("balance");
        }
    }

    public static class AvailableShippingRatesQuery extends Selection<AvailableShippingRatesQuery> {
        public AvailableShippingRatesQuery ready() {
            return add("ready");
        }

        public AvailableShippingRatesQuery shippingRates(QueryDefinition<ShippingRateQuery> d) {
            return sub("shippingRates", new ShippingRateQuery(), d);
        }
    }

    public static class ShippingRateQuery extends Selection<ShippingRateQuery> {
        public ShippingRateQuery handle() {
            return add("handle");
        }

        public ShippingRateQuery title() {
            return add("title");
        }

        public ShippingRateQuery price() {
            return add("price");
        }
    }

    // Inputs

    public static class MailingAddressInput {
        String address1;
        String address2;
        String city;
        String company;
        String country;
        String firstName;
        String lastName;
        String phone;
        String province;
        String zip;

        public MailingAddressInput setAddress1(String value) {
            address1 = value;
            return this;
        }

        public MailingAddressInput setAddress2(String value) {
            address2 = value;
            return this;
        }

        public MailingAddressInput setCity(String value) {
            city = value;
            return this;
        }

        public MailingAddressInput setCompany(String value) {
            company = value;
            return this;
        }

        public MailingAddressInput setCountry(String value) {
            country = value;
            return this;
        }

        public MailingAddressInput setFirstName(String value) {
            firstName = value;
            return this;
        }

        public MailingAddressInput setLastName(String value) {
            lastName = value;
            return this;
        }

        public MailingAddressInput setPhone(String value) {
            phone = value;
            return this;
        }

        public MailingAddressInput setProvince(String value) {
            province = value;
            return this;
        }

        public MailingAddressInput setZip(String value) {
            zip = value;
            return this;
        }
    }

    public static class AttributeInput {
        final String key;
        final String value;

        public AttributeInput(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class CheckoutLineItemInput {
        final int quantity;
        final ID variantId;
        List<AttributeInput> customAttributes;

        public CheckoutLineItemInput(int quantity, ID variantId) {
            this.quantity = quantity;
            this.variantId = variantId;
        }

        public CheckoutLineItemInput setCustomAttributes(List<AttributeInput> value) {
            customAttributes = value;
            return this;
        }
    }

    public static class CheckoutCreateInput {
        String email;
        MailingAddressInput shippingAddress;
        Boolean allowPartialAddresses;
        String note;
        List<CheckoutLineItemInput> lineItems;
        List<AttributeInput> customAttributes;

        public CheckoutCreateInput setEmail(String value) {
            email = value;
            return this;
        }

        public CheckoutCreateInput setShippingAddress(MailingAddressInput value) {
            shippingAddress = value;
            return this;
        }

        public CheckoutCreateInput setAllowPartialAddresses(Boolean value) {
            allowPartialAddresses = value;
            return this;
        }

        public CheckoutCreateInput setNote(String value) {
            note = value;
            return this;
        }

        public CheckoutCreateInput setLineItems(List<CheckoutLineItemInput> value) {
            lineItems = value;
            return this;
        }

        public CheckoutCreateInput setCustomAttributes(List<AttributeInput> value) {
            customAttributes = value;
            return this;
        }
    }

    public static class CustomerAccessTokenCreateInput {
        final String email;
        final String password;

        public CustomerAccessTokenCreateInput(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public static class CustomerCreateInput {
        final String email;
        final String password;
        String firstName;
        String lastName;
        Boolean acceptsMarketing;

        public CustomerCreateInput(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public CustomerCreateInput setFirstName(String value) {
            firstName = value;
            return this;
        }

        public CustomerCreateInput setLastName(String value) {
            lastName = value;
            return this;
        }

        public CustomerCreateInput setAcceptsMarketing(Boolean value) {
            acceptsMarketing = value;
            return this;
        }
    }

    public static class CustomerUpdateInput {
        String firstName;
        String lastName;
        String phone;
        Boolean acceptsMarketing;

        public CustomerUpdateInput setFirstName(String value) {
            firstName = value;
            return this;
        }

        public CustomerUpdateInput setLastName(String value) {
            lastName = value;
            return this;
        }

        public CustomerUpdateInput setPhone(String value) {
            phone = value;
            return this;
        }

        public CustomerUpdateInput setAcceptsMarketing(Boolean value) {
            acceptsMarketing = value;
            return this;
        }
    }

    // Responses

    public static class Mutation extends Response {
        public Payload getCustomerCreate() {
            return get("customerCreate");
        }

        public Payload getCustomerAccessTokenCreate() {
            return get("customerAccessTokenCreate");
        }

        public Payload getCustomerUpdate() {
            return get("customerUpdate");
        }

        public Payload getCustomerRecover() {
            return get("customerRecover");
        }

        public Payload getCustomerAddressCreate() {
            return get("customerAddressCreate");
        }

        public Payload getCustomerAddressUpdate() {
            return get("customerAddressUpdate");
        }

        public Payload getCustomerAddressDelete() {
            return get("customerAddressDelete");
        }

        public Payload getCheckoutCreate() {
            return get("checkoutCreate");
        }

        public Payload getCheckoutShippingLineUpdate() {
            return get("checkoutShippingLineUpdate");
        }

        public Payload getCheckoutDiscountCodeApply() {
            return get("checkoutDiscountCodeApply");
        }

        public Payload getCheckoutDiscountCodeRemove() {
            return get("checkoutDiscountCodeRemove");
        }

        public Payload getCheckoutGiftCardApply() {
            return get("checkoutGiftCardApply");
        }
    }

    public static class QueryRoot extends Response {
        public Customer getCustomer() {
            return get("customer");
        }

        public Node getNode() {
            return get("node");
        }
    }

    /** The answer of any mutation payload the app sends. */
    public static class Payload extends Response {
        public List<UserError> getUserErrors() {
            return get("userErrors");
        }

        public Checkout getCheckout() {
            return get("checkout");
        }

        public Customer getCustomer() {
            return get("customer");
        }

        public CustomerAccessToken getCustomerAccessToken() {
            return get("customerAccessToken");
        }

        public MailingAddress getCustomerAddress() {
            return get("customerAddress");
        }

        public String getDeletedCustomerAddressId() {
            return get("deletedCustomerAddressId");
        }
    }

    public static class UserError extends Response {
        public String getMessage() {
            return get("message");
        }
    }

    public static class CustomerAccessToken extends Response {
        public String getAccessToken() {
            return get("accessToken");
        }
    }

    public static class Customer extends Response {
        public ID getId() {
            return get("id");
        }

        public String getEmail() {
            return get("email");
        }

        public String getFirstName() {
            return get("firstName");
        }

        public String getLastName() {
            return get("lastName");
        }

        public String getPhone() {
            return get("phone");
        }

        public MailingAddress getDefaultAddress() {
            return get("defaultAddress");
        }

        public MailingAddressConnection getAddresses() {
            return get("addresses");
        }
    }

    public static class MailingAddressConnection extends Response {
        public List<MailingAddressEdge> getEdges() {
            return get("edges");
        }
    }

    public static class MailingAddressEdge extends Response {
        public MailingAddress getNode() {
            return get("node");
        }
    }

    public static class MailingAddress extends Response {
        public ID getId() {
            return get("id");
        }

        public String getFirstName() {
            return get("firstName");
        }

        public String getLastName() {
            return get("lastName");
        }

        public String getAddress1() {
            return get("address1");
        }

        public String getAddress2() {
            return get("address2");
        }

        public String getCity() {
            return get("city");
        }

        public String getProvince() {
            return get("province");
        }

        public String getCountry() {
            return get("country");
        }

        public String getCountryCode() {
            return get("countryCode");
        }

        public String getCountryCodeV2() {
            return get("countryCodeV2");
        }

        public String getZip() {
            return get("zip");
        }

        public String getPhone() {
            return get("phone");
        }
    }

    public static class Checkout extends Response implements Node {
        public String getGraphQlTypeName() {
            return "Checkout";
        }

        public ID getId() {
            return get("id");
        }

        public String getWebUrl() {
            return get("webUrl");
        }

        public String getNote() {
            return get("note");
        }

        public BigDecimal getTotalTax() {
            return get("totalTax");
        }

        public BigDecimal getTotalPrice() {
            return get("totalPrice");
        }

        public Boolean getTaxesIncluded() {
            return get("taxesIncluded");
        }

        public List<AppliedGiftCard> getAppliedGiftCards() {
            return get("appliedGiftCards");
        }

        public AvailableShippingRates getAvailableShippingRates() {
            return get("availableShippingRates");
        }
    }

    public static class AppliedGiftCard extends Response {
        public ID getId() {
            return get("id");
        }

        public BigDecimal getAmountUsed() {
            return get("amountUsed");
        }
    }

    public static class AvailableShippingRates extends Response {
        public Boolean getReady() {
            return get("ready");
        }

        public List<ShippingRate> getShippingRates() {
            return get("shippingRates");
        }
    }

    public static class ShippingRate extends Response {
        public String getHandle() {
            return get("handle");
        }

        public String getTitle() {
            return get("title");
        }

        public BigDecimal getPrice() {
            return get("price");
        }
    }
}
