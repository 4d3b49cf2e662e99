package com.transsion.pay.bean;

/**
 * Wraps only the first country of a countrys array; code has no setter, so it stays 0.
 */
public class CountryResponse {
    private int code;
    private Country country;

    public int getCode() {
        return code;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(final Country country) {
        this.country = country;
    }
}
