/*
 * Keeps all pay-page state in one process-wide instance, and runs its scheduled work on the main
 * looper. The host first sets the ids and listeners. setSyncListener or setCountryCallback then
 * loads the cached config and starts syncConfig, which posts the ids, turns the reply into a
 * PayConfig and caches it. pay() posts to the current provider, notifies the listeners, can open a
 * web page, and schedules round queries on the handler. confirm() later uses the provider recorded
 * for that reference, and reset() clears what the page chose so the next page starts fresh.
 */
package com.transsion.ariespay.internal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.ICountryCB;
import com.transsion.ariespay.activity.WebViewActivity;
import com.transsion.ariespay.bean.AriesPayResult;
import com.transsion.ariespay.bean.Country;
import com.transsion.ariespay.bean.PayConfig;
import com.transsion.ariespay.bean.RawConfig;
import com.transsion.ariespay.bean.SPConfirmResult;
import com.transsion.ariespay.bean.SPInfo;
import com.transsion.ariespay.bean.SPQueryResult;
import com.transsion.core.CoreUtil;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.json.annotations.TserializedName;
import com.transsion.pay.PayUtil;
import com.transsion.pay.net.urlhttp.HttpCallback;
import com.transsion.pay.net.urlhttp.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pay page's core: the app's ids, the config of countries and providers (cached in
 * SharedPreferencesUtil "aries_file"), the country shown, the pay request and its round query,
 * and the listeners that hear the outcome.
 */
public class PayManager {
    /**
     * Config endpoint; the request body is ids().
     */
    static final String CONFIG_URL = "https://payment-api.example/aries-pay/config";

    /**
     * The page's callbacks for config state, all of which PayManager calls.
     */
    public interface SyncListener {
        void onSyncFail();

        void onSuccess();

        void onSyncRefresh(boolean isFirst);
    }

    /** Fields marked @TserializedName(include = false) stay out of the cached JSON. */
    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            TserializedName name = f.getAnnotation(TserializedName.class);
            return name != null && !name.include();
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private String appName;
    private String clientId;
    private String apiKey;
    private ICountryCB countryCallback;
    private SyncListener syncListener;
    /**
     * addListener refuses duplicates; listeners are called in the order they were added.
     */
    private final ArrayList<AriesPay.IPayListener> listeners = new ArrayList<>();
    private PayConfig config;
    /**
     * Blocks a second fetch while one is running; both callbacks clear it.
     */
    private boolean syncing;
    /**
     * These two start as "" and their setters turn null into "", so lookups and filters on them
     * never see null.
     */
    private String requestedCountry = "";
    private String requestedCurrency = "";
    private String selectedCurrency = "";
    /**
     * Set only by pickCountry, and it ranks below the requested country in getCurrentCountry.
     */
    private Country pickedCountry;
    /** The provider each paid reference went to, for confirm. */
    private final Map<String, SPInfo> paidProviders = new HashMap<>();
    /**
     * Bound to the main looper, so the posted onSuccess and the delayed round queries run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: the instance is created on the first getInstance, and class initialisation
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final PayManager INSTANCE = new PayManager();
    }

    private PayManager() {
    }

    public static PayManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public PayManager setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public PayManager setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayManager setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    String getAppName() {
        return appName;
    }

    String getClientId() {
        return clientId;
    }

    /**
     * The callback hears the number of this device's country (the SIM's MCC when the config has
     * it, else null) once a config is at hand; without one, this starts the sync.
     */
    public void setCountryCallback(ICountryCB countryCB) {
        countryCallback = countryCB;
        // loadConfig falls back to the cache when no config is in memory; with a config the answer
        // comes at once, and otherwise it comes through answerCountry after a successful sync.
        if (countryCB != null && loadConfig() != null) {
            answerCountry();
        } else if (countryCB != null) {
            syncConfig();
        }
    }

    private void answerCountry() {
        if (countryCallback == null) return;
        // Example: operator "12345" gives "123"; the callback hears "123" when the config has that
        // number, else null.
        Country country = config.getCountryByNumber(simMcc());
        countryCallback.onResult(country == null ? null : simMcc());
    }

