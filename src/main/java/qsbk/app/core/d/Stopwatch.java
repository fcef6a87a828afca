/*
 * Measures milliseconds since it was made with elapsedRealtime, which keeps counting in deep sleep
 * and is unaffected by wall clock changes.
 */
package qsbk.app.core.d;

import android.os.SystemClock;

/**
 * A stopwatch started when made.
 */
public class Stopwatch {

    private final long mStart = SystemClock.elapsedRealtime();

    public long getDelta() {
        return SystemClock.elapsedRealtime() - mStart;
    }
}
