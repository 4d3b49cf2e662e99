/*
 * One localized text paired with its language code, used by SPInfo's name lookups.
 */
package com.transsion.ariespay.bean;

public class TextBean {

    public TextBean() {
    }

    public TextBean(String text, String language) {
        this.text = text;
        this.language = language;
    }

    public String text;
    public String language;

}
