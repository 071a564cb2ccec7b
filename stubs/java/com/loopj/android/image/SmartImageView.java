/*
 * Stand-in for the android-smart-image-view library's com.loopj.android.image.SmartImageView.
 * Why: not served by any reachable registry. An ImageView that shows a loading image, fetches an
 * image URL on a background thread (through WebImageCache), and then shows the image on the UI
 * thread, or the fallback image when the URL cannot be loaded.
 */
package com.loopj.android.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    /** The URL last asked for; a finished load for an older URL is dropped. */
    private String currentUrl;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(final String url, final int fallbackResource, int loadingResource) {
        currentUrl = url;
        setImageResource(loadingResource);
        final WebImageCache cache = new WebImageCache(getContext());
        LOADER.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = cache.get(url);
                    if (bitmap == null) {
                        byte[] data = download(url);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) cache.put(url, data);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w("SmartImageView", "could not load " + url + ": " + e);
                }
                final Bitmap result = bitmap;
                post(new Runnable() {
                    public void run() {
                        // A stale result is dropped here; the library cancels the earlier task
                        // instead, but here that download still runs.
                        if (url == null ? currentUrl != null : !url.equals(currentUrl)) return;
                        if (result != null) setImageBitmap(result);
                        else setImageResource(fallbackResource);
                    }
                });
            }
        });
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