    private static String simMcc() {
        String operator = PayUtil.getSimOperator(CoreUtil.getContext());
        // An operator shorter than three characters gives an empty string.
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public void setRequestedCountry(String countryCode) {
        requestedCountry = countryCode == null ? "" : countryCode;
    }

    public String getRequestedCountry() {
        return requestedCountry;
    }

    /** Kept lower-case, the way the page compares it with the providers' currencies. */
    public void setRequestedCurrency(String currency) {
        requestedCurrency = currency == null ? "" : currency.toLowerCase();
    }

    public String getRequestedCurrency() {
        return requestedCurrency;
    }

    public void setSelectedCurrency(String currency) {
        selectedCurrency = currency;
    }

    String getSelectedCurrency() {
        return selectedCurrency;
    }

    public void addListener(AriesPay.IPayListener listener) {
        // contains uses equals, so an equal listener counts as a duplicate.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AriesPay.IPayListener listener) {
        listeners.remove(listener);
    }

    /** A copy, so a listener may remove itself while it hears. */
    public ArrayList<AriesPay.IPayListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * A page's listener: a config at hand is shown through onSuccess once the page has bound its
     * views' listeners, and the sync starts.
     */
    public void setSyncListener(final SyncListener listener) {
        syncListener = listener;
        if (listener == null) return;
        if (loadConfig() != null) {
            // Posted, not called directly, so onSuccess runs after the caller returns and the page
            // has bound its views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
        // The sync runs even when a config was shown; a newer config arrives through
        // onSyncRefresh(false).
        syncConfig();
    }

    public PayConfig getConfig() {
        return config;
    }

    private PayConfig loadConfig() {
        if (config == null) {
            // The cache is parsed only while config is null; reset() nulls it, so each new page
            // reads the cache again.
            String cached = SharedPreferencesUtil.getInstance("aries_file").getString("aries_config");
            if (!TextUtils.isEmpty(cached)) {
                config = gson.fromJson(cached, PayConfig.class);
            }
        }
        return config;
    }

    /**
     * The requested country, else the one picked on the page, else the SIM's; null when the config
     * has none of them.
     */
    public Country getCurrentCountry() {
        if (config == null) return null;
        // A requested country that the config has wins over the page's pick, so the pick only
        // counts when no requested country matches.
        Country requested = config.getCountryByNumber(requestedCountry);
        if (requested != null) {
            return requested;
        }
        if (pickedCountry != null) {
            return pickedCountry;
        }
        return config.getCountryByNumber(simMcc());
    }

    /** A pick on the page's country list: it becomes the current country and the page shows it. */
    public void pickCountry(Country country) {
        // onSuccess is called synchronously here, not posted, so the page redraws before this
        // returns.
        pickedCountry = country;
        if (syncListener != null) {
            syncListener.onSuccess();
        }
    }

    /**
     * Fetches the config; the first one the page gets arrives through onSyncRefresh(true), a
     * newer one for a config already shown through onSyncRefresh(false) and is only cached. A
     * failed fetch with no config at hand gives onSyncFail.
     */
    public void syncConfig() {
        // A call while a fetch is running is dropped, not queued.
        if (syncing) return;
        syncing = true;
        // Decided before the request: true only when neither memory nor the cache held a config.
        final boolean first = loadConfig() == null;
        HttpClient.post(CONFIG_URL, gson.toJson(ids()), null, new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String json) {
                syncing = false;
                RawConfig raw = null;
                try {
                    raw = gson.fromJson(json, RawConfig.class);
                } catch (Exception e) {
                    PayLog.logger.d("config: " + e.getMessage());
                }
                // A parse failure, a non-200 status or missing data all go to onError; the code is
                // 0 when nothing was parsed.
                if (raw == null || raw.status != 200 || raw.data == null) {
                    onError(raw == null ? 0 : raw.status, json);
                    return;
                }
                PayConfig fresh = toPayConfig(raw.data);
                // The cache is updated every time, even when an open page keeps its older config.
                SharedPreferencesUtil.getInstance("aries_file").putString("aries_config", gson.toJson(fresh));
                // A page keeps the config it shows; the next page reads the newer one from the cache.
                if (first || syncListener == null) {
                    // Example: with a page open showing a config (first false, listener set), the
                    // in-memory config stays as it is; with no page listening, it is replaced too.
                    config = fresh;
                }
                if (syncListener != null) {
                    syncListener.onSyncRefresh(first);
                }
                // Answers from the in-memory config, which can be the older one while a page is
                // open.
                answerCountry();
            }

            @Override
            public void onError(int code, String msg) {
                syncing = false;
                PayLog.logger.d("config failed: " + code + " " + msg);
                // Once a config is at hand, a failed fetch is only logged.
                if (config == null && syncListener != null) {
                    syncListener.onSyncFail();
                }
            }
        });
    }

