/*
 * Sends a pre-order request for an H5 payment and passes the outcome to a ChannelCallback.
 * submitPreOrder builds a JSON body from the PayRequest and posts it to a test or production
 * endpoint, chosen by GlobalCache.testMode. A transport error becomes code 404 "netError", a reply
 * whose status is not 200 passes on its code and message, and a reply that cannot be parsed
 * becomes -1 "server error". paramsForLog makes the logged parameters leave out the api key.
 */
package com.transsion.proxy.channel.paynicornh5;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.GlobalCache;
import com.transsion.pay.net.urlhttp.HttpCallback;
import com.transsion.pay.net.urlhttp.HttpClient;
import com.transsion.proxy.bean.PayRequest;
import com.transsion.proxy.channel.ChannelCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PreOrderRequester {

    public void submitPreOrder(final PayRequest request, String sdkVersion, final ChannelCallback callback) {
        final JSONObject params = new JSONObject();
        try {
            params.put("money", request.amount);
            // A non-numeric order number throws here, and the catch below only prints it, so the
            // request is still sent with only the fields put before this one.
            params.put("orderNum", Long.parseLong(request.statistics.orderNum));
            params.put("mcc", request.mcc);
            String apId = request.statistics.apid;
            // A non-empty customApiKey in GlobalCache takes the place of the request's apid.
            if (!TextUtils.isEmpty(GlobalCache.getInstance().customApiKey)) {
                apId = GlobalCache.getInstance().customApiKey;
            }
            params.put("apId", apId);
            params.put("cpId", request.statistics.cpid);
            params.put("apiKey", request.statistics.appid);
            params.put("ariesVersion", request.statistics.sdkVersion);
            params.put("paynicornVersion", sdkVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-type", "application/json");
        Log.i("PaySdk", "preorderparam:" + paramsForLog(params));
        // The body is the JSON text sent as-is with a JSON content type, and the test flag picks
        // the endpoint.
        HttpClient.post(GlobalCache.getInstance().testMode ? "https://test.payment-api.example/aries-data/online/pay-h5" : "https://payment-api.example/aries-data/online/pay-h5", params.toString(), headerMap, new HttpCallback.StringCallback() {
            @Override
            public void onError(int code, String response) {
                Log.i("PaySdk", "preorderfail:" + response + ",param:" + paramsForLog(params));
                callback.onFailure(404, "netError");
            }

            @Override
            public void onSuccess(String json) {
                Log.i("PaySdk", "preorderh5success:" + request.testMode + ",,," + json);
                try {
                    JSONObject object = new JSONObject(json);
                    // On status 200 the caller gets the raw JSON string. A missing status, code or
                    // message key throws and ends in the -1 "server error" failure.
                    if (object.getInt("status") != 200) {
                        callback.onFailure(object.getInt("code"), object.getString("message"));
                    } else {
                        callback.onSuccess(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(-1, "server error");
                }
            }
        });

    }

    // Copy of the request parameters without the api key, for logging
    private static String paramsForLog(JSONObject params) {
        try {
            // Working on a copy made by re-parsing the JSON keeps remove() from changing the
            // params that are sent.
            JSONObject copy = new JSONObject(params.toString());
            copy.remove("apiKey");
            return copy.toString();
        } catch (Exception e) {
            // A failed copy logs an empty string instead of the parameters.
            return "";
        }
    }

}
