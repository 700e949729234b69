/*
 * Checks three helpers against the Robolectric application: reading a bundled asset as a string,
 * reading manifest meta-data as text, and loading a class by name into a result that holds either
 * success or the error.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsAnAsset() throws Exception {
        assertEquals("{\"greeting\":\"hello\"}", AssetReader.readAsset(context, "sample.json"));
    }

    @Test
    public void metaDataValuesAsStrings() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putInt("count", 5);
        // Replaces the package's meta-data through the shadow package manager, which the helper
        // then reads back.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        // The int 5 comes back as the string "5", and a key that is not present gives null.
        assertEquals("5", PackageUtils.getMetaDataValue(context, "count"));
        assertNull(PackageUtils.getMetaDataValue(context, "absent"));
    }

    @Test
    public void loadsClassesByName() {
        ClassLoading.LoadResult loaded = ClassLoading.loadClass(context, "java.util.ArrayList");
        assertTrue(loaded.isSuccess());
        ClassLoading.LoadResult missing = ClassLoading.loadClass(context, "no.such.Type");
        assertFalse(missing.isSuccess());
        // A failed load keeps the ClassNotFoundException in the result instead of throwing it.
        assertTrue(missing.getError() instanceof ClassNotFoundException);
    }
}
