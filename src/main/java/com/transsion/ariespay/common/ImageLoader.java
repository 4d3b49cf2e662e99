/*
 * One shared loader that keeps an in-memory map from URL to bitmap, with nothing ever evicted.
 * display tags the view with the URL and shows the cached bitmap, or clears the view when there is
 * none. It then downloads and decodes an uncached URL, caches the result, and applies it only if
 * the view's tag still equals that URL.
 */
package com.transsion.ariespay.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.transsion.ariespay.activity.RecyclingImageView;
import com.transsion.ariespay.internal.PayLog;
import com.transsion.pay.net.urlhttp.HttpCallback;
import com.transsion.pay.net.urlhttp.HttpClient;
import com.transsion.pay.net.urlhttp.HttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows icons by URL: each is downloaded once and kept. A view that was given another URL in the
 * meantime keeps its new icon.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    private final Map<String, Bitmap> icons = new HashMap<>();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void display(final RecyclingImageView view, final String url) {
        // The tag records the view's latest request; the callback compares it, so a recycled row
        // never receives the icon of the row it used to be.
        view.setTag(url);
        Bitmap icon = url == null ? null : icons.get(url);
        // A null icon clears the image, so a reused view does not show its previous icon while the
        // new one loads.
        view.setImageBitmap(icon);
        // An icon that is already cached, or an empty URL, needs no request.
        if (icon != null || TextUtils.isEmpty(url)) {
            return;
        }
        HttpClient.get(url, null, null, new HttpCallback<Bitmap>() {
            @Override
            public Bitmap parseResponse(HttpResponse httpResponse) {
                return BitmapFactory.decodeStream(httpResponse.inputStream);
            }

            @Override
            public void onSuccess(Bitmap data) {
                // A body that does not decode caches nothing, so the next display of that URL
                // tries the download again.
                if (data == null) return;
                icons.put(url, data);
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(data);
                }
            }

            @Override
            public void onError(int code, String msg) {
                PayLog.logger.d("icon " + url + ": " + code);
            }
        });
    }
}
