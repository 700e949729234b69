/*
 * Chains ImageCache levels in the order addLevel adds them and treats them as one cache. get
 * searches from the first level and copies a hit into every level before it; put writes to each
 * level that lacks the URL. The persistentOnly flag limits which levels take part and stops the
 * walk at the first non-persistent level.
 */
package media.cache;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;

import app.net.Logger;

public class MultiLevelImageCache {
    private List levels;

    public MultiLevelImageCache() {
        levels = new LinkedList();
    }

    public void addLevel(ImageCache imageCache) {
        levels.add(imageCache);
    }

    public Bitmap get(String imageUrl, boolean persistentOnly) {
        int level = 0;
        Bitmap bitmap = null;
        for (ImageCache cache: (List<ImageCache>) levels) {
            if (!(cache.isPersistent() && persistentOnly)) {
                bitmap = cache.get(imageUrl);
                if (bitmap != null) {
                    break;
                }
            }
            if (!(persistentOnly && !cache.isPersistent())) {
                level++;
            }
            else {
                // once we reach no-persistent cache when looking for persistent, bale out
                break;
            }
        }

        if (bitmap != null) {
            Logger.debug("MediaManager.MediaCache", "Image " + (persistentOnly ? "non-persistent " : "") + "cache hit (level " + level + ") for " + imageUrl);
            // level counts the levels passed before the hit, because the break skips the
            // increment. With a memory level followed by a file level and persistentOnly false, a
            // memory miss raises level to 1 and a file hit leaves it there, so the bitmap is
            // copied into the memory level only.
            for (int i = 0; i < level; i++) {
                ((ImageCache)levels.get(i)).put(imageUrl, bitmap);
            }
            return bitmap;
        }
        else {
            Logger.debug("MediaManager.MediaCache", "Image " + (persistentOnly ? "non-persistent " : "") + "cache miss for " + imageUrl);
        }
        return null;
    }

    public boolean put(String imageUrl, Bitmap bitmap, boolean persistentOnly) {
        boolean stored = false;
        for (ImageCache cache: (List<ImageCache>) levels) {
            if (!(cache.isPersistent() && persistentOnly)) {
                if (!cache.contains(imageUrl)) {
                    boolean put = cache.put(imageUrl, bitmap);
                    // put returns true if any level accepted the bitmap. Levels that already hold
                    // the URL are skipped, so if every level has it, put returns false.
                    stored = stored || put;
                }
            }
            if (persistentOnly && !cache.isPersistent()) {
                // once we reach no-persistent cache when storing persistent, bale out
                break;
            }
        }
        return stored;
    }
}
