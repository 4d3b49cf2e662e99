/*
 * Pairs an mcc and mnc with a tag, a type and prices; the price list starts empty rather than
 * null.
 */
package com.transsion.manager.entity;

import java.util.ArrayList;
import java.util.List;

public class SupportPayInfoEntity {
    public String mnc;
    public String mcc;
    public String tag;
    public String type;
    public List<PriceEntity> priceEntities = new ArrayList<>();
}
