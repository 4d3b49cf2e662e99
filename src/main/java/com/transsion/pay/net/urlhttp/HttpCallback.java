/*
 * Turns a finished HTTP exchange into a typed result and hands it to the main thread. A worker
 * thread calls deliverSuccess or deliverError. deliverSuccess runs the subclass's parseResponse on
 * that worker and falls back to deliverError if parsing throws. Both then post the final onSuccess
 * or onError through one Handler shared by every callback, and StringCallback reads the body as
 * UTF-8 text.
 */
package com.transsion.pay.net.urlhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class HttpCallback<T> {

    /**
     * Static, so it is created once when the class loads; tying it to the main looper makes every
     * posted onSuccess and onError run on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract T parseResponse(HttpResponse httpResponse);

    public abstract void onSuccess(T data);

    public abstract void onError(int code, String msg);

    //string type request result
    public abstract static class StringCallback extends HttpCallback<String> {
        @Override
        public String parseResponse(HttpResponse httpResponse) {
            try {
                String body = readStream(httpResponse.inputStream);
                // readStream signals failure with null; turning that into a RuntimeException lets
                // deliverSuccess catch it and report onError with status 0 and the message
                // "failure".
                if (body == null) throw new IOException("failure");
                return body;
            } catch (Exception e) {
                throw new RuntimeException("failure");
            }
        }
    }

    /**
     * Each line gets a trailing newline, so "a\r\nb" becomes "a\nb\n" and an empty stream gives
     * "". Any read error returns null instead of throwing.
     */
    private static String readStream(InputStream ins) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(ins, "utf-8"));
            StringBuilder result = new StringBuilder();
            String s;
            while ((s = in.readLine()) != null) {
                result.append(s + "\n");
            }
            ins.close();
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the message from the success body first, then the error body, then the exception's
     * message, and otherwise uses an empty string. The stream is read here on the calling thread;
     * only onError is posted.
     */
    void deliverError(final HttpResponse response) {
        final String msg;
        if (response.inputStream != null) {
            msg = readStream(response.inputStream);
        } else if (response.errorStream != null) {
            msg = readStream(response.errorStream);
        } else if (response.exception != null) {
            msg = response.exception.getMessage();
        } else {
            msg = "";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(response.statusCode, msg);
            }
        });
    }

    /**
     * The response is parsed before posting, so parsing never blocks the main thread. If
     * parseResponse throws, onError is posted instead, with status 0 and the exception's message.
     */
    void deliverSuccess(HttpResponse httpResponse) {
        final T t;
        try {
            t = parseResponse(httpResponse);
        } catch (RuntimeException e) {
            HttpResponse failed = new HttpResponse();
            failed.exception = e;
            deliverError(failed);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(t);
            }
        });
    }
}
