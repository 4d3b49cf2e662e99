/*
 * Uploads stored network tasks one at a time from a main-thread Handler. uploadPending loads every
 * TaskRecord, converts the records to tasks and starts with the last one. Each upload first marks
 * its id as pending. A successful response deletes the row and ends the pass. A failed response or
 * missing network unmarks the id and moves to the previous task, and past the first task a delayed
 * message starts a new pass. addTask saves a record and posts an immediate message, so new tasks
 * trigger a pass.
 */
package com.transsion.queue.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.GlobalCache;
import com.transsion.pay.PayUtil;
import com.transsion.pay.net.HttpClient;
import com.transsion.pay.net.HttpPayload;
import com.transsion.queue.database.local.QueueDbManager;
import com.transsion.queue.database.local.model.BaseRecord;
import com.transsion.queue.database.local.model.TaskRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskUploader {

    /**
     * Ids (createTime strings) of uploads in flight; while this is non-empty, uploadPending only
     * reschedules itself.
     */
    private List<String> pendingIds = new ArrayList();

    private Map<String, String> pendingParams = new HashMap<String, String>();
    private int retryCount = 0;
    private final int MSG_SCHEDULE = 2;
    private final int MSG_IDLE = 0;
    private final int MSG_UPLOAD = 1;
    private final int MSG_RETRY = 3;

    /**
     * The message type is never inspected, so every message, whether immediate or delayed, runs
     * uploadPending on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            uploadPending();
        }
    };
    private boolean initialized = false;


    /**
     * 获取单例
     */

    private static class InstanceHolder {
        private static final TaskUploader INSTANCE = new TaskUploader();
    }

    public static TaskUploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private synchronized void uploadTaskAt(List<Task> tasks, int at) {
        TaskParams params = tasks.get(at).params;
        String id = tasks.get(at).createTime + "";
        // A task without a method is skipped silently and the walk ends here, without scheduling
        // another pass.
        if (TextUtils.isEmpty(params.method)) {
            return;
        }
        Log.d("morstatistics", "checkTaskId:" + id);
        // An id already in flight stops the walk, so the same task is not sent twice.
        if (!tryMarkPending(id)) {
            return;
        }
        Log.d("morstatistics", "executeNetTask:" + id);
        uploadTask(params, id, tasks, at);
    }

    private void uploadTask(TaskParams params, String id, List<Task> tasks, int at) {
        // Without network the id is unmarked and the walk moves on to the previous task, so with
        // no connection it reaches index 0 and schedules a retry after the task's speedSecond.
        if (!PayUtil.isNetworkAvailable(GlobalCache.getInstance().context)) {
            pendingIds.remove(id);
            uploadFrom(tasks, at, params.speedSecond);
            return;
        }

        String url = params.url;
        Map query = params.getQuery();
        Map headers = params.getHeaders();
        final String json = params.body;
        Log.i("TranssionStatistics", "startupload:paramJson");
        HttpClient.HttpCallback callback = new HttpClient.HttpCallback() {
            @Override
            protected void onResult(HttpPayload result) {
                super.onResult(result);
                // A null payload is treated as a failure: the id is unmarked and the walk
                // continues backward from this index.
                if (result == null) {
                    Log.i("TranssionStatistics", "onPostGet: upload complete11:");
                    pendingIds.remove(id);
                    uploadFrom(tasks, at, params.speedSecond);
                } else {
                    // Any non-null payload counts as success; the row is deleted by its id, and no
                    // further task is started in this pass.
                    removeTask(id);
                    Log.i("TranssionStatistics", "onPostGet: upload complete:" + (query == null ? "" : query.toString()) + ",json:" + json);
                }
            }
        };
        // An empty body sends a GET with the query map; otherwise a POST sends the body and
        // headers, and the query map is not sent.
        if (TextUtils.isEmpty(json)) {
            HttpClient.get(url, query, callback);
        } else {
            HttpClient.post(url, json, headers, callback);
        }
    }

    /**
     * at is one past the index to upload next; for example at = 3 uploads index 2, at = 0
     * schedules a delayed pass, and -10 means start from the end.
     */
    private synchronized void uploadFrom(List<Task> tasks, int at, long speedSecond) {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        if (at == -10) {
            at = tasks.size();
        }
        if (at <= 0) {
            sendDelayedUpload(speedSecond);
        } else {
            uploadTaskAt(tasks, at - 1);
        }
    }

    private synchronized boolean tryMarkPending(String id) {
        if (pendingIds.contains(id)) {
            return false;
        }
        pendingIds.add(id);
        return true;
    }

    private void sendDelayedUpload(long second) {
        if (handler == null) {
            return;
        }
        // A delay of zero or less falls back to 5000 ms; otherwise seconds become milliseconds, so
        // 30 becomes 30000 ms.
        handler.sendEmptyMessageDelayed(MSG_SCHEDULE, second <= 0 ? 5000 : (second * 1000));
    }

    private TaskUploader() {

    }

    public synchronized void uploadPending() {
        if (pendingIds.size() > 0) {
            // A pass is still running, so this retries in 5 seconds instead of starting a second
            // walk.
            sendDelayedUpload(0);
            return;
        }
        List<TaskRecord> records = QueueDbManager.getInstance().queryAll(TaskRecord.class);
        if (records != null && records.size() > 0) {
            List<Task> tasks = TaskConverter.toTasks(records);
            // toTasks may return null, which uploadFrom ignores; the initial delay 0 means a
            // 5-second retry once the walk reaches the start.
            uploadFrom(tasks, -10, 0);
        }

    }

    /**
     * 添加任务
     *
     * @param item 待上报的任务
     */
    public void addTask(Task item) {
        Log.i("morstatistics", "addTask:" + item.createTime);
        // Local tasks convert to null here, and the save call receives that null.
        BaseRecord record = TaskConverter.toRecord(item);
        QueueDbManager.getInstance().save(record);
        triggerUpload();
    }

    /**
     * 启动上报任务
     */
    public void triggerUpload() {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(MSG_UPLOAD);
    }

    /**
     * id is the createTime string, which matches the row id written by TaskConverter.
     */
    public synchronized void removeTask(String id) {
        QueueDbManager.getInstance().deleteById(id);
        pendingIds.remove(id);
    }

    public void init(Context context) {
        QueueDbManager.getInstance().init(context);
        initialized = true;
    }
}
