/*
 * Callback handed to PayManager by init, receiving one country code.
 */
package com.transsion.ariespay;

public interface ICountryCB{
    void onResult(String countryCode);
}
