package com.transsion.pay.bean;

import java.util.List;

/**
 * One entry of the countrys array: countryCode holds its mcc value and operators its parsed
 * operator list.
 */
public class Country {
    private String countryCode;
    private List<OperatorInfo> operators;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public List<OperatorInfo> getOperators() {
        return operators;
    }

    public void setOperators(final List<OperatorInfo> operators) {
        this.operators = operators;
    }
}
