package com.transsion.manager.entity;

/**
 * 货币及国家码模型
 *
 */

public class CountryEntity {

    /**
     * 货币码
     */
    public String currencyCode;

    /**
     * 国家码
     */
    public String countryCode;

}
