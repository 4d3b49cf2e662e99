/*
 * Builds one analytics event at a time. event() gives a fresh instance, the with* calls fill its
 * Bundle, and a send method submits the Bundle under the event name with one of three ids. The
 * static fields are shared state that the page writes; the with* methods copy them into the Bundle
 * when they are called, so the page must set them first. init() clears them, and setEventName must
 * come before sending.
 */
package com.transsion.ariespay.internal;

import android.os.Bundle;

import com.transsion.ariespay.bean.Country;
import com.transsion.athenacust.AthenaCust;

/**
 * The pay page's events, sent to the analytics service as StatisticsReporter sends its own. The
 * static fields hold what the page has seen, for the events that carry it.
 */
public class Analytics {
    /**
     * Copied into an event only when the matching with* method is called, so a later change does
     * not affect a Bundle that is already filled.
     */
    public static double amount;
    public static String email = "";
    public static String phone = "";
    public static String spId = "";
    public static String errorField = "";

    /**
     * One id for each kind of event; send() picks between them.
     */
    private static final long EXPOSURE_ID = 104360000001L;
    private static final long CLICK_ID = 104360000002L;
    private static final long PAGE_VIEW_ID = 104360000003L;

    private String eventName;
    private final Bundle bundle = new Bundle();

    /** A new session: nothing seen yet. */
    public static void init() {
        amount = 0;
        email = "";
        phone = "";
        spId = "";
        errorField = "";
    }

    public static Analytics event() {
        return new Analytics();
    }

    public Analytics setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    /**
     * Reads PayManager's ids, which are null until the host sets them.
     */
    public Analytics withInitInfo() {
        bundle.putString("app_name", PayManager.getInstance().getAppName());
        bundle.putString("client_id", PayManager.getInstance().getClientId());
        return this;
    }

    /**
     * Also adds the init info, so the common set always carries app name and client id along with
     * amount.
     */
    public Analytics withCommonInfo() {
        withInitInfo();
        bundle.putDouble("amount", amount);
        return this;
    }

    public Analytics withCountryCode(String countryCode) {
        bundle.putString("country_code", countryCode);
        return this;
    }

    public Analytics withCurrency(String currency) {
        bundle.putString("currency", currency);
        return this;
    }

    public Analytics withSpId() {
        bundle.putString("sp_id", spId);
        return this;
    }

    public Analytics withCountry() {
        Country country = PayManager.getInstance().getCurrentCountry();
        // An empty name, never null, when there is no config or no current country.
        bundle.putString("country", country == null ? "" : country.name);
        return this;
    }

    public Analytics withEmail() {
        bundle.putString("email", email);
        return this;
    }

    public Analytics withPhone() {
        bundle.putString("phone", phone);
        return this;
    }

    public Analytics withSelectedCurrency() {
        bundle.putString("selected_currency", PayManager.getInstance().getSelectedCurrency());
        return this;
    }

    public Analytics withResult(int result) {
        bundle.putInt("result", result);
        return this;
    }

    public Analytics withErrorField() {
        bundle.putString("error_field", errorField);
        return this;
    }

    public Analytics withClickTarget(String target) {
        bundle.putString("target", target);
        return this;
    }

    public void sendExposure() {
        send(EXPOSURE_ID);
    }

    public void sendClick() {
        send(CLICK_ID);
    }

    public void sendPageView(boolean showing) {
        // Shown-or-hidden flag for the page; only page-view events carry it.
        bundle.putBoolean("showing", showing);
        send(PAGE_VIEW_ID);
    }

    private void send(long id) {
        // Each call submits the Bundle as it is at that moment, so sending twice reports the event
        // twice.
        new AthenaCust(eventName, id).trackCommon(bundle, null).submit();
    }
}
