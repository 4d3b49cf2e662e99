package com.transsion.pay.bean;

import java.util.List;

/**
 * All entries of a countrys array; JsonParser returns null instead of an empty list.
 */
public class CountryList {
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(final List<Country> countries) {
        this.countries = countries;
    }
}
