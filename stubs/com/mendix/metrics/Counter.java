// Stand-in for the Mendix runtime's counter.
package com.mendix.metrics;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Counter extends Metric {
    private final AtomicLong count = new AtomicLong();

    Counter(String name, Map<String, String> tags) {
        super(name, tags);
    }

    public void increment() {
        count.incrementAndGet();
    }

    public long count() {
        return count.get();
    }

    String value() {
        return String.valueOf(count());
    }
}
