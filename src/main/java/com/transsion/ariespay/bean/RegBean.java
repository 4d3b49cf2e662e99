/*
 * Phone-code, pattern, tip and hint strings for one account type of a provider.
 */
package com.transsion.ariespay.bean;

public class RegBean {
    public String phoneCode;
    public String Reg;
    public String Tips;
    public String Hint;
}
