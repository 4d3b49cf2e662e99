/*
 * Plain holder for one price with its currency and description.
 */
package com.transsion.manager.entity;

public class PriceEntity {
    public double price;

    public String description;
    public String currency;
}
