/*
 * Configuration response as parsed from the server, before conversion: a flat country list and a
 * flat service-provider list, where each provider lists its country numbers. SPInfo builds its
 * fields from one SpInfoListBean. It turns range into numeric limits and the name lists into
 * TextBean entries.
 */
package com.transsion.ariespay.bean;

import java.util.ArrayList;
import java.util.List;

public class RawConfig {

    public int status;
    public String message;
    public DataBean data;

    public static class DataBean {

        public long lastUpTime;

        public List<CountryListBean> countryList;
        public List<SpInfoListBean> spInfoList;
        public int invalidTime;

        public static class CountryListBean {

            public String icon;
            public String name;
            public String number;
        }

        public static class SpInfoListBean {

            public RegBean accountType1;
            public RegBean anotherType1;
            public String spIcon;
            public String spName;
            public String spId;
            public int roundIt;
            public int roundEt;
            /**
             * Text of the form "min-max", which SPInfo parses into amountMin and amountMax.
             */
            public String range;
            public int roundSt;
            public String currency;
            public String payUrl;
            public String roundUrl;
            public String confirmUrl;
            /**
             * Initialized empty, so a newly created instance always has lists to loop over.
             */
            public List<NameBean> accountName = new ArrayList<>();
            public List<NameBean> anotherName = new ArrayList<>();
            public List<CountryBean> country;

            /**
             * Plain accessors for the two RegBean fields, read by SPInfo's constructor.
             */
            public RegBean getAccountTypeBean() {
                return accountType1;
            }

            public RegBean getAnotherTypeBean() {
                return anotherType1;
            }

            /**
             * SPInfo copies n into a TextBean's text and t into its language.
             */
            public static class NameBean {

                public String t;
                public String n;
            }

            public static class CountryBean {

                public String number;
            }
        }
    }
}
