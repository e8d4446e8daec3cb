// Stand-in for the Mendix runtime's timer: adds up its count and total time.
package com.mendix.metrics;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Timer extends Metric {
    private long count;
    private long totalNanos;

    Timer(String name, Map<String, String> tags) {
        super(name, tags);
    }

    public synchronized void record(long amount, TimeUnit unit) {
        count++;
        totalNanos += unit.toNanos(amount);
    }

    public synchronized long count() {
        return count;
    }

    public synchronized long totalMillis() {
        return TimeUnit.NANOSECONDS.toMillis(totalNanos);
    }

    synchronized String value() {
        return count + " in " + totalMillis() + " ms";
    }
}
