/*
 * Checks MetricsReporter against the in-memory registry and session list. It covers start and stop
 * results, when the first scheduled report lands and what it records, one direct report run
 * without JMX, and how durations become tagged timers.
 */
package appmetrics.impl;

import com.mendix.core.Core;
import com.mendix.metrics.Counter;
import com.mendix.metrics.Gauge;
import com.mendix.metrics.Timer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MetricsReporterTest {
    @AfterEach
    void reset() {
        // The registry and sessions are static and shared, so without this reset one test's
        // metrics, sessions and running state would carry into the next.
        MetricsReporter.stopAppMetrics();
        Core.metrics().clear();
        Core.sessions.clear();
    }

    /**
     * Throws if no metric has that name, and gives NaN for a gauge that has never recorded a
     * value.
     */
    private static double gauge(String name) {
        return ((Gauge) Core.metrics().get(name)).last();
    }

    @Test
    void startsOnceAndStopsOnce() {
        assertTrue(MetricsReporter.startAppMetrics(false));
        // Start and stop return true only when they change the state, and a later restart works
        // again.
        assertFalse(MetricsReporter.startAppMetrics(false));
        assertTrue(MetricsReporter.isStarted());
        assertTrue(MetricsReporter.stopAppMetrics());
        assertFalse(MetricsReporter.stopAppMetrics());
        assertFalse(MetricsReporter.isStarted());
        assertTrue(MetricsReporter.startAppMetrics(false));
        assertTrue(MetricsReporter.isStarted());
    }

    @Test
    void firstReportLandsAfterAMinute() throws InterruptedException {
        Core.sessions.addAll(List.of("ann", "ann", "bo"));
        Core.sessions.add(null);
        MetricsReporter.startAppMetrics(true);
        Counter ping = (Counter) Core.metrics().get("appmetrics.system.ping");
        long start = System.nanoTime();
        // Polls every 200 ms and stops at the first ping or after 75 s (75e9 ns).
        while (ping.count() == 0 && System.nanoTime() - start < 75e9) {
            Thread.sleep(200);
        }
        // The first report must not come right at start.
        assertTrue(System.nanoTime() - start > 55e9);
        assertEquals(1, ping.count());
        assertEquals(Runtime.getRuntime().maxMemory(), gauge("appmetrics.jvm.memorymax"));
        assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), gauge("appmetrics.jvm.heapmemorymax"));
        // ann, ann, bo and null give 2 distinct named users, 1 anonymous session and 4 sessions.
        assertEquals(2, gauge("appmetrics.user.concurrentcount"));
        assertEquals(1, gauge("appmetrics.user.concurrentanonymouscount"));
        assertEquals(4, gauge("appmetrics.sessions.concurrent"));
        assertEquals(2, gauge("appmetrics.user.namedcount"));
    }

    @Test
    void reportWithoutJmxMakesNoJmxGauges() {
        // Runs one report at once on this thread, without starting AppMetrics.
        new ContainerMetricsReporter(false).run();
        assertEquals(1, ((Counter) Core.metrics().get("appmetrics.system.ping")).count());
        assertNull(Core.metrics().get("appmetrics.jvm.heapmemorymax"));
        assertNull(Core.metrics().get("appmetrics.process.cpuload"));
    }

    @Test
    void durationsLandOnTaggedTimersOnlyWhileStarted() {
        MetricsReporter.durationMetric("t.before", new String[0], new String[0], true, true, true, 5);
        assertNull(Core.metrics().get("t.before"));

        MetricsReporter.startAppMetrics(false);
        // The same name and tags reuse one timer, so 120 and 30 ms add up to count 2 and 150 ms.
        MetricsReporter.durationMetric("t.kpi", new String[] {"step"}, new String[] {"pay"}, true, true, false, 120);
        MetricsReporter.durationMetric("t.kpi", new String[] {"step"}, new String[] {"pay"}, true, true, false, 30);
        MetricsReporter.durationMetric("t.am", new String[0], new String[0], false, false, true, 45);

        Timer kpi = (Timer) Core.metrics().get("t.kpi");
        // KPI is always written as true or false, while Sherlock and ApplicationManager appear
        // only when set.
        assertEquals(Map.of("KPI", "true", "Sherlock", "true", "step", "pay"), kpi.tags);
        assertEquals(2, kpi.count());
        assertEquals(150, kpi.totalMillis());
        Timer am = (Timer) Core.metrics().get("t.am");
        assertEquals(Map.of("KPI", "false", "ApplicationManager", "true"), am.tags);
        assertEquals(45, am.totalMillis());
    }
}
