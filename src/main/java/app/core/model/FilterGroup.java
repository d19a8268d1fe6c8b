/*
 * Models a listing filter as a group holding a list of values, each value with its own selected
 * flag and count. The group has a separate selected flag, which nothing here keeps in step with
 * its values. Aliases and value lists start empty, so they can be read without null checks unless
 * a setter passes null.
 */
package app.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter facet of a product listing, with its values.
 */
public class FilterGroup {

    private String filterTitle;
    private String filterAlias = "";
    private boolean selected;
    private List<FilterValue> filterValues = new ArrayList<>();

    public FilterGroup() {
    }

    public String getFilterTitle() {
        return filterTitle;
    }

    public void setFilterTitle(String filterTitle) {
        this.filterTitle = filterTitle;
    }

    public String getFilterAlias() {
        return filterAlias;
    }

    public void setFilterAlias(String filterAlias) {
        this.filterAlias = filterAlias;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<FilterValue> getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(List<FilterValue> filterValues) {
        // Replaces the list by reference, so later changes to the caller's list show in the group.
        this.filterValues = filterValues;
    }

    public static class FilterValue {

        private String name;
        /**
         * Starts empty rather than null, so a value with no alias can be compared as a string
         * without a null guard.
         */
        private String alias = "";
        private int count;
        private boolean selected;

        public FilterValue() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
