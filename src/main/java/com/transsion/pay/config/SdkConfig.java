package com.transsion.pay.config;

/**
 * Configuration for the pay SDK.
 */
public class SdkConfig {

    /**
     * SDK version string.
     */
    public static String sdkVersion = "1.0.9.00";
}
