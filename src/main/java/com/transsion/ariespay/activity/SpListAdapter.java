/*
 * Keeps a filtered copy of a country's providers that backs the list, and marks the country's
 * current provider in getView. setCountry rebuilds the filter from PayManager's requested currency
 * and can move the country's selection onto a provider that is shown. The currency is read only in
 * setCountry, so a later currency change appears only after the next setCountry call.
 */
package com.transsion.ariespay.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.transsion.ariespay.R;
import com.transsion.ariespay.bean.Country;
import com.transsion.ariespay.bean.SPInfo;
import com.transsion.ariespay.internal.PayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The country's providers, only those of the requested currency when one was asked for; the
 * current one is marked.
 */
public class SpListAdapter extends BaseAdapter {
    private final Context context;
    private Country country;
    /**
     * Same order as country.spInfos but filtered; adapter positions index this list, not spInfos.
     */
    private final List<SPInfo> shown = new ArrayList<>();

    public SpListAdapter(Context context, Country country) {
        this.context = context;
        setCountry(country);
    }

    public Country getCountry() {
        return country;
    }

    /** A current provider the list leaves out gives way to the first one it shows. */
    public void setCountry(Country country) {
        this.country = country;
        shown.clear();
        String currency = PayManager.getInstance().getRequestedCurrency();
        for (SPInfo spInfo : country.spInfos) {
            // An empty requested currency shows every provider. The requested currency is already
            // stored lower-case, so only the provider's side is lowered: a request for "NGN" is
            // stored as "ngn" and matches a provider currency of "NGN". A provider with a null
            // currency never matches.
            if (TextUtils.isEmpty(currency) || (spInfo.currency != null && spInfo.currency.toLowerCase().equals(currency))) {
                shown.add(spInfo);
            }
        }
        // Example: spInfos [A usd, B ngn, C ngn] with curSelect 0 and currency "ngn" gives shown
        // [B, C]; A is not shown, so curSelect becomes indexOf(B) = 1. When nothing matches, shown
        // is empty and curSelect is left as it was.
        if (!shown.isEmpty() && !shown.contains(country.getCurrentSP())) {
            country.curSelect = country.spInfos.indexOf(shown.get(0));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public SPInfo getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.pay_list_item, parent, false);
        SPInfo spInfo = getItem(position);
        spInfo.bindImage((RecyclingImageView) row.findViewById(R.id.iv_item_icon));
        ((TextView) row.findViewById(R.id.tv_item_name)).setText(spInfo.spName);
        // Compared by identity with the country's current provider; the normal background is set
        // explicitly because a recycled row may still carry the selected one.
        row.setBackgroundResource(spInfo == country.getCurrentSP() ? R.drawable.pay_btn_edit_selected : R.drawable.pay_btn_edit_normal);
        return row;
    }
}
