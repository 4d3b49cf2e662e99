/*
 * Builds tasks to be queued for upload. createTaskFromJson pulls the request body and timing
 * values out of a JSON string and forwards them to createTask as a POST. createTask stamps the
 * creation time and chooses the type from the URL: an empty URL gives a local task with no params,
 * otherwise a network task whose query and header maps are flattened into strings.
 */
package com.transsion.queue.task;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class TaskFactory {

    public static Task createTaskFromJson(String url, String json, Map params, Map<String, String> headers) {
        // These defaults survive any parse failure: an empty body and zero times.
        String jsonStr = "";
        long startTime = 0;
        long speedTime = 0;
        long endTime = 0;
        try {
            JSONObject jsonObj = new JSONObject(json);
            try {
                // "normal" is tried first as an object and serialized back to text; if it is not
                // an object, the catch reads it as a string instead.
                jsonStr = jsonObj.getJSONObject("normal").toString();
            } catch (Exception e) {
                e.printStackTrace();
                // "normal" 不是对象时按字符串读取
                jsonStr = jsonObj.getString("normal");
            }
            // If "query" or one of its fields is missing, the outer catch keeps the body already
            // read and leaves the remaining times at 0.
            JSONObject queryObj = jsonObj.getJSONObject("query");
            startTime = queryObj.getLong("startSecond");
            speedTime = queryObj.getLong("speedSecond");
            endTime = queryObj.getLong("endSecond");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // endSecond in the JSON is a duration in seconds and becomes an absolute millisecond time;
        // for example 60 with a current time of T gives T + 60000, while start and speed pass
        // through unchanged.
        return createTask(url, "POST", jsonStr, params, headers, startTime, speedTime, System.currentTimeMillis() + endTime * 1000);
    }

    public static Task createTask(String url, String method, String body, Map<String, String> params, Map<String, String> headers, long startSecond, long speedSecond, long endSecond) {
        Task task = new Task();
        task.createTime = System.currentTimeMillis();
        // A null or empty URL makes a local task without params or timings, and TaskConverter
        // later refuses to store it.
        if (TextUtils.isEmpty(url)) {
            task.type = "TYPE_LOCAL";
        } else {
            task.type = "TYPE_NET";
            TaskParams taskParams = new TaskParams();
            taskParams.url = url;
            taskParams.method = method;
            taskParams.startSecond = startSecond;
            taskParams.speedSecond = speedSecond;
            taskParams.endSecond = endSecond;
            task.startSecond = startSecond;
            task.speedSecond = speedSecond;
            task.endSecond = endSecond;
            taskParams.setQuery(params);
            taskParams.setHeaders(headers);
            taskParams.body = body;
            task.params = taskParams;
        }
        // createTime is in milliseconds and serves later as the stored row id and the upload id.
        Log.d("morstatistics", "fillTask:" + task.createTime);
        return task;
    }

}
