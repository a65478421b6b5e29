/*
 * Runs subclass work on one thread pool shared by every BackgroundTask instance. execute creates
 * the pool on first use and hands runTask to it. If submission fails, the failure is logged and
 * not thrown.
 */
package app.sync;

import app.core.AppLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask {

    private static ThreadPoolExecutor executor;

    public void execute() {
        try {
            if (executor == null) {
                int cores = 5;  // core pool size
                int maxCores = 10; // maximum pool size
                long keepAliveTime = 5; // keep alive time in sec

                // Threads beyond the 5 core ones start only once 50 tasks are queued. With 10
                // threads busy and the queue full, the executor rejects the task, and the
                // exception is caught and logged below.
                executor = new ThreadPoolExecutor(
                        cores, maxCores, keepAliveTime, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(50));
            }

            executor.execute(this::runTask);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    abstract public void runTask();
}
