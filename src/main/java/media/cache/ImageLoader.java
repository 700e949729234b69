/*
 * Loads a bitmap for a URL through the shared image cache, downloads it over HTTP on a miss, and
 * reports the result to a callback. A download opens two connections. The first decodes only the
 * image bounds to pick a power-of-two sample size for the requested dimensions; the second decodes
 * the pixels at that sample size. loadInBackground queues work on one shared single-thread
 * executor, so background loads run one at a time in submission order.
 */
package media.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.mce.MediaManager;

import app.net.Logger;

import network.ConnectionHelper;

public abstract class ImageLoader {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Returns 1 when either requested dimension is -1, meaning no size was given. Otherwise, when
     * the requested height exceeds the width, the larger image side is checked against reqHeight
     * and the smaller against reqWidth; in the other case it is the reverse. The sample doubles
     * while both half-sides, divided by it, still exceed their targets. Example: a 4000x3000 image
     * requested at 800 wide by 600 high gives halves 1500 and 2000. The loop goes 1, 2, 4 and
     * stops because 375 is not above 600, so 4 decodes at 1000x750.
     */
    private static int computeSampleSize(String imageUrl, int reqWidth, int reqHeight) throws IOException {
        InputStream is = null;
        // decode only the bounds to get the image size

        URLConnection connection = new URL(imageUrl).openConnection();
        ConnectionHelper.prepare(connection);
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        conn.connect();

        try {
            is = ConnectionHelper.getInputStream(conn);
        } catch (IOException e) {
            // If the response stream cannot be obtained, the connection is closed before the error
            // propagates to downloadBitmap.
            conn.disconnect();
            throw e;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, and this
        // first connection is closed right after.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        conn.disconnect();
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqHeight != -1 && reqWidth != -1) {
            int shortSide = reqHeight > reqWidth ? Math.max(height, width) : Math.min(height, width);
            int longSide = reqHeight > reqWidth ? Math.min(options.outHeight, options.outWidth) : Math.max(options.outHeight, options.outWidth);

            if (shortSide > reqHeight || longSide > reqWidth) {
                final int halfShort = shortSide / 2;
                final int halfLong = longSide / 2;

                while ((halfShort / inSampleSize) > reqHeight
                    && (halfLong / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    private static Bitmap downloadBitmap(String imageUrl, int width, int height) {
        HttpURLConnection conn = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Measuring needs its own request, so each download fetches the URL twice. An
            // IOException from that request is caught below like a download failure and yields
            // null.
            options.inSampleSize = computeSampleSize(imageUrl, width, height);
            options.inJustDecodeBounds = false;

            URLConnection connection = new URL(imageUrl).openConnection();
            ConnectionHelper.prepare(connection);
            conn = (HttpURLConnection) connection;
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            InputStream is = ConnectionHelper.getInputStream(conn);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            Logger.debug("MediaManager", "Downloaded image: " + bitmap);
            return bitmap;
        } catch (IOException e) {
            Logger.errorWithCause("MediaManager", "Failed to download image from " + imageUrl, e);
            return null;
        } finally {
            // Runs on success and on failure, closing the second connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static public void loadInBackground(final String imageUrl, final Point size, final MediaManager.ImageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadAndNotify(imageUrl, size, callback);
            }
        });
    }

    static public void loadAndNotify(String imageUrl, Point size, MediaManager.ImageCallback callback) {
        Logger.debug("MediaManager", "Loader getting " + imageUrl);
        // false lets non-persistent levels answer too. A miss leads to a download, and only a
        // non-null result is stored back in the cache.
        Bitmap bitmap = MediaManager.getImageCache().get(imageUrl, false);
        if (bitmap == null) {
            Logger.debug("MediaManager", "Loader couldn't find stored image in cache for  " + imageUrl);
            bitmap = downloadBitmap(imageUrl, size != null ? size.x : -1, size != null ? size.y : -1);
            if (bitmap != null) {
                MediaManager.getImageCache().put(imageUrl, bitmap, false);
            }
            Logger.debug("MediaManager", "Image downloaded from " + imageUrl);
        }
        else {
            Logger.debug("MediaManager", "Loader found stored image in cache for " + imageUrl);
        }
        // The callback may be null. It runs on the calling thread, which is the executor thread
        // when the load started from loadInBackground.
        if (callback != null) {
            if (bitmap != null) {
                callback.onImageLoaded(imageUrl, bitmap);
            } else {
                callback.onImageLoadFailed(imageUrl);
            }
        }
    }
}
