/*
 * Checks the hourly wake-lock limit. With the stored per-hour limit set to 1, two acquire/release
 * rounds hold the lock and a third acquire does not. Moving the stored window start back more than
 * an hour lets the lock be held again.
 */
package alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import storage.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockManagerTest {

    @Test
    public void hourlyLimitStartsOverInANewHour() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.putLong(context, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", 1L);
        for (int i = 0; i < 2; i++) {
            WakeLockManager.acquire(context, false, "L");
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            WakeLockManager.release(context, "L");
        }
        WakeLockManager.acquire(context, false, "L");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 3600001 ms is one hour plus 1 ms, so the window has run out and the count starts over.
        PreferenceStore.putLong(context, "MCE_SDK_WAKELOCK_TIMERANGE_START", System.currentTimeMillis() - 3600001L);
        WakeLockManager.acquire(context, false, "L");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WakeLockManager.release(context, "L");
    }
}
