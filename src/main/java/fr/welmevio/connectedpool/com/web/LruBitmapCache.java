/*
 * Holds decoded bitmaps in memory for Volley's ImageLoader, capped at one eighth of the maximum
 * heap. The cap and every entry size are counted in kilobytes, so a 256 MB heap gives 262144 / 8 =
 * 32768 KB.
 */
package fr.welmevio.connectedpool.com.web;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

import fr.welmevio.connectedpool.data_model.App;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static int getDefaultLruCacheSize(App app) {
        return (int)(Runtime.getRuntime().maxMemory()/1024 )/8;
    }

    public LruBitmapCache(App app) {
        this(getDefaultLruCacheSize(app));
    }

    private LruBitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per row times rows, in KB, the same unit as the cap. A 100x100 ARGB_8888 bitmap
        // counts 400 * 100 / 1024 = 39.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String urlSSsize) {
        return this.get(urlSSsize);
    }

    public String getCachedKey(String url) {
        return new StringBuilder(url.length() + 12).append("#W").append(0)
                .append("#H").append(0).append("#S7").append(url).toString();
    }

    @Override
    public void putBitmap(String urlSSsize, Bitmap bitmap) {
        this.put(urlSSsize, bitmap);
    }

}
