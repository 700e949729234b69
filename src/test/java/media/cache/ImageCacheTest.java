package media.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private static Bitmap bitmap(int side) {
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void memoryCacheEvictsTheLeastRecentlyUsed() {
        MemoryImageCache cache = new MemoryImageCache(2 * 10 * 10 * 4);
        cache.put("a", bitmap(10));
        cache.put("b", bitmap(10));
        cache.get("a");
        cache.put("c", bitmap(10));
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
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
        assertNotNull(cache.get("u", false));
        assertTrue(memory.contains("u"));
        assertNull(cache.get("other", false));
    }
}
