// Stand-in for the Mendix runtime's gauge: holds the last value recorded.
package com.mendix.metrics;

import java.util.Map;

public class Gauge extends Metric {
    private volatile double value = Double.NaN;

    Gauge(String name, Map<String, String> tags) {
        super(name, tags);
    }

    public void recordValue(double value) {
        this.value = value;
    }

    public double last() {
        return value;
    }

    String value() {
        return String.valueOf(value);
    }
}
