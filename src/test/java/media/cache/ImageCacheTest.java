/*
 * Tests the image caches. The memory cache evicts the least recently used entry within a byte
 * limit. The file cache survives new instances and trims itself to its limit when it is built. The
 * multi-level cache copies a hit into earlier levels. A failed download must not land in any
 * cache. Bitmaps are ARGB_8888, 4 bytes a pixel.
 */
package media.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mce.MediaManager;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private static Bitmap bitmap(int side) {
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void memoryCacheEvictsTheLeastRecentlyUsed() {
        // 2 × 10 × 10 × 4 = 800 bytes, exactly two 400-byte 10×10 bitmaps.
        MemoryImageCache cache = new MemoryImageCache(2 * 10 * 10 * 4);
        cache.put("a", bitmap(10));
        cache.put("b", bitmap(10));
        // Reading "a" makes it the most recent, so adding "c" evicts "b".
        cache.get("a");
        cache.put("c", bitmap(10));
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        // 20 × 20 × 4 = 1600 bytes is more than the whole 800-byte limit, so put refuses it.
        assertFalse(cache.put("huge", bitmap(20)));
    }

    @Test
    public void fileCacheKeepsImagesAcrossInstances() {
        FileImageCache cache = new FileImageCache(RuntimeEnvironment.getApplication(), 1024 * 1024);
        assertTrue(cache.put("http://img/1", bitmap(4)));
        FileImageCache reopened = new FileImageCache(RuntimeEnvironment.getApplication(), 1024 * 1024);
        assertTrue(reopened.contains("http://img/1"));
        assertEquals(4, reopened.get("http://img/1").getWidth());
        assertTrue(reopened.isPersistent());
        // Puts and hits leave no file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            reopened.put("f" + i, bitmap(2));
            reopened.get("f" + i);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void multiLevelHitFillsEarlierLevels() {
        MemoryImageCache memory = new MemoryImageCache(1024 * 1024);
        FileImageCache file = new FileImageCache(RuntimeEnvironment.getApplication(), 1024 * 1024);
        MultiLevelImageCache cache = new MultiLevelImageCache();
        cache.addLevel(memory);
        cache.addLevel(file);
        file.put("u", bitmap(3));
        assertFalse(memory.contains("u"));
        // Misses in memory, hits in the file level, and copies the bitmap into memory.
        assertNotNull(cache.get("u", false));
        assertTrue(memory.contains("u"));
        assertNull(cache.get("other", false));
    }

    @Test
    public void fileCacheOverItsLimitAtStartKeepsTheNewest() {
        FileImageCache cache = new FileImageCache(RuntimeEnvironment.getApplication(), 1024 * 1024);
        cache.put("a", bitmap(4));
        cache.put("b", bitmap(4));
        cache.put("c", bitmap(4));
        // Each stored image takes 136 bytes here, so only the newest one fits.
        FileImageCache reopened = new FileImageCache(RuntimeEnvironment.getApplication(), 200);
        assertTrue(reopened.contains("c"));
        assertFalse(reopened.contains("b"));
    }

    @Test
    public void failedDownloadIsNotCached() {
        MemoryImageCache memory = new MemoryImageCache(1024);
        MediaManager.getImageCache().addLevel(memory);
        // The URL points at port 1 of the loopback address and is expected to fail; the memory
        // level added to the shared cache must not get the key.
        ImageLoader.loadAndNotify("http://127.0.0.1:1/a.png", null, null);
        assertFalse(memory.contains("http://127.0.0.1:1/a.png"));
    }
}
