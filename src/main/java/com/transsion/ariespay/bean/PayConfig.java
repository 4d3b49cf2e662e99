/*
 * Processed payment configuration: the country list plus update time and validity values, with
 * lookups by number and by phone code.
 */
package com.transsion.ariespay.bean;

import android.text.TextUtils;

import com.transsion.json.annotations.TserializedName;

import java.util.ArrayList;
import java.util.List;

public class PayConfig {

    public long lastUpTime;
    public int invalidTime;

    @TserializedName
    public List<Country> countries = new ArrayList<>();

    /**
     * Linear scan that returns the first country listing exactly this number. Empty entries are
     * skipped, and null is returned when nothing matches.
     */
    public Country getCountryByNumber(String number) {
        for (Country c : countries) {
            for (String n : c.numbers) {
                if (!TextUtils.isEmpty(n) && n.equals(number)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Compares, ignoring case, against the phoneCode of each country's current provider's
     * anotherType1 bean and returns that country's first number. For example, code "ng" matches
     * phoneCode "NG".
     */
    public String getNumberByPhoneCode(String code) {
        if (TextUtils.isEmpty(code)) return null;
        for (Country c : countries) {
            SPInfo spInfo = c != null ? c.getCurrentSP() : null;
            if (spInfo != null) {
                RegBean reg = spInfo.getAnotherTypeBean();
                if (reg != null
                        && reg.phoneCode != null
                        && reg.phoneCode.toLowerCase().equals(code.toLowerCase())) {
                    return c.numbers.get(0);
                }
            }
        }
        return null;
    }

    public void releaseCache() {

        // After this, the lookups iterate a null list, so countries must be assigned again before
        // either lookup is called.
        countries = null;

    }
}
