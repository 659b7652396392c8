/*
 * Checks the monitoring pipeline end to end. An event sent through the Unity wrapper is written to
 * the monitoring database by a background executor, and it is uploaded to the beacon when a
 * session starts or stops, which empties the database again. init writes a sampling config to a
 * temp file, starts the config server and the beacon, and empties the beacon's queue, all before
 * Init runs. The static Monitoring instance and its executor outlive a single test, so tearDown
 * shuts the executor down and clears the instance.
 */
package com.syrenor.libs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrenor.libs.monitoring.unity.MonitoringWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.MonitoringBeacon;
import standin.MonitoringConfigServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Shutting the executor down first stops its thread; clearing sInstance alone would leave
        // that thread running into the next test.
        Monitoring.sInstance.mExecutor.shutdown();
        Monitoring.sInstance = null;
    }

    private void init(String config) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        MonitoringConfigServer.start(file);
        MonitoringBeacon.start();
        // Drops lines left by an earlier test, so poll sees only this test's uploads.
        MonitoringBeacon.LINES.clear();
        MonitoringWrapper.Init(RuntimeEnvironment.getApplication());
    }

    /** Waits for the monitoring thread, then reads every stored event line. */
    private static String stored() throws Exception {
        // The 30 s bound makes a stuck executor fail the test instead of hanging it.
        Monitoring.sInstance.mExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // A fresh database object reads what the executor stored; an empty string means nothing
        // waits for upload.
        return new MonitoringDatabase(RuntimeEnvironment.getApplication()).getUploadBlobString();
    }

    private static void assertReachesBeaconAndLeavesDatabase(String event) throws Exception {
        // Blocks up to 30 s for an upload; null means none arrived, and the next assert reports
        // that.
        String line = MonitoringBeacon.LINES.poll(30, TimeUnit.SECONDS);
        assertNotNull("nothing reached the beacon", line);
        // The line itself is the failure message, so a mismatch shows what was actually uploaded.
        assertTrue(line, line.contains("\"event\":\"" + event + "\"") && line.contains("\"sender\":\"Unity\""));
        // Once uploaded, the event must be gone from the database.
        assertEquals("", stored());
    }

    @Test
    public void eventIsStoredAndUploadedAtSessionEdges() throws Exception {
        // the package's own percent wins over the global one
        init("{\"com.syrenor.tww\": 100, \"global\": 0}");
        MonitoringWrapper.send("level_start", Map.of("level", "3"));
        String line = stored();
        // Each stored event ends in a newline, so events stack one per line in the blob.
        assertTrue(line, line.contains("\"level\":\"3\"") && line.endsWith("\n"));

        Monitoring.onStart();
        assertReachesBeaconAndLeavesDatabase("level_start");

        MonitoringWrapper.send("level_end");
        // Stopping the session flushes as well, so an event sent mid-session goes out without
        // waiting for the next start.
        Monitoring.onStop();
        assertReachesBeaconAndLeavesDatabase("level_end");
        // the two uploads took numbers 1 and 2
        MonitoringDatabase.IntWrapper number = MonitoringDatabase.IntWrapper.get(0);
        new MonitoringDatabase(RuntimeEnvironment.getApplication()).incrementLastUploadNumber(number);
        assertEquals(3, number.value);
    }

    @Test
    public void configAtZeroStoresNothing() throws Exception {
        // The mirror of the first test: a package entry of 0 beats a global 100, so a matching
        // package decides even when it samples nobody.
        init("{\"com.syrenor.tww\": 0, \"global\": 100}");
        MonitoringWrapper.send("level_start");
        assertEquals("", stored());
    }

    @Test
    public void disabledSenderStoresNothing() throws Exception {
        init("{\"global\": 100}");
        // Disabling the sender must stop storage even though the global share is 100.
        MonitoringWrapper.SetEnable(false);
        assertFalse(MonitoringWrapper.IsEnable());
        MonitoringWrapper.send("level_start");
        assertEquals("", stored());
    }
}
