/*
 * A payment service provider as the app uses it, built either from a raw response entry or by
 * deserialization. It holds account rules, amount limits, round settings and URLs. It picks
 * display names that match the device's current language.
 */
package com.transsion.ariespay.bean;

import android.os.Build;

import com.transsion.ariespay.common.ImageLoader;
import com.transsion.ariespay.activity.RecyclingImageView;
import com.transsion.core.CoreUtil;
import com.transsion.json.annotations.TserializedName;

import java.util.ArrayList;
import java.util.List;

public class SPInfo {
    public RegBean accountType1;
    public RegBean anotherType1;
    public String spIcon;
    public String spId;
    public String spName;
    public int roundIt;
    public int roundEt;
    public double amountMin;
    public double amountMax;
    public int roundSt;
    public String currency;
    public String payUrl;
    public String roundUrl;
    public String confirmUrl;
    @TserializedName
    public List<TextBean> accountName = new ArrayList<>();
    @TserializedName
    public List<TextBean> anotherName = new ArrayList<>();

    public SPInfo() {
    }

    /**
     * Copies one raw entry field by field. Name lists become TextBean entries, and range is split
     * into numeric limits.
     */
    public SPInfo(RawConfig.DataBean.SpInfoListBean raw) {
        spName = raw.spName;
        spId = raw.spId;
        setSpIcon(raw.spIcon);
        accountType1 = raw.getAccountTypeBean();
        for (RawConfig.DataBean.SpInfoListBean.NameBean bean : raw.accountName) {
            // The raw n value becomes the text and t becomes the language.
            accountName.add(new TextBean(bean.n, bean.t));
        }
        anotherType1 = raw.getAnotherTypeBean();
        for (RawConfig.DataBean.SpInfoListBean.NameBean bean : raw.anotherName) {
            anotherName.add(new TextBean(bean.n, bean.t));
        }
        currency = raw.currency;
        // range has the form "min-max"
        amountMin = Double.parseDouble(raw.range.substring(0, raw.range.indexOf('-')));
        amountMax = Double.parseDouble(raw.range.substring(raw.range.indexOf('-') + 1, raw.range.length()));
        roundSt = raw.roundSt;
        roundIt = raw.roundIt;
        roundEt = raw.roundEt;
        roundUrl = raw.roundUrl;
        payUrl = raw.payUrl;
        confirmUrl = raw.confirmUrl;
    }

    /**
     * Android N and later expose a locale list, whose first entry is used; older versions read the
     * single configuration locale. The result is a language code such as "en".
     */
    private String getLanguage() {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = CoreUtil.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = CoreUtil.getContext().getResources().getConfiguration().locale.getLanguage();
        }
        return language;
    }

    public RegBean getAccountTypeBean() {
        return accountType1;
    }

    public RegBean getAnotherTypeBean() {
        return anotherType1;
    }

    public void setSpIcon(String spIcon) {
        this.spIcon = spIcon;
    }

    public void bindImage(RecyclingImageView v) {
        ImageLoader.getInstance().display(v, spIcon);
    }


    /**
     * Returns the entry whose language matches the device language, ignoring case. Otherwise it
     * returns the first entry, or null when the list is empty. For example, a "fr" device with en
     * and fr entries gets the fr text, while a "de" device gets the en text.
     */
    public String getAccountName() {
        String language = getLanguage();
        for (TextBean bean : accountName) {
            if (bean.language.equalsIgnoreCase(language)) {
                return bean.text;
            }
        }

        if (accountName.size() > 0) {
            return accountName.get(0).text;
        }

        return null;
    }

    /**
     * Same language match and fallback as getAccountName, applied to anotherName.
     */
    public String getAnotherName() {
        String language = getLanguage();
        for (TextBean bean : anotherName) {
            if (bean.language.equalsIgnoreCase(language)) {
                return bean.text;
            }
        }

        if (anotherName.size() > 0) {
            return anotherName.get(0).text;
        }

        return null;
    }


}
