package com.transsion.pay.json;

import com.transsion.pay.bean.Country;
import com.transsion.pay.bean.CountryList;
import com.transsion.pay.bean.CountryResponse;
import com.transsion.pay.bean.MoneyInfo;
import com.transsion.pay.bean.OperatorInfo;
import com.transsion.pay.bean.SmsTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the nested country, operator, money and keycode JSON into beans. Failures return null
 * rather than throw. debugEnabled gates stack traces only in the two string helpers; the other
 * methods always print them.
 */
public class JsonParser {
    /**
     * whether print debug info
     * */
    public static boolean debugEnabled = true;

    /**
     * Returns orElse for null or empty input, malformed JSON, or a named value that getString
     * cannot read.
     */
    public static String getStringFromJson(final String jsonStr, final String name, final String orElse) {
        if (StringUtils.isEmpty(jsonStr)) {
            return orElse;
        }

        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            return getStringOrDefault(jsonObject, name, orElse);
        } catch (JSONException e) {
            if(debugEnabled)e.printStackTrace();
            return orElse;
        }
    }

    /**
     * Nested arrays come back as JSON text, which the parse methods below parse again. Any
     * JSONException from getString is swallowed.
     */
    public static String getStringOrDefault(final JSONObject item, final String name, final String orElse){
        if (item == null || StringUtils.isEmpty(name)) {
            return orElse;
        }
        try {
            return item.getString(name);
        }catch (JSONException e){
            if(debugEnabled)e.printStackTrace();
        }
        return orElse;
    }

    /**
     * Builds a response from only the first entry of countrys. Returns null for empty input, a
     * missing key, an empty array or a non-object first entry.
     */
    public static CountryResponse parseCountryResponse(final String response) {
        if (StringUtils.isEmpty(response)) {
            return null;
        }

        try{
            // With a null default, an absent key makes the JSONArray constructor below fail,
            // landing in the catch.
            final String str = getStringFromJson(response, "countrys", null);

            final JSONArray array = new JSONArray(str);
            final JSONObject jsonItem = (JSONObject) array.get(0);

            CountryResponse countryResponse = new CountryResponse();
            countryResponse.setCountry(parseCountry(jsonItem));
            return countryResponse;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns null, never an empty list, for an empty array, and null on any failure. A country
     * whose parse fails is still added, as a null element.
     */
    public static CountryList parseCountryList(final String response) {
        final String str = getStringFromJson(response, "countrys", null);

        try {
            final JSONArray array = new JSONArray(str);
            final int length = array.length();
            if (length == 0) {
                return null;
            }
            final List<Country> countries = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                final JSONObject jsonItem = (JSONObject) array.get(i);
                countries.add(parseCountry(jsonItem));
            }
            CountryList countryList = new CountryList();
            countryList.setCountries(countries);
            return countryList;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Fields stay null when their key is absent. Returns null for null input or any exception.
     */
    public static Country parseCountry(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            final Country country = new Country();

            if (jsonObject.has("mcc")) {
                country.setCountryCode(getStringOrDefault(jsonObject, "mcc", null));
            }
            if (jsonObject.has("operators")) {
                country.setOperators(parseOperators(getStringOrDefault(jsonObject,"operators", null)));
            }
            return country;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns null for empty input, an empty array or malformed JSON, never an empty list. Missing
     * keys leave fields null.
     */
    public static List<OperatorInfo> parseOperators(final String operators) {
        if (StringUtils.isEmpty(operators)) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(operators);
            final int length = array.length();
            if (length == 0) {
                return null;
            }
            final List<OperatorInfo> operatorList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                final OperatorInfo operatorInfo = new OperatorInfo();
                // A non-object element throws ClassCastException, which only catching
                // JSONException does not stop; parseCountry's catch then returns a null country.
                final JSONObject jsonObject = (JSONObject) array.get(i);

                if (jsonObject.has("mnc")) {
                    operatorInfo.setMnc(getStringOrDefault(jsonObject,"mnc", null));
                }
                if (jsonObject.has("moneys")) {
                    operatorInfo.setMoneys(parseMoneys(getStringOrDefault(jsonObject,"moneys", null)));
                }
                operatorList.add(operatorInfo);
            }
            return operatorList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same contract as parseOperators: null instead of an empty list, and missing keys leave
     * fields null.
     */
    public static List<MoneyInfo> parseMoneys(final String moneys) {
        if (StringUtils.isEmpty(moneys)) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(moneys);
            final int length = array.length();
            if (length == 0) {
                return null;
            }
            final List<MoneyInfo> moneysInfoList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                final MoneyInfo moneyInfo = new MoneyInfo();
                final JSONObject jsonObject = (JSONObject) array.get(i);

                if (jsonObject.has("money")) {
                    // The "0" default is used only when money is present but getString fails.
                    moneyInfo.setMoney(getStringOrDefault(jsonObject,"money", "0"));
                }
                if (jsonObject.has("keycodes")) {
                    moneyInfo.setKeycodes(parseSmsTemplates(getStringOrDefault(jsonObject,"keycodes", null)));
                }

                moneysInfoList.add(moneyInfo);
            }
            return moneysInfoList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract again. A field is copied only when its key is present, so absent keys leave it
     * null.
     */
    public static List<SmsTemplate> parseSmsTemplates(final String smsTemplates) {
        if (StringUtils.isEmpty(smsTemplates)) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(smsTemplates);
            final int length = array.length();
            if (length == 0) {
                return null;
            }
            final List<SmsTemplate> smsTemplateList = new ArrayList<>();

            for (int i = 0; i < length; i++) {
                final JSONObject jsonObject = (JSONObject) array.get(i);
                final SmsTemplate entity = new SmsTemplate();

                if (jsonObject.has("message")) {
                    entity.setMessage(getStringOrDefault(jsonObject,"message", null));
                }
                if (jsonObject.has("shortCode")) {
                    entity.setShortCode(getStringOrDefault(jsonObject,"shortCode", null));
                }
                if (jsonObject.has("keyword")) {
                    entity.setKeyword(getStringOrDefault(jsonObject,"keyword", null));
                }
                if (jsonObject.has("config")) {
                    entity.setConfig(getStringOrDefault(jsonObject,"config", null));
                }
                if (jsonObject.has("sp_id")) {
                    entity.setSpId(getStringOrDefault(jsonObject,"sp_id", null));
                }
                smsTemplateList.add(entity);
            }
            return smsTemplateList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
