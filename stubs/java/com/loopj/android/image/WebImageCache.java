/*
 * Stand-in for the android-smart-image-view library's com.loopj.android.image.WebImageCache.
 * Why: not served by any reachable registry. A small disk cache of downloaded images in the app's
 * cache folder, one file per URL named by the MD5 of the URL; SmartImageView reads and fills it.
 */
package com.loopj.android.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WebImageCache {

    private final File dir;

    public WebImageCache(Context context) {
        dir = new File(context.getCacheDir(), "web_image_cache");
        dir.mkdirs();
    }

    /** The cached image of the URL, or null when there is none. */
    Bitmap get(String url) {
        // Unlike the library, there is no in-memory layer, so every hit decodes the file again.
        File file = fileOf(url);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Stores the image's encoded bytes as downloaded. */
    void put(String url, byte[] data) throws IOException {
        dir.mkdirs();
        OutputStream out = new FileOutputStream(fileOf(url));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public void remove(String url) {
        if (url != null) fileOf(url).delete();
    }

    private File fileOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) name.append(String.format("%02x", b & 0xff));
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
