/*
 * Reads the device's advertising id from Google Play services over a bound service.
 * fetchAdvertisingId runs queryAdvertisingId on a fresh single-thread executor. The query binds to
 * the service, blocks on AdIdServiceConnection until the binder arrives, calls it through
 * AdIdBinderProxy and unbinds. The result is kept in a static field shared by all calls and
 * reported to the callback on the main thread.
 */
package com.transsion.pay.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.utils.AriesUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class AdIdFetcher {
    /**
     * Shared cache, written by each query and read by notifyResult when it runs rather than when
     * it was created.
     */
    private static String advertisingId;

    public static void fetchAdvertisingId(final Context context, final AdIdCallback callback) {
        final Runnable notifyResult = new Runnable() {
            @Override
            public void run() {
                callback.onResult(advertisingId);
            }
        };
        // A cached id is reported at once; the query below still runs and reports again with the
        // value it stores.
        if (!TextUtils.isEmpty(advertisingId)) {
            AriesUtils.runOnMainThread(notifyResult);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    advertisingId = queryAdvertisingId(context.getApplicationContext());
                    Log.e("MainActivity", "adid:  " + advertisingId);
                    AriesUtils.runOnMainThread(notifyResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed query, such as one where the Play Store package is absent, reports
                    // null, which AdIdFetchCallback treats as a missing id.
                    callback.onResult(null);
                }
            }
        });
        // The thread ends once the query is done.
        executor.shutdown();
    }

    private static String queryAdvertisingId(Context context) throws Exception {
        // takeBinder blocks until onServiceConnected runs, and Android delivers that callback on
        // the main thread, so the blocking query must run on another thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return "Cannot call in the main thread, You must call in the other thread";
        } else {
            // Throws NameNotFoundException when the Play Store package is absent, which ends the
            // query before any bind.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdIdServiceConnection serviceConnection = new AdIdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // If binding is refused, an empty string is returned.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                // unbindService in finally releases the binding even when the transaction throws.
                try {
                    return new AdIdBinderProxy(serviceConnection.takeBinder()).getAdvertisingId();
                } finally {
                    context.unbindService(serviceConnection);
                }
            } else {
                return "";
            }
        }
    }

    private static final class AdIdServiceConnection implements ServiceConnection {
        /**
         * Capacity one: the binder from onServiceConnected waits here until takeBinder removes it.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        boolean bound = false;

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }

        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // Single use: a second call throws IllegalStateException, so each query creates its
            // own connection.
            if (!this.bound) {
                this.bound = true;
                return this.binderQueue.take();
            } else {
                throw new IllegalStateException();
            }
        }
    }

    private static final class AdIdBinderProxy implements IInterface {
        private IBinder remote;

        public AdIdBinderProxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return this.remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Flags 0 make the call synchronous, so reply holds the answer when transact
                // returns; readException rethrows any exception the service wrote.
                this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                // Both parcels are returned to the pool even when the transaction fails.
                reply.recycle();
                data.recycle();
            }

            return result;
        }
    }

    public interface AdIdCallback {
        void onResult(String adId);
    }

}
