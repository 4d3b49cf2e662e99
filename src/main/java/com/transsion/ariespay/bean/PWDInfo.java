/*
 * Parsed key-list response: a version number and keys, each given both as hex and as base64 text.
 */
package com.transsion.ariespay.bean;

import java.util.List;

public class PWDInfo {

    public int status;
    public String message;
    public DataBean data;

    public static class DataBean {

        public int version;
        public List<KeysBean> keys;

        public static class KeysBean {

            public String hex;
            public String base64;
        }
    }
}
