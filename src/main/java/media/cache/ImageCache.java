package media.cache;

import android.graphics.Bitmap;

/**
 * Contract for each level of MultiLevelImageCache. isPersistent decides which levels a
 * persistentOnly request touches.
 */
public interface ImageCache {
    /**
     * Retrieves image for given image url from the cache
     * @param imageUrl - the image url
     * @return the image if stored in cache, null otherwise
     */
    Bitmap get(String imageUrl);

    /**
     * Puts given image on given image url into cache
     * @param imageUrl - the image url
     * @param bitmap - the image to be store
     * @return true if successfully stored, false otherwise
     */
    boolean put(String imageUrl, Bitmap bitmap);

    /**
     * Checks if an image for given image url is stored in cache
     * @param imageUrl - the image url
     * @return true if the image is stored in cache, false otherwise
     */
    boolean contains(String imageUrl);

    /**
     * Returns true when (a part) of the cache is persistent
     * Image requests complying to parameter persistentOnly will not be answered by non-persistent caches
     * @return true if the cache is persistent
     */
    boolean isPersistent();
}
