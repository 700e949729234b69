/*
 * Checks the Logger after initialize. Only messages at or above the configured level reach logcat
 * and the log file. A log file that was already two hours old at initialize is still rotated after
 * its modification time is set to now.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.mce.SdkConfiguration;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void logsWithinTheLevelToLogAndFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkConfiguration config = new SdkConfiguration("key");
        config.setLogLevel(Logger.LogLevel.parse("WARNING"));
        config.setLogFile(true);
        config.setLogBufferSize(2);
        assertTrue(Logger.initialize(context, config));
        // This is below WARNING, so it goes neither to logcat nor to the file.
        Logger.debug("T", "hidden");
        Logger.warning("T", "shown", "tag");
        // With a buffer of 2 the single warning may still be held in memory, so the test flushes
        // before reading the file.
        Logger.flush();
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "mce/sdk.log").toPath()));
        // A file line holds the level, the tag, a colon, the message and the extra argument in
        // brackets.
        assertTrue(file.contains("warn T: shown [tag]"));
        assertFalse(file.contains("hidden"));
    }

    @Test
    public void aLogWrittenWithinEachIntervalStillRotates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getFilesDir(), "mce/sdk.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "old\n".getBytes());
        long now = System.currentTimeMillis();
        // Two hours is past the one-hour iteration set below, so the file is due for rotation.
        log.setLastModified(now - 7200000L);
        SdkConfiguration config = new SdkConfiguration("key");
        config.setLogFile(true);
        config.setLogIterations(2);
        config.setLogIterationDurationInHours(1);
        assertTrue(Logger.initialize(context, config));
        // begun two hours ago, last written a moment ago
        log.setLastModified(now);
        Logger.error("T", "new");
        Logger.flush();
        // The old content moves to sdk.log.1 and the live file starts fresh.
        assertEquals("old\n", new String(Files.readAllBytes(new File(log.getPath() + ".1").toPath())));
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("old"));
    }
}
