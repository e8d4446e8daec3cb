// Stand-in for the Mendix runtime's metrics registry: keeps each metric under its name and tags.
package com.mendix.metrics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class Metrics {
    private final Map<String, Metric> byNameAndTags = new ConcurrentHashMap<>();

    public Metric.Builder createCounter(String name) {
        return new Metric.Builder(this, name, Counter::new);
    }

    public Metric.Builder createGauge(String name) {
        return new Metric.Builder(this, name, Gauge::new);
    }

    public Metric.Builder createTimer(String name) {
        return new Metric.Builder(this, name, Timer::new);
    }

    Metric register(String key, Supplier<Metric> create) {
        return byNameAndTags.computeIfAbsent(key, k -> create.get());
    }

    public Collection<Metric> all() {
        return byNameAndTags.values();
    }

    /** The first metric of that name, or null. */
    public Metric get(String name) {
        return all().stream().filter(metric -> metric.name.equals(name)).findFirst().orElse(null);
    }

    public void clear() {
        byNameAndTags.clear();
    }
}
