/*
 * Tests that DatabaseConfig stores a whole SdkConfiguration, including its nested location,
 * iBeacon and database settings, and loads back one that prints the same, and that storing null
 * clears it.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.mce.SdkConfiguration;
import app.net.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConfigTest {
    @Test
    public void configurationIsStoredWhole() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been stored yet, so load gives null.
        assertNull(DatabaseConfig.loadConfiguration(context));
        SdkConfiguration config = new SdkConfiguration("K");
        config.setBaseUrl("http://127.0.0.1:9");
        config.setSessionTimeout(5);
        config.setLogLevel(Logger.LogLevel.verbose);
        config.setMessagingService(SdkConfiguration.MessagingService.custom);
        config.getLocationConfiguration().getSyncConfiguration().setSyncInterval(600);
        config.getLocationConfiguration().getIBeaconConfiguration().setUuid("u-1");
        config.getDatabaseConfiguration().setEncrypted(true);
        DatabaseConfig.storeConfiguration(context, config);
        // Compared through toString, so only fields that toString prints are checked.
        assertEquals(config.toString(), DatabaseConfig.loadConfiguration(context).toString());
        // Storing null removes the stored configuration, and load gives null again.
        DatabaseConfig.storeConfiguration(context, null);
        assertNull(DatabaseConfig.loadConfiguration(context));
    }
}
