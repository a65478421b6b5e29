/*
 * Runs onTick on its own HandlerThread, either once or repeatedly. start2 names and starts the
 * thread, then posts a runnable that re-posts itself every interval milliseconds while the thread
 * is alive. With an interval of 0, the runnable calls stop() after its first run. stop() removes
 * queued callbacks, quits the thread and drops the thread name from AppState.counters. Both
 * methods are synchronized on the task.
 */
package app.widget;

import android.os.Handler;
import android.os.HandlerThread;

import app.core.AppLog;
import app.core.AppState;
import app.ui.AppUtils;

public abstract class PeriodicTask {

  private final long interval;
  private String threadName;
  private Handler handler;
  private HandlerThread thread;

  public PeriodicTask(long... interval) {
    // Takes the interval only when exactly one value is passed; none or several give 0. For
    // example, 500 repeats every 500 ms, while no argument runs once.
    this.interval = interval.length == 1 ? interval[0] : 0;
  }

  public final synchronized void stop() {
    try {
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
        handler = null;
      }
      if (thread != null && thread.isAlive()) {
        // quitSafely lets messages that are already due finish before the looper ends.
        thread.quitSafely();
        thread = null;
      }
      AppState.counters.remove(threadName);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  public abstract void onTick();


  public final synchronized PeriodicTask start2() {

    try {
      threadName = AppUtils.generateSampleName();
      // If no name is generated, no thread is created, nothing is posted and start2 still returns
      // this.
      if (threadName != null) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
      }

    } catch (Exception e) {
      AppLog.logException(e);
    }

    if (handler != null && thread != null) {
      // Runs onTick once; repeats every interval while the thread lives, or stops when there is no interval.
      final Runnable r = new Runnable() {
        @Override
        public void run() {
          onTick();
          if (interval > 0) {
            // Checked after every tick, so a stop() call, which nulls the fields, ends the
            // repetition.
            boolean isAlive = thread != null && thread.isAlive();
            AppLog.logDebug("app12", "mThread isAlive = " + isAlive);
            if (handler != null && isAlive) {
              handler.postDelayed(this, interval);
            }
          } else {
            stop();
          }
        }
      };
      handler.post(r);
    }
    return this;
  }
}
