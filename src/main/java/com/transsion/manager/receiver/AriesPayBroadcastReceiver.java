/*
 * On a connectivity change that leaves a network available, initializes the task uploader with the
 * context and triggers an upload; other actions are only logged.
 */
package com.transsion.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.transsion.manager.utils.AriesUtils;
import com.transsion.queue.task.TaskUploader;

public class AriesPayBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("AriesBroadcastReceiver", "receive:action:" + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (AriesUtils.isNetworkAvailable(context)) {//网络可用了
                // init runs before triggerUpload on every such broadcast, so the uploader has a
                // context even if nothing initialized it earlier.
                TaskUploader.getInstance().
                        init(context);
                TaskUploader.getInstance().triggerUpload();
            }
        }
    }
}
