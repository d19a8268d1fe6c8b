/*
 * Holds one product option's settings, the values it offers and the customer's choice. A single
 * pick is kept in selectedOptionValue and multi-select picks in selectedOptionValues; nothing here
 * links the two, so callers choose which one an option's type uses. Values are added one at a time
 * through addOptionValue, or the whole list is replaced through setOptionValues.
 */
package app.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An option of a product (size, colour, a custom text or checkbox field) with its values and the
 * value(s) the customer picked.
 */
public class ProductOption {

    public enum OptionType {
        GENERAL_PICKER, TEXT_INPUT, CHECK_BOX, DATE
    }

    private String name;
    private String type;
    /**
     * Starts as GENERAL_PICKER until setOptionType changes it. The separate type string is stored
     * as given and is never compared with this enum.
     */
    private OptionType optionType = OptionType.GENERAL_PICKER;
    private boolean required;
    private boolean customOption;
    private boolean dynamicPricing;
    /**
     * Starts as an empty list, not null, so addOptionValue works on a new object. After
     * setOptionValues, the caller's list is the one that later adds write into.
     */
    private List<OptionValue> optionValues = new ArrayList<>();
    private OptionValue selectedOptionValue;
    /**
     * Starts empty, so the toggle below can be used before anything is chosen.
     */
    private List<OptionValue> selectedOptionValues = new ArrayList<>();

    public ProductOption() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Options are keyed by their name, so the name is their id in option strings.
     */
    public String getProductOptionId() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public OptionType getOptionType() {
        return optionType;
    }

    public void setOptionType(OptionType optionType) {
        this.optionType = optionType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Not stored separately: it is always the inverse of required, so setRequired(true) makes this
     * false.
     */
    public boolean getOptional() {
        return !required;
    }

    public boolean isCustomOption() {
        return customOption;
    }

    public void setCustomOption(boolean customOption) {
        this.customOption = customOption;
    }

    public boolean isDynamicPricing() {
        return dynamicPricing;
    }

    public void setDynamicPricing(boolean dynamicPricing) {
        this.dynamicPricing = dynamicPricing;
    }

    public List<OptionValue> getOptionValues() {
        return optionValues;
    }

    public void setOptionValues(List<OptionValue> optionValues) {
        this.optionValues = optionValues;
    }

    public void addOptionValue(OptionValue value) {
        optionValues.add(value);
    }

    public OptionValue getSelectedOptionValue() {
        return selectedOptionValue;
    }

    public void setSelectedOptionValue(OptionValue selectedOptionValue) {
        this.selectedOptionValue = selectedOptionValue;
    }

    /**
     * The values picked in a multi-select (checkbox) option.
     */
    public List<OptionValue> getSelectedOptionValues() {
        return selectedOptionValues;
    }

    public void addOrRemoveSelectedOptionValue(OptionValue value) {
        // List.remove matches by equals and reports whether something was removed. A value already
        // present is dropped, and an absent one is appended. For example, picking A, then B, then
        // A again leaves [B]. Only the first equal entry is removed.
        if (!selectedOptionValues.remove(value)) {
            selectedOptionValues.add(value);
        }
    }
}
