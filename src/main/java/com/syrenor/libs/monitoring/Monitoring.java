package com.syrenor.libs.monitoring;

import android.content.Context;

import com.syrenor.libs.core.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Monitoring framework: stores the events of its senders in the local database, when the remote
 * config enables monitoring on this install, and uploads them to the beacon. Database, network and
 * config work run in order on one background thread.
 */
public class Monitoring {
    static Monitoring sInstance;

    final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final MonitoringDatabase mDatabase;
    private final MonitoringRemoteConfig mRemoteConfig;
    private final MonitoringUploader mUploader;

    Monitoring(Context context, boolean debug) {
        mDatabase = new MonitoringDatabase(context);
        mRemoteConfig = new MonitoringRemoteConfig(context, debug);
        mUploader = new MonitoringUploader(mDatabase, debug);
        sInstance = this;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mRemoteConfig.downloadConfig();
                Logger.log(Monitoring.this, "Monitoring enabled: %s", mRemoteConfig.isMonitoringEnable());
            }
        });
    }

    public static MonitoringBuilder init(Context context) {
        return new MonitoringBuilder(context);
    }

    public static Monitoring getInstance() {
        return sInstance;
    }

    public static boolean hasBeenInitialized() {
        return sInstance != null;
    }

    /**
     * <p>Uploads the events left from a previous session, if any.</p>
     */
    public static void onStart() {
        final Monitoring monitoring = sInstance;
        if (monitoring != null) {
            monitoring.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (monitoring.mDatabase.getUnstagedEventCount() > 0) {
                        monitoring.upload();
                    }
                }
            });
        }
    }

    /**
     * <p>Uploads the stored events at the end of the session.</p>
     */
    public static void onStop() {
        final Monitoring monitoring = sInstance;
        if (monitoring != null) {
            monitoring.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    monitoring.upload();
                }
            });
        }
    }

    public MonitoringEventSender createSender(String name, String version, Map<String, String> defaultParams) {
        return new MonitoringEventSender(this, name, version, defaultParams);
    }

    /**
     * <p>Stores an event line when the remote config enables monitoring.</p>
     *
     * @param blobString the event line, ending with "\n"
     */
    void addEvent(final String blobString) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mRemoteConfig.isMonitoringEnable()) {
                    mDatabase.addEventWithBlobString(blobString);
                }
            }
        });
    }

    // Runs on mExecutor: stages the stored events under a new upload number and sends them
    private void upload() {
        final MonitoringDatabase.IntWrapper uploadNumber = MonitoringDatabase.IntWrapper.get(0);
        mDatabase.incrementLastUploadNumber(uploadNumber);
        if (mDatabase.stageEventsForUpload(uploadNumber.value)) {
            mUploader.upload();
        }
    }
}
