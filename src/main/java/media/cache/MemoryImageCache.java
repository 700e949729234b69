/*
 * Holds bitmaps in memory keyed by URL, bounded by the summed getAllocationByteCount of the stored
 * bitmaps. The map holds the bitmaps while LruOrder tracks the URLs eldest first. get marks a URL
 * most recently used, and put evicts from the eldest end until the total fits within maxBytes
 * again. Nothing survives the process, so isPersistent is false.
 */
package media.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import app.net.Logger;

public class MemoryImageCache implements ImageCache {
    private Map bitmaps;
    private LruOrder lruOrder;
    private int maxBytes;
    private int currentBytes;

    public MemoryImageCache(int maxBytes) {
        bitmaps = new HashMap();
        lruOrder = new LruOrder();
        currentBytes = 0;
        this.maxBytes = maxBytes;
    }

    private String describeUsage() {
        return "[" + currentBytes / 1024 / 1024 + "MB / " + maxBytes / 1024 / 1024 + "MB]";
    }

    @Override
    public Bitmap get(String imageUrl) {
        // moveToEnd ignores a URL that is not cached, so a miss changes nothing and returns null.
        lruOrder.moveToEnd(imageUrl);
        return (Bitmap) bitmaps.get(imageUrl);
    }

    private int sizeOf(Bitmap bitmap) {
        // A null bitmap counts as zero bytes.
        if (bitmap == null) {
            return 0;
        }

        return bitmapSize(bitmap);
    }

    private int bitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    @Override
    public boolean put(String imageUrl, Bitmap bitmap) {
        int bitmapSize = sizeOf(bitmap);
        boolean stored = false;
        // A bitmap larger than the whole budget is rejected without evicting anything.
        if (bitmapSize <= maxBytes) {
            bitmaps.put(imageUrl, bitmap);
            lruOrder.add(imageUrl);
            Logger.debug("MediaManager.ImageCacheInMemory", "Image stored in cache: " + imageUrl + " (" + lruOrder + ")");

            stored = true;
            updateAllocation(bitmapSize);

            // Evicts the eldest URLs until the total fits. With maxBytes 8 MB and 7 MB in use, a 3
            // MB bitmap makes 10 MB; dropping a 2 MB eldest bitmap brings the total to 8 MB, which
            // ends the loop because it is not above the limit.
            while (currentBytes > maxBytes) {
                String eldestUrl = (String) lruOrder.removeEldest();
                Bitmap removedBitmap = (Bitmap) bitmaps.remove(eldestUrl);
                if (removedBitmap != null) {
                    int removedSize = sizeOf(removedBitmap);
                    Logger.debug("MediaManager.ImageCacheInMemory", "Removing cache image: " + eldestUrl);
                    updateAllocation(removedSize * -1);
                }
            }
        }
        else {
            Logger.debug("MediaManager.ImageCacheInMemory", "Image too big: " + imageUrl + " (" + bitmapSize / 1024 / 1024 + " / " + maxBytes / 1024 / 1024 + ")");
        }
        return stored;
    }

    @Override
    public boolean contains(String imageUrl) {
        return bitmaps.containsKey(imageUrl);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void updateAllocation(int bytes) {
        String op = bytes > 0 ? "Allocating " : "Deallocating ";
        Logger.debug("MediaManager.ImageCacheInMemory", op + bytes / 1024 / 1024 + "MB. Status: " + describeUsage());
        currentBytes += bytes;
        Logger.debug("MediaManager.ImageCacheInMemory", "Allocation status after: " + describeUsage());
    }
}
