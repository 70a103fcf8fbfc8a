/*
 * Makes the daemon Timer lazily in schedule. purge cancels the Timer and drops it, because a
 * cancelled Timer refuses new tasks, so the next schedule makes a new one.
 */
package jp.obtarel.programming;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer that can be emptied and used again: purge drops every scheduled task, and the next
 * schedule starts a new Timer.
 */
public class SimpleTimer {
    private Timer mTimer;

    public synchronized void schedule(TimerTask task, long delay, long period) {
        if (mTimer == null) {
            mTimer = new Timer(true);
        }
        mTimer.schedule(task, delay, period);
    }

    public synchronized void purge() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
