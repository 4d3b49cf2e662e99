package com.transsion.pay.bean;

import java.util.List;

/**
 * One operator, keyed by its mnc string, with the price tiers it supports.
 */
public class OperatorInfo {
    private String mnc;
    private List<MoneyInfo> moneys;

    public String getMnc() {
        return mnc;
    }

    public void setMnc(final String mnc) {
        this.mnc = mnc;
    }

    public List<MoneyInfo> getMoneys() {
        return moneys;
    }

    public void setMoneys(final List<MoneyInfo> moneys) {
        this.moneys = moneys;
    }
}
