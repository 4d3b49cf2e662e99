/*
 * Builds SupportPayInfoEntity price lists for a SIM's mcc+mnc from three sources and maintains the
 * on-disk per-country config. getSupportPayInfo reads the default config loaded through PayUtil,
 * which is parsed once into a shared cached CountryList. parseCacheConfig reads one cached country
 * response, and parseNetPriceInfo reads a server price JSON. Each of the three maps its prices to
 * a currency by looking up the mcc in the parallel mccCodes and currencyCodes tables, falling back
 * to "UnKnow". requestConfigChain updates the config file one mcc at a time: for each mcc,
 * refreshRemoteConfig copies an asset into place and then writeCountryConfig merges that country's
 * JSON on a background thread and calls back when done.
 */
package com.transsion.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.entity.PriceEntity;
import com.transsion.manager.entity.SupportPayInfoEntity;
import com.transsion.manager.utils.AssetCopier;
import com.transsion.pay.PayUtil;
import com.transsion.pay.bean.Country;
import com.transsion.pay.bean.CountryList;
import com.transsion.pay.bean.MoneyInfo;
import com.transsion.pay.bean.OperatorInfo;
import com.transsion.pay.json.JsonParser;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaySupportParser {
    /**
     * The value is set once by double-checked locking in getLocalSupportInfo, hence volatile;
     * getSupportPayInfo clears it to null on any parse failure so that the next call reparses.
     */
    private static volatile CountryList cachedSupportInfo;

    /**
     * Returns null without caching when the loaded config is empty, so a later call tries loading
     * again; the early return inside the synchronized block releases the lock normally.
     */
    public static CountryList getLocalSupportInfo(Context context) {
        if (cachedSupportInfo == null) {
            synchronized (PaySupportParser.class) {
                if (cachedSupportInfo == null) {
                    String supportJson = PayUtil.loadDefaultConfig(context);
                    Log.i("ParseSupport", "startRequestPay: access local:" + supportJson);
                    if (TextUtils.isEmpty(supportJson)) return null;
                    cachedSupportInfo = JsonParser.parseCountryList(supportJson);
                }
            }
        }
        return cachedSupportInfo;
    }

    /**
     * Processes entries strictly one after another: entry index+1 starts only from the callback of
     * entry index, and a failed entry does not stop the chain. Lists of different lengths fail at
     * once; otherwise the final onSuccess fires once index passes the end, even if every entry
     * failed. Example: two mccs run refresh(0), then refresh(1), then index 2 >= 2 calls
     * onSuccess, and empty lists call onSuccess immediately. After the first entry, the recursion
     * and the final callback run on whichever thread invoked the inner callback.
     */
    public static void requestConfigChain(Context context, List<String> mccList, List<String> countryJsonList, int index, final ResultCallback mListener) {
        if (mccList.size() != countryJsonList.size()) {
            mListener.onFailure();
            return;
        }
        if (index >= mccList.size()) {
            mListener.onSuccess();
            return;
        }
        refreshRemoteConfig(context, countryJsonList.get(index), mccList.get(index), new ResultCallback() {
            @Override
            public void onSuccess() {
                requestConfigChain(context, mccList, countryJsonList, index + 1, mListener);
            }

            @Override
            public void onFailure() {
                requestConfigChain(context, mccList, countryJsonList, index + 1, mListener);
            }
        });
    }

    public static void refreshRemoteConfig(final Context context, final String countryJson, final String mcc, final ResultCallback mListener) {
        // The merge step runs only after the asset copy into "config" reports success, and a copy
        // error fails this mcc without running the merge.
        AssetCopier.getInstance(context)
                .copyAssetsAsync("default2mnc", "config")
                .setOnCopyListener(new AssetCopier.OnCopyListener() {
                    @Override
                    public void onSuccess() {
                        Log.e("ParseSupport", "onSuccess: ------------------:" + mcc);
                        writeCountryConfig(context, countryJson, mcc, mListener);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("ParseSupport", "onFailed: ------------------:" + mcc + ",error:" + error);
                        mListener.onFailure();
                    }
                });
    }

    /**
     * Runs on a new thread, so the callback fires off the caller's thread; an empty mcc fails at
     * once. countryJson "{}"
     * removes the entry for mcc. Any other value replaces that entry, or is appended when no entry
     * has that mcc. Only the first element of its "countrys" array is used.
     */
    private static void writeCountryConfig(final Context context, final String countryJson, final String mcc, final ResultCallback mListener) {
        if (TextUtils.isEmpty(mcc)) {
            mListener.onFailure();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject source;
                JSONArray sourceArray;
                File configFile = new File(AssetCopier.getFilesDirPath(context), "config");
                // If the file can't be read as a JSON object with a "countrys" array, the outer
                // catch reports failure and nothing is written.
                String oldJson = AssetCopier.readFile(configFile.getAbsolutePath());
                try {
                    source = new JSONObject(oldJson);
                    sourceArray = source.getJSONArray("countrys");
                    boolean isPut = false;
                    int index = 0;
                    for (int i = 0; i < sourceArray.length(); i++) {
                        JSONObject country = sourceArray.getJSONObject(i);
                        // getString throws when an entry has no "mcc", which aborts the whole
                        // update through the outer catch.
                        String entryMcc = country.getString("mcc");
                        if (entryMcc.equals(mcc)) {
                            if ("{}".equals(countryJson)) {
                                isPut = true;
                                index = i;
                                // The break right after the removal keeps the shifted indices from
                                // mattering; only the first entry with this mcc is handled, and
                                // later duplicates stay.
                                sourceArray.remove(index);
                                break;
                            } else {
                                index = i;
                                try {
                                    JSONObject jsonObject = new JSONObject(countryJson);
                                    JSONArray countryArrays = jsonObject.getJSONArray("countrys");
                                    // Replaces the entry in place, so it keeps its position in the
                                    // array.
                                    sourceArray.put(index, countryArrays.get(0));
                                    isPut = true;
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isPut = true;
                                    Log.e("ParseSupport", "put: ------------------e:" + mcc + ",excep:" + e.getMessage());
                                    sourceArray.remove(index);
                                    break;
                                }
                            }
                        }
                    }
                    // With no matching entry, the new country is appended. A "{}" with no match
                    // changes nothing, and an unparsable countryJson is only logged; both cases
                    // still rewrite the file and report success.
                    if (!isPut) {
                        try {
                            if (!"{}".equals(countryJson)) {
                                JSONObject jsonObject = new JSONObject(countryJson);
                                JSONArray countryArrays = jsonObject.getJSONArray("countrys");
                                sourceArray.put(countryArrays.get(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.e("ParseSupport", "refreshConfig: ------------------x:" + source.toString());
                    // The whole document is rewritten even when unchanged, and onSuccess follows
                    // only if the write call returns without throwing.
                    AssetCopier.writeFile(configFile.getAbsolutePath(), source.toString());
                    mListener.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ParseSupport", "put-onFail: ------------------e:" + mcc + ",excep:" + e.getMessage());
                    mListener.onFailure();
                }
            }
        }).start();
    }

    /**
     * Splits mccAndMnc after three characters, e.g. "62130" gives mcc "621" and mnc "30"; the mnc
     * is compared as an integer, so "01" matches "1". The result is null when no entry matches,
     * when the matching country or operator has an empty or null operator or money list, when the
     * string is shorter than three characters, when the local config is null, or on any parse
     * error; exceptions also clear the cache. When several operators match, each builds a fresh
     * entity and the last one is returned.
     */
    public static SupportPayInfoEntity getSupportPayInfo(Context mContext, String mccAndMnc) {
        SupportPayInfoEntity payInfoEntity = null;
        try {
            List<Country> countries = getLocalSupportInfo(mContext).getCountries();
            if (countries != null) {
                if (countries.size() == 0) return null;
                String mcc = mccAndMnc.substring(0, 3);
                String mnc = mccAndMnc.substring(3);
                for (Country c : countries) {
                    String countryNumber = c.getCountryCode();
                    if (TextUtils.isEmpty(countryNumber)) continue;
                    if (!TextUtils.isEmpty(mcc) && mcc.equals(countryNumber)) {
                        List<OperatorInfo> operators = c.getOperators();
                        if (operators != null) {
                            if (operators.size() <= 0) return null;
                            for (OperatorInfo info : operators) {
                                // Integer.parseInt throws for a non-numeric mnc on either side,
                                // which lands in the catch and discards the whole result.
                                if (Integer.parseInt(mnc) == Integer.parseInt(info.getMnc())) {
                                    payInfoEntity = new SupportPayInfoEntity();
                                    List<MoneyInfo> moneys = info.getMoneys();
                                    if (moneys != null) {
                                        if (moneys.size() <= 0) return null;
                                        for (MoneyInfo mf : moneys) {
                                            PriceEntity p = new PriceEntity();
                                            p.price = Double.parseDouble(mf.getMoney());
                                            // indexOfMcc returns the first matching slot, so an
                                            // mcc listed more than once always takes the currency
                                            // of its first occurrence; e.g. 202 is slot 0, which
                                            // gives "EUR".
                                            int index = indexOfMcc(mccCodes, Integer.parseInt(mcc));
                                            if (-1 == index) {
                                                p.currency = "UnKnow";
                                            } else {
                                                p.currency = currencyCodes[index];
                                            }
                                            payInfoEntity.priceEntities.add(p);
                                            payInfoEntity.mcc = mcc;
                                            payInfoEntity.mnc = mnc;
                                            payInfoEntity.tag = "local";
                                        }
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            cachedSupportInfo = null;
            return null;
        }
        return payInfoEntity;
    }

    /**
     * Unlike getSupportPayInfo, this checks only the first operator of the cached country: the
     * country code must equal the mcc and that operator's mnc must equal the SIM's numerically, or
     * the result is null. The entity is created with the first price, so a null or empty money
     * list yields null, and any parse failure is logged and returns null. Results are tagged
     * "net".
     */
    public static SupportPayInfoEntity parseCacheConfig(Context mContext, String mccAndMnc, String config) {
        SupportPayInfoEntity payInfoEntity = null;
        if (TextUtils.isEmpty(config)) return null;
        if ("{}".equals(config)) return null;
        try {
            Country country = JsonParser.parseCountryResponse(config).getCountry();
            if (country == null) return null;
            List<OperatorInfo> operatorInfoList = country.getOperators();
            if (operatorInfoList != null) {
                if (operatorInfoList.size() <= 0) return null;
            } else {
                return null;
            }
            String mcc = mccAndMnc.substring(0, 3);
            String mnc = mccAndMnc.substring(3);
            if (mcc.equals(country.getCountryCode())) {
                if (Integer.parseInt(mnc) != Integer.parseInt(operatorInfoList.get(0).getMnc())) {
                    return null;
                }
            } else {
                return null;
            }
            List<MoneyInfo> moneyInfoList = operatorInfoList.get(0).getMoneys();
            if (moneyInfoList != null) {
                if (moneyInfoList.size() == 0) return null;
                for (MoneyInfo mf : moneyInfoList) {
                    PriceEntity p = new PriceEntity();
                    p.price = Double.parseDouble(mf.getMoney());
                    int index = indexOfMcc(mccCodes, Integer.parseInt(mcc));
                    if (-1 == index) {
                        p.currency = "UnKnow";
                    } else {
                        p.currency = currencyCodes[index];
                    }
                    if (payInfoEntity == null) {
                        payInfoEntity = new SupportPayInfoEntity();
                    }
                    payInfoEntity.priceEntities.add(p);
                }
                payInfoEntity.mcc = mcc;
                payInfoEntity.mnc = mnc;
                payInfoEntity.tag = "net";
            }
            return payInfoEntity;
        } catch (Exception e) {
            Log.i("ParseSupport", "getCacheConfigure: parse error");
        }
        return null;
    }

    /**
     * mcc is read as any JSON type and turned into a string, so 621 and "621" both give "621";
     * once prices exist it must parse as an int, or the call returns null. tag and mnc are
     * assigned only inside the loop, so an empty prices array returns an entity with no prices and
     * neither field set here.
     */
    public static SupportPayInfoEntity parseNetPriceInfo(Context mContext, String priceJson) {
        if (TextUtils.isEmpty(priceJson)) return null;
        SupportPayInfoEntity payInfoEntity = new SupportPayInfoEntity();
        try {
            JSONObject json = new JSONObject(priceJson);
            payInfoEntity.mcc = json.get("mcc") + "";
            JSONArray prices = json.getJSONArray("prices");
            for (int i = 0; i < prices.length(); i++) {
                double price = prices.getDouble(i);
                PriceEntity mPrice = new PriceEntity();
                mPrice.price = price;
                int index = indexOfMcc(mccCodes, Integer.parseInt(payInfoEntity.mcc));
                if (-1 == index) {
                    mPrice.currency = "UnKnow";
                } else {
                    mPrice.currency = currencyCodes[index];
                }
                payInfoEntity.priceEntities.add(mPrice);
                payInfoEntity.tag = "net";
                payInfoEntity.mnc = "";
            }
            return payInfoEntity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parallel to countryCodes and currencyCodes: slot i of each array describes the same entry,
     * so all three must be edited together and keep equal lengths.
     */
    static int[] mccCodes = {
            202, 204, 204, 206, 208, 212, 213, 214, 214, 216,
            219, 220, 222, 225, 228, 230, 231, 232, 234, 234,
            234, 234, 234, 238, 240, 242, 244, 246, 247, 248,
            250, 255, 257, 259, 260, 262, 266, 268, 268, 268,
            270, 272, 274, 276, 278, 280, 284, 286, 288, 290,
            292, 293, 294, 295, 297, 302, 310, 330, 332, 332,
            332, 332, 334, 338, 3401, 342, 344, 346, 348, 348,
            348, 350, 352, 354, 356, 356, 358, 360, 360, 362,
            362, 362, 362, 362, 362, 363, 364, 365, 366, 370,
            372, 374, 376, 401, 402, 404, 410, 412, 413, 414,
            415, 416, 418, 419, 420, 421, 422, 424, 425, 426,
            427, 428, 429, 430, 431, 440, 450, 452, 454, 455,
            456, 457, 460, 466, 470, 472, 502, 505, 5085, 510,
            5105, 5133, 514, 5148, 5148, 5148, 5148, 5148, 5148, 515,
            520, 5222, 525, 528, 530, 534, 534, 534, 534, 535,
            537, 539, 540, 541, 542, 543, 544, 545, 546, 547,
            547, 548, 549, 550, 550, 550, 550, 550, 551, 552,
            602, 603, 604, 605, 606, 607, 608, 609, 610, 611,
            612, 613, 614, 615, 616, 617, 618, 619, 620, 621,
            622, 623, 624, 625, 627, 628, 629, 632, 633, 635,
            636, 638, 639, 640, 641, 642, 643, 645, 647, 648,
            649, 650, 651, 652, 653, 654, 655, 657, 702, 704,
            706, 708, 710, 712, 714, 716, 722, 724, 730, 732,
            734, 736, 738, 740, 742, 744, 748, 405
    };

    /**
     * Country letter codes, aligned slot by slot with mccCodes.
     */
    static String[] countryCodes = {
            "GR", "NL", "NL", "BE", "FR", "MC", "AD", "ES", "ES", "HU",
            "HR", "RS", "IT", "VA", "CH", "CZ", "SK", "AT", "GB", "GB",
            "GB", "GB", "GB", "DK", "SE", "NO", "FI", "LT", "LV", "EE",
            "RU", "UA", "BY", "MD", "PL", "DE", "GI", "PT", "PT", "PT",
            "LU", "IE", "IS", "AL", "MT", "CY", "BG", "TR", "FO", "GL",
            "SM", "SI", "MK", "LI", "ME", "CA", "US", "PR", "VI", "VI",
            "VI", "VI", "MX", "JM", "MQ", "BB", "AG", "KY", "VG", "VG",
            "VG", "BM", "GD", "MS", "KN", "KN", "LC", "VC", "VC", "AN",
            "AN", "AN", "AN", "AN", "AN", "AW", "BS", "AI", "DM", "DO",
            "HT", "TT", "TC", "KZ", "BT", "IN", "PK", "AF", "LK", "MM",
            "LB", "JO", "IQ", "KW", "SA", "YE", "OM", "AE", "IL", "BH",
            "QA", "MN", "NP", "AE", "AE", "JP", "KR", "VN", "HK", "MO",
            "KH", "LA", "CN", "TW", "BD", "MV", "MY", "AU", "GG", "ID",
            "JE", "YT", "TL", "AN", "AN", "AN", "AN", "AN", "AN", "PH",
            "TH", "TV", "SG", "BN", "NZ", "MP", "MP", "MP", "MP", "GU",
            "PG", "TO", "SB", "VU", "FJ", "WF", "AS", "KI", "NC", "PF",
            "PF", "CK", "WS", "FM", "FM", "FM", "FM", "FM", "MH", "PW",
            "EG", "DZ", "MA", "TN", "LY", "GM", "SN", "MR", "ML", "GN",
            "CI", "BF", "NE", "TG", "BJ", "MU", "LR", "SL", "GH", "NG",
            "TD", "CF", "CM", "CV", "GQ", "GA", "CG", "GW", "SC", "RW",
            "ET", "DJ", "KE", "TZ", "UG", "BI", "MZ", "ZM", "RE", "ZW",
            "NA", "MW", "LS", "BW", "SZ", "KM", "ZA", "ER", "BZ", "GT",
            "SV", "HN", "NI", "CR", "PA", "PE", "AR", "BR", "CL", "CO",
            "VE", "BO", "GY", "EC", "GF", "PY", "UY", "IN"
    };

    /**
     * A linear scan that returns the first slot equal to mcc, or -1 if none matches; it takes the
     * array as a parameter, but every caller here passes mccCodes.
     */
    public static int indexOfMcc(int[] arrays, int mcc) {
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] == mcc) return i;
        }
        return -1;
    }

    /**
     * The currency for each mccCodes slot; callers index this array with the result of indexOfMcc,
     * so its order must match mccCodes.
     */
    static String[] currencyCodes = {
            "EUR", "EUR", "EUR", "EUR", "EUR", "EUR", "EUR", "EUR", "EUR", "HUF", "EUR", "EUR", "EUR",
            "EUR", "CHF", "CZK", "SKK", "EUR", "GBP", "GBP", "GBP", "GBP", "GBP", "DKK", "SEK", "NOK",
            "EUR", "LTL", "LVL", "EEK", "RUB", "UAH", "BYR", "MDL", "PLN", "EUR", "GIP", "EUR", "EUR",
            "EUR", "EUR", "EUR", "ISK", "EUR", "EUR", "EUR", "EUR", "TRY", "DKK", "DKK", "EUR", "EUR",
            "EUR", "CHF", "EUR", "CAD", "USD", "USD", "USD", "USD", "USD", "USD", "MXN", "JMD", "EUR",
            "BBD", "XCD", "KYD", "USD", "USD", "USD", "BMD", "XCD", "XCD", "XCD", "XCD", "XCD", "XCD",
            "XCD", "ANG", "ANG", "ANG", "ANG", "ANG", "ANG", "AWG", "BSD", "XCD", "XCD", "DOP", "HTG",
            "TTD", "USD", "KZT", "BTN", "INR", "PKR", "USD", "LKR", "MMK", "USD", "JOD", "IQD", "KWD",
            "SAR", "YER", "OMR", "AED", "ILS", "BHD", "QAR", "MNT", "NPR", "AED", "AED", "JPY", "KRW",
            "VND", "HKD", "MOP", "USD", "LAK", "CNY", "TWD", "BDT", "MVR", "MYR", "AUD", "GBP", "IDR",
            "GBP", "EUR", "USD", "ANG", "ANG", "ANG", "ANG", "ANG", "ANG", "PHP", "THB", "AUD", "SGD",
            "BND", "NZD", "USD", "USD", "USD", "USD", "USD", "PGK", "TOP", "SBD", "VUV", "FJD", "XPF",
            "USD", "AUD", "XPF", "XPF", "XPF", "NZD", "WST", "USD", "USD", "USD", "USD", "USD", "USD",
            "USD", "EGP", "DZD", "MAD", "TND", "LYD", "GMD", "XOF", "MRO", "XOF", "GNF", "XOF", "XOF",
            "XOF", "XOF", "XOF", "MUR", "LRD", "SLL", "GHS", "NGN", "XAF", "XAF", "XAF", "CVE", "XAF",
            "XAF", "XAF", "XOF", "SCR", "RWF", "ETB", "DJF", "KES", "TZS", "UGX", "BIF", "MZN", "ZMK",
            "EUR", "ZWD", "NAD", "MWK", "LSL", "BWP", "SZL", "USD", "ZAR", "ERN", "BZD", "GTQ", "USD",
            "HNL", "NIO", "CRC", "PAB", "PEN", "ARS", "BRL", "CLP", "COP", "VEB", "BOB", "GYD", "USD",
            "EUR", "PYG", "UYU", "INR"
    };

    /**
     * Outcome signal for the config chain and the single-country refresh; callbacks coming from
     * writeCountryConfig arrive on its worker thread.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }
}
