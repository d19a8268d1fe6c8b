/*
 * Holds one shipping country's name, code and provinces; each Province is a fixed pair of a name
 * and a code.
 */
package app.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A country the store ships to, with its provinces.
 */
public class Country {

    private String name;
    private String code;
    /**
     * Starts as an empty list, so a country without provinces can be iterated with no null check.
     */
    private List<Province> provincesList = new ArrayList<>();

    public Country() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Province> getProvincesList() {
        return provincesList;
    }

    public void setProvincesList(List<Province> provincesList) {
        this.provincesList = provincesList;
    }

    public static class Province {

        private final String stateName;
        private final String code;

        /**
         * Both values are final, so a Province cannot change after it is constructed.
         */
        public Province(String stateName, String code) {
            this.stateName = stateName;
            this.code = code;
        }

        public String getStateName() {
            return stateName;
        }
    }
}