    /** A Country per country entry; each provider becomes an SPInfo in every country it names. */
    private static PayConfig toPayConfig(RawConfig.DataBean data) {
        PayConfig payConfig = new PayConfig();
        payConfig.lastUpTime = data.lastUpTime;
        payConfig.invalidTime = data.invalidTime;
        // Countries are built first so providers can find them by number. A provider naming a
        // country that is not in the list is skipped for that country, and a provider naming two
        // countries becomes two separate SPInfo objects.
        for (RawConfig.DataBean.CountryListBean c : data.countryList) {
            payConfig.countries.add(new Country(c.number, c.name, c.icon));
        }
        for (RawConfig.DataBean.SpInfoListBean sp : data.spInfoList) {
            for (RawConfig.DataBean.SpInfoListBean.CountryBean c : sp.country) {
                Country country = payConfig.getCountryByNumber(c.number);
                if (country != null) {
                    country.spInfos.add(new SPInfo(sp));
                }
            }
        }
        return payConfig;
    }

    private Map<String, Object> ids() {
        // LinkedHashMap keeps the JSON keys in insertion order; each call returns a new map, so
        // callers can add their own fields.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appName", appName);
        body.put("clientId", clientId);
        body.put("apiKey", apiKey);
        return body;
    }

    /**
     * Asks the current provider for the payment. The input is saved for the country and provider,
     * every listener hears onStart, a web page of the provider opens with onPayProcess, and the
     * round query decides onPayResult or onPayFail.
     */
    public void pay(String account, String phone, final String reference, final double amount, String rawPhone) {
        Country country = getCurrentCountry();
        final SPInfo sp = country.getCurrentSP();
        // Stored in "aries_account_file" under the country name plus the spId, as the account and
        // the raw phone joined by a tab.
        SharedPreferencesUtil.getInstance("aries_account_file").putString(country.name + sp.spId, account + "\t" + rawPhone);
        Map<String, Object> body = ids();
        body.put("account", account);
        body.put("phone", phone);
        body.put("reference", reference);
        body.put("amount", amount);
        body.put("currency", selectedCurrency);
        body.put("spId", sp.spId);
        // Only the first of the country's numbers is sent.
        body.put("country", country.numbers.get(0));
        HttpClient.post(sp.payUrl, gson.toJson(body), null, new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String json) {
                AriesPayResult result = null;
                try {
                    result = gson.fromJson(json, AriesPayResult.class);
                } catch (Exception e) {
                    PayLog.logger.d("pay: " + e.getMessage());
                }
                if (result == null || result.status != 200 || result.data == null) {
                    // Code -2 with the raw body when nothing was parsed, otherwise the server's
                    // status and message.
                    onError(result == null ? -2 : result.status, result == null ? json : result.message);
                    return;
                }
                // Recorded before the listeners hear onStart, so a listener may call confirm for
                // this reference right away.
                paidProviders.put(reference, sp);
                for (AriesPay.IPayListener listener : getListeners()) {
                    listener.onStart(result.status, reference, result.message);
                }
                // The web page opens only when the reply has a webUrl; the round query starts
                // either way.
                if (!TextUtils.isEmpty(result.data.webUrl)) {
                    for (AriesPay.IPayListener listener : getListeners()) {
                        listener.onPayProcess(result.data.roundStatus, reference, result.data.webUrl, amount);
                    }
                    Intent page = new Intent(CoreUtil.getContext(), WebViewActivity.class);
                    page.putExtra("pay_web_url", result.data.webUrl);
                    // Needed because the context used here need not be an Activity.
                    page.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreUtil.getContext().startActivity(page);
                }
                // The first query is scheduled for second roundSt.
                roundQuery(sp, result.data.orderId, reference, sp.roundSt);
            }

            @Override
            public void onError(int code, String msg) {
                for (AriesPay.IPayListener listener : getListeners()) {
                    listener.onPayFail(code, msg, "pay");
                }
            }
        });
    }

    /** Asks roundUrl about the order at second `at`, then every roundIt seconds until roundEt. */
    private void roundQuery(final SPInfo sp, final String orderId, final String reference, final int at) {
        // Each query first waits: roundSt seconds before the first query (when at equals roundSt),
        // then roundIt seconds before each later one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> body = ids();
                body.put("orderId", orderId);
                body.put("reference", reference);
                HttpClient.post(sp.roundUrl, gson.toJson(body), null, new HttpCallback.StringCallback() {
                    @Override
                    public void onSuccess(String json) {
                        SPQueryResult result = null;
                        try {
                            result = gson.fromJson(json, SPQueryResult.class);
                        } catch (Exception e) {
                            PayLog.logger.d("round: " + e.getMessage());
                        }
                        if (result == null || result.status != 200 || result.data == null) {
                            // Unparsable replies, non-200 replies and unpaid orders all go through
                            // onError, so all of them are retried.
                            onError(result == null ? 0 : result.status, json);
                        } else if (result.data.status == 1) {
                            for (AriesPay.IPayListener listener : getListeners()) {
                                listener.onPayResult(result.data.status, reference, result.data.orderId, result.data.amount);
                            }
                        } else if (result.data.status != 0) {
                            for (AriesPay.IPayListener listener : getListeners()) {
                                listener.onPayFail(result.data.status, result.message, "round");
                            }
                        } else {
                            onError(0, "unpaid");
                        }
                    }

                    /** Not paid yet: asked again after roundIt, or failed once roundEt is passed. */
                    @Override
                    public void onError(int code, String msg) {
                        // Example: with roundSt 5, roundIt 3 and roundEt 14, queries run at 5, 8,
                        // 11 and 14; after a miss at 14, 17 is past 14, so the listeners hear
                        // onPayFail.
                        if (at + sp.roundIt <= sp.roundEt) {
                            roundQuery(sp, orderId, reference, at + sp.roundIt);
                        } else {
                            for (AriesPay.IPayListener listener : getListeners()) {
                                listener.onPayFail(code, "Payment not confirmed in time", "round");
                            }
                        }
                    }
                });
            }
        }, (at == sp.roundSt ? sp.roundSt : sp.roundIt) * 1000L);
    }

    /** Tells the provider that paid this order that the app has delivered it. */
    public void confirm(final String orderNo, String paymentId) {
        // Only references paid through pay() in this process are known. Entries are never removed,
        // so confirming the same reference twice sends the request twice.
        SPInfo sp = paidProviders.get(orderNo);
        if (sp == null) {
            PayLog.logger.d("confirm: no payment for " + orderNo);
            return;
        }
        Map<String, Object> body = ids();
        body.put("reference", orderNo);
        body.put("paymentId", paymentId);
        HttpClient.post(sp.confirmUrl, gson.toJson(body), null, new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String json) {
                SPConfirmResult result = gson.fromJson(json, SPConfirmResult.class);
                PayLog.logger.d("confirm " + orderNo + ": " + result.status + " " + result.message);
            }

            @Override
            public void onError(int code, String msg) {
                PayLog.logger.d("confirm " + orderNo + " failed: " + code + " " + msg);
            }
        });
    }

    /** The page closed: what it asked for and picked is forgotten, and the next page loads the cached config. */
    public void reset() {
        // Ids, listeners and paid providers are kept, so confirm still works after the page
        // closes.
        config = null;
        requestedCountry = "";
        requestedCurrency = "";
        selectedCurrency = "";
        pickedCountry = null;
    }
}
