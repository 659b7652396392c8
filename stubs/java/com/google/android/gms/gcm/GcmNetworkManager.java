/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served on Maven Central): one per app.
 * schedule runs the task's GcmTaskService on a background thread once the execution window opens;
 * a RESULT_RESCHEDULE answer runs it again after a back-off, at most MAX_ATTEMPTS times in all.
 * Tasks waiting to run can be cancelled per service; updateCurrent replaces a waiting task with
 * the same tag.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final int MAX_ATTEMPTS = 5;
    static final long BACKOFF_MS = 1000;
    private static final String TAG = "GcmNetworkManager";

    private static GcmNetworkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<Task, Future<?>> pending = new LinkedHashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public void schedule(Task task) {
        // Only the window start sets the delay, so the task runs when the window opens; the window
        // end and requiredNetwork are ignored here, whereas GcmNetworkManager runs a task only
        // with the network it requires.
        long delayMs = task instanceof OneoffTask ? TimeUnit.SECONDS.toMillis(((OneoffTask) task).windowStartSeconds) : 0;
        synchronized (this) {
            if (task.updateCurrent) {
                cancel(task.service, task.tag);
            }
        }
        submit(task, 1, delayMs);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        cancel(service, null);
    }

    private void cancel(Class<? extends GcmTaskService> service, String tag) {
        for (Iterator<Map.Entry<Task, Future<?>>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Task, Future<?>> entry = it.next();
            if (entry.getKey().service == service && (tag == null || tag.equals(entry.getKey().tag))) {
                entry.getValue().cancel(false);
                it.remove();
            }
        }
    }

    private synchronized void submit(final Task task, final int attempt, long delayMs) {
        pending.put(task, executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    pending.remove(task);
                }
                int result = runTask(task);
                // Retries wait 1 s times the attempt number, for at most MAX_ATTEMPTS runs, while
                // GcmNetworkManager backs off exponentially by default.
                if (result == RESULT_RESCHEDULE && attempt < MAX_ATTEMPTS) {
                    submit(task, attempt + 1, BACKOFF_MS * attempt);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS));
    }

    private int runTask(Task task) {
        try {
            GcmTaskService service = task.service.newInstance();
            service.attach(context);
            int result = service.onRunTask(new TaskParams(task.tag));
            service.onDestroy();
            return result;
        } catch (Exception e) {
            Log.w(TAG, "Task " + task.tag + " failed", e);
            return RESULT_FAILURE;
        }
    }
}
