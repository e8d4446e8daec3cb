/*
 * Owns the single static schedule that drives ContainerMetricsReporter and lets callers record
 * timing metrics while collection is on. startAppMetrics and stopAppMetrics change the shared
 * started flag and the stored future together. Each one returns false with a warning when the
 * state already matches. durationMetric checks that flag, so timings passed before start or after
 * stop are dropped.
 */
package appmetrics.impl;

import com.mendix.core.Core;
import com.mendix.metrics.Metric;
import com.mendix.metrics.Timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MetricsReporter {
    private static final String APPMETRICS_VERSION = "3.1.2";

    public static String getAPPMETRICS_VERSION() {
        return APPMETRICS_VERSION;
    }

    /**
     * A single thread runs every collection, so runs never overlap. Stopping only cancels the
     * task, so a later start reuses this executor.
     */
    private static ScheduledExecutorService scheduler =  Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> metricsReporterFuture;
    private static boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    public static boolean startAppMetrics(boolean useJMXMetrics) {
        if (!started && metricsReporterFuture == null) {
            // The first sample is taken 60 seconds after start, then one every 60 seconds.
            metricsReporterFuture = scheduler.scheduleAtFixedRate(new ContainerMetricsReporter(useJMXMetrics), 60, 60, TimeUnit.SECONDS);
            started = true;
            Core.getLogger("AppMetrics").info("AppMetrics module started");
            return true;
        } else {
            Core.getLogger("AppMetrics").warn("AppMetrics module already started");
            return false;
        }
    }

    public static boolean stopAppMetrics() {
        if (started  && (metricsReporterFuture != null)) {
            // Passing true interrupts a collection that is in progress.
            metricsReporterFuture.cancel(true);
            metricsReporterFuture = null;
            started = false;
            Core.getLogger("AppMetrics").info("AppMetrics module stopped");
            return true;
        } else {
            Core.getLogger("AppMetrics").warn("AppMetrics module already stopped");
            return false;
        }
    }

    public static void durationMetric(String metricName, String[] tagNames, String[] tagValues,
                                      boolean isKpi, boolean isSherlock, boolean isApplicationManager, long durationMillis) {
        if (!started) {
            return;
        }

        Metric.Builder builder = Core.metrics().createTimer(metricName);
        if (isKpi) {
            builder = builder.withTag("KPI", "true");
        } else {
            builder = builder.withTag("KPI", "false");
        }

        if (isSherlock) {
            builder = builder.withTag("Sherlock", "true");
        }

        if (isApplicationManager) {
            builder = builder.withTag("ApplicationManager", "true");
        }

        // Names and values are paired by index, so tagValues needs at least as many entries as
        // tagNames and any extras are ignored. Example: names {a,b} with values {x,y} add a=x and
        // b=y.
        for (int i = 0; i < tagNames.length;i++) {
            builder = builder.withTag(tagNames[i],tagValues[i]);
        }

        ((Timer)builder.build()).record(durationMillis, TimeUnit.MILLISECONDS);
    }
}
