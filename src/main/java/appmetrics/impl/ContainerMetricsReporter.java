/*
 * Samples JVM, operating-system and Mendix runtime statistics and writes them into metrics built
 * through Core.metrics(). The ping counter and the always-present gauges are built in field
 * initializers when an instance is created. The heap, non-heap, processor and CPU-load gauges are
 * built in the constructor only when JMX metrics are requested. Each call of run reads the
 * platform MXBeans and Runtime afresh, records one new value per gauge, increments the counter,
 * and logs rather than rethrows any exception. MetricsReporter creates one instance and runs it on
 * a fixed schedule.
 */
package appmetrics.impl;

import com.mendix.core.Core;
import com.mendix.metrics.Counter;
import com.mendix.metrics.Gauge;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public class ContainerMetricsReporter implements Runnable {
    /**
     * Set once by the constructor. run checks it to decide whether to touch the JMX gauges, which
     * stay null when it is false.
     */
    private boolean useJMXMetrics = false;
    /**
     * Field initializers like this one run before the constructor body, so every instance gets
     * these metrics whatever flag it is given.
     */
    private Counter pingCounter = (Counter)Core.metrics().createCounter("appmetrics.system.ping").withTag("Sherlock","true").build();
    private Gauge jvmTotalThreads = (Gauge) Core.metrics().createGauge("appmetrics.jvm.threadstotal").withTag("Sherlock","true").build();
    private Gauge jvmTotalMemory = (Gauge) Core.metrics().createGauge("appmetrics.jvm.memorytotal").withTag("Sherlock","true").build();
    private Gauge jvmFreeMemory = (Gauge) Core.metrics().createGauge("appmetrics.jvm.memoryfree").withTag("Sherlock","true").build();
    private Gauge jvmMaxMemory = (Gauge) Core.metrics().createGauge("appmetrics.jvm.memorymax").withTag("Sherlock","true").build();
    private Gauge jvmUptime = (Gauge) Core.metrics().createGauge("appmetrics.jvm.uptime").withTag("Sherlock","true").build();
    private Gauge jvmSystemLoad = (Gauge) Core.metrics().createGauge("appmetrics.system.load").withTag("Sherlock","true").build();
    private Gauge committedVirtualMemorySize = (Gauge) Core.metrics().createGauge("appmetrics.system.committedvirtualmemory").withTag("sherlock","true").build();
    private Gauge systemMemFree = (Gauge) Core.metrics().createGauge("appmetrics.system.memoryfree").withTag("Sherlock","true").build();
    private Gauge systemSwapFree = (Gauge) Core.metrics().createGauge("appmetrics.system.swapfree").withTag("Sherlock","true").build();
    private Gauge systemMemTotal = (Gauge) Core.metrics().createGauge("appmetrics.system.memorytotal").withTag("Sherlock","true").build();
    private Gauge systemSwapTotal = (Gauge) Core.metrics().createGauge("appmetrics.system.swaptotal").withTag("Sherlock","true").build();
    private Gauge concurrentUserCount = (Gauge) Core.metrics().createGauge("appmetrics.user.concurrentcount").withTag("Sherlock", "true").build();
    private Gauge concurrentAnonymousUserCount = (Gauge) Core.metrics().createGauge("appmetrics.user.concurrentanonymouscount").withTag("Sherlock","true").build();
    private Gauge cpuTime = (Gauge) Core.metrics().createGauge("appmetrics.process.cputime").withTag("Sherlock","true").build();
    private Gauge nonHeapMemoryMax = (Gauge) Core.metrics().createGauge("appmetrics.jvm.nonheapmemorymax").withTag("Sherlock","true").build();
    private Gauge concurrentSessions = (Gauge) Core.metrics().createGauge("appmetrics.sessions.concurrent").withTag("Sherlock", "true").build();
    private Gauge namedCount = (Gauge) Core.metrics().createGauge("appmetrics.user.namedcount").withTag("Sherlock", "true").build();

    // JMX metrics
    private Gauge maxHeapMemoryUsage;
    private Gauge committedHeapMemoryUsage;
    private Gauge usedHeapMemoryUsage;
    private Gauge committedNonHeapMemory;
    private Gauge nonHeapMemoryUsed;
    private Gauge availableProcessors;
    private Gauge systemCPULoad;
    private Gauge processCPULoad;

    /**
     * Package-private, so only code in appmetrics.impl can create it. The JMX gauges are built
     * only under the flag; left null otherwise, they are safe only because run tests the same flag
     * before using them.
     */
    ContainerMetricsReporter(boolean useJMXMetrics) {
        this.useJMXMetrics = useJMXMetrics;

        if (useJMXMetrics) {
            maxHeapMemoryUsage = (Gauge) Core.metrics().createGauge("appmetrics.jvm.heapmemorymax").withTag("Sherlock","true").build();
            committedHeapMemoryUsage = (Gauge) Core.metrics().createGauge("appmetrics.jvm.committedheapmemory").withTag("Sherlock","true").build();
            usedHeapMemoryUsage = (Gauge) Core.metrics().createGauge("appmetrics.jvm.heapmemoryused").withTag("Sherlock","true").build();
            committedNonHeapMemory = (Gauge) Core.metrics().createGauge("appmetrics.jvm.commitednonheapmemory").withTag("Sherlock","true").build();
            nonHeapMemoryUsed = (Gauge) Core.metrics().createGauge("appmetrics.jvm.nonheapmemoryused").withTag("Sherlock","true").build();
            availableProcessors = (Gauge) Core.metrics().createGauge("appmetrics.jvm.availableprocessors").withTag("Sherlock","true").build();
            systemCPULoad = (Gauge) Core.metrics().createGauge("appmetrics.system.cpuload").withTag("Sherlock","true").build();
            processCPULoad = (Gauge) Core.metrics().createGauge("appmetrics.process.cpuload").withTag("Sherlock","true").build();
        }
    }

    @Override
    public void run() {
        try {
            // The cast to the com.sun.management subtype gives physical memory, swap, process CPU
            // time and CPU load, which the java.lang.management interface lacks. If the JVM's bean
            // is not that subtype, the cast throws ClassCastException, which is caught below, and
            // nothing is recorded in that run.
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

            pingCounter.increment(); // can be used as periodic ping and indicator for the metric collection process on the server side.
            // Thread count, the Runtime memory figures and uptime are recorded as raw JVM values:
            // bytes for memory, milliseconds for uptime.
            jvmTotalThreads.recordValue(threadMXBean.getThreadCount());
            jvmTotalMemory.recordValue(Runtime.getRuntime().totalMemory());
            jvmFreeMemory.recordValue(Runtime.getRuntime().freeMemory());
            jvmMaxMemory.recordValue(Runtime.getRuntime().maxMemory());
            jvmUptime.recordValue(runtimeMXBean.getUptime());
            // getSystemLoadAverage returns a negative value when the platform cannot supply a load
            // average, and that value is recorded unchanged.
            jvmSystemLoad.recordValue(operatingSystemMXBean.getSystemLoadAverage());
            committedVirtualMemorySize.recordValue(operatingSystemMXBean.getCommittedVirtualMemorySize());
            systemMemFree.recordValue(operatingSystemMXBean.getFreePhysicalMemorySize());
            systemSwapFree.recordValue(operatingSystemMXBean.getFreeSwapSpaceSize());
            systemMemTotal.recordValue(operatingSystemMXBean.getTotalPhysicalMemorySize());
            systemSwapTotal.recordValue(operatingSystemMXBean.getTotalSwapSpaceSize());
            // The boolean picks which user count is returned: false here, true on the next line
            // for the anonymous count.
            concurrentUserCount.recordValue(Core.getConcurrentUserCount(false));
            concurrentAnonymousUserCount.recordValue(Core.getConcurrentUserCount(true));
            // Process CPU time is cumulative nanoseconds, so a rate needs the difference between
            // two samples; it is -1 where unsupported.
            cpuTime.recordValue(operatingSystemMXBean.getProcessCpuTime());
            // The non-heap maximum is -1 when the JVM defines no limit.
            nonHeapMemoryMax.recordValue(memoryMXBean.getNonHeapMemoryUsage().getMax());
            concurrentSessions.recordValue(Core.getNumberConcurrentSessions());
            namedCount.recordValue(Core.getNamedUserCount());

            // This is the same flag the constructor used, so these gauges exist whenever this
            // branch runs.
            if (useJMXMetrics) {
                // Each getHeapMemoryUsage call takes a new snapshot, so max, committed and used
                // may come from slightly different moments.
                maxHeapMemoryUsage.recordValue(memoryMXBean.getHeapMemoryUsage().getMax());
                committedHeapMemoryUsage.recordValue(memoryMXBean.getHeapMemoryUsage().getCommitted());
                usedHeapMemoryUsage.recordValue(memoryMXBean.getHeapMemoryUsage().getUsed());
                committedNonHeapMemory.recordValue(memoryMXBean.getNonHeapMemoryUsage().getCommitted());
                nonHeapMemoryUsed.recordValue(memoryMXBean.getNonHeapMemoryUsage().getUsed());
                availableProcessors.recordValue(Runtime.getRuntime().availableProcessors());
                // Both CPU loads are fractions between 0.0 and 1.0, or negative when not
                // available.
                systemCPULoad.recordValue(operatingSystemMXBean.getSystemCpuLoad());
                processCPULoad.recordValue(operatingSystemMXBean.getProcessCpuLoad());
            }
        } catch(Exception ex) {
            Core.getLogger("AppMetrics").warn(ex.getMessage());
        }
    }
}
