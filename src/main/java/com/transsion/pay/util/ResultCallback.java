/*
 * Single-method callback that receives the advertising id as a string.
 */
package com.transsion.pay.util;

public interface ResultCallback {
    void onResult(String result);
}
