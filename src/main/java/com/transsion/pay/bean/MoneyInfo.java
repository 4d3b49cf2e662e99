package com.transsion.pay.bean;

import java.util.List;

/**
 * One price tier: money is its amount as text, keycodes the SMS templates offered for it.
 */
public class MoneyInfo {
    private String money;
    private List<SmsTemplate> keycodes;


    public String getMoney() {
        return money;
    }

    public void setMoney(final String money) {
        this.money = money;
    }

    public List<SmsTemplate> getKeycodes() {
        return keycodes;
    }

    public void setKeycodes(final List<SmsTemplate> keycodes) {
        this.keycodes = keycodes;
    }
}
