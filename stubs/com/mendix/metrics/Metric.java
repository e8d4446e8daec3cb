// Stand-in for the Mendix runtime's metric: a name, its tags and what was recorded.
package com.mendix.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

public abstract class Metric {
    public final String name;
    public final Map<String, String> tags;

    Metric(String name, Map<String, String> tags) {
        this.name = name;
        this.tags = tags;
    }

    abstract String value();

    @Override
    public String toString() {
        return name + tags + " = " + value();
    }

    public static class Builder {
        private final Metrics registry;
        private final String name;
        private final Map<String, String> tags = new TreeMap<>();
        private final BiFunction<String, Map<String, String>, Metric> kind;

        Builder(Metrics registry, String name, BiFunction<String, Map<String, String>, Metric> kind) {
            this.registry = registry;
            this.name = name;
            this.kind = kind;
        }

        public Builder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        /** The metric already kept under this name and these tags, else a new one. */
        public Metric build() {
            return registry.register(name + tags, () -> kind.apply(name, new TreeMap<>(tags)));
        }
    }
}
