/*
 * Fills the session list with two named users (one of them twice) and one anonymous session, then
 * records durations before and after starting AppMetrics. It waits past the first report and
 * prints every registered metric, sorted as text.
 */
import appmetrics.impl.MetricsReporter;
import com.mendix.core.Core;

/** Does the Mendix runtime's part: starts AppMetrics, records durations, reads the first report and stops it. */
public class AppMetricsExample {
    public static void main(String[] args) throws InterruptedException {
        Core.sessions.add("alice");
        Core.sessions.add("alice");
        Core.sessions.add("bob");
        // A null user name counts as an anonymous session, so this gives four sessions, two
        // distinct named users and one anonymous one.
        Core.sessions.add(null);

        // AppMetrics is not started yet, so no timer is registered for this call.
        MetricsReporter.durationMetric("example.ignored", new String[0], new String[0], true, true, true, 5);
        MetricsReporter.startAppMetrics(true);
        // Prints false, because AppMetrics is already running.
        System.out.println("second start: " + MetricsReporter.startAppMetrics(true));
        MetricsReporter.durationMetric("example.checkout", new String[] {"step"}, new String[] {"pay"}, true, true, false, 120);
        MetricsReporter.durationMetric("example.search", new String[] {"index", "hits"}, new String[] {"orders", "12"}, false, false, true, 45);

        System.out.println("waiting 65 s for the first report...");
        // The tests expect the first report more than 55 seconds after start, so 65 seconds leaves
        // some margin.
        Thread.sleep(65_000);
        System.out.println("AppMetrics " + MetricsReporter.getAPPMETRICS_VERSION() + ", started: " + MetricsReporter.isStarted());
        Core.metrics().all().stream().map(Object::toString).sorted().forEach(System.out::println);

        MetricsReporter.stopAppMetrics();
        System.exit(0);
    }
}
