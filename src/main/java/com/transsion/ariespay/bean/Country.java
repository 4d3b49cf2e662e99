/*
 * One country entry in PayConfig: its numbers, name, icon and the service providers offered there,
 * with curSelect choosing the current provider.
 */
package com.transsion.ariespay.bean;

import com.transsion.ariespay.common.ImageLoader;
import com.transsion.ariespay.activity.RecyclingImageView;
import com.transsion.json.annotations.TserializedName;

import java.util.ArrayList;
import java.util.List;

public class Country {

    @TserializedName
    public List<String> numbers = new ArrayList<>();
    @TserializedName
    public List<SPInfo> spInfos = new ArrayList<>();

    public Country() {
    }

    /**
     * Builds a country that holds a single number and no providers.
     */
    public Country(String number, String name, String icon) {
        this.numbers.add(number);
        this.name = name;
        setIcon(icon);
    }

    public void bindImage(RecyclingImageView v) {
        ImageLoader.getInstance().display(v, icon);
    }

    public String name;
    public String icon;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Marked include = false on its serialization annotation; it starts at the first provider.
     */
    @TserializedName(include = false)
    public int curSelect = 0;

    public SPInfo getCurrentSP() {
        // Returns null instead of throwing when the list is null or too short, for example two
        // providers with curSelect 2.
        if (spInfos == null || spInfos.size() <= curSelect)
            return null;

        return spInfos.get(curSelect);
    }
}
