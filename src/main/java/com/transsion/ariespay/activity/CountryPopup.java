/*
 * Shows a drop-down list of countries under an anchor view, each row with the country's icon and
 * name. Tapping a row closes the popup and hands that country to PayManager.pickCountry, which
 * makes it the current country and tells the page to redraw. setCountries swaps the list and
 * refreshes the adapter, so the same popup can be shown again after the config changes.
 */
package com.transsion.ariespay.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.ariespay.R;
import com.transsion.ariespay.bean.Country;
import com.transsion.ariespay.internal.PayManager;

import java.util.List;

/**
 * The config's countries under the page's country; a pick becomes the current country.
 */
public class CountryPopup {
    private final PopupWindow popup;
    /**
     * Not final because setCountries replaces it; the adapter reads it through CountryPopup.this,
     * so it always sees the latest list.
     */
    private List<Country> countries;
    private final BaseAdapter adapter;

    public CountryPopup(final PayActivity activity, List<Country> countries) {
        this.countries = countries;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return CountryPopup.this.countries.size();
            }

            @Override
            public Country getItem(int position) {
                return CountryPopup.this.countries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are; both the icon and the name are set on
                // every call, so nothing from an earlier country stays visible.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(activity).inflate(R.layout.pay_list_item, parent, false);
                getItem(position).bindImage((RecyclingImageView) row.findViewById(R.id.iv_item_icon));
                ((TextView) row.findViewById(R.id.tv_item_name)).setText(getItem(position).name);
                return row;
            }
        };
        ListView list = new ListView(activity);
        list.setBackgroundResource(R.color.pay_white);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the pick, because pickCountry calls the page's onSuccess
                // synchronously and the page redraws right away.
                dismiss();
                PayManager.getInstance().pickCountry((Country) adapter.getItem(position));
            }
        });
        // The last argument makes the popup focusable, so it takes key input such as back while it
        // is open.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
        adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
