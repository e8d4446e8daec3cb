// Stand-in for the Mendix runtime, which supplies this class in a Mendix app: only the members AppMetrics calls,
// plus the sessions that the example and the tests fill.
package com.mendix.core;

import com.mendix.metrics.Metrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private static final Metrics metrics = new Metrics();

    /** The user name of each open session; null for an anonymous session. */
    public static final List<String> sessions = new CopyOnWriteArrayList<>();

    public static Metrics metrics() {
        return metrics;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /** Anonymous sessions when anonymous is true, else the distinct named users with a session. */
    public static long getConcurrentUserCount(boolean anonymous) {
        return anonymous ? sessions.stream().filter(user -> user == null).count() : getNamedUserCount();
    }

    public static int getNumberConcurrentSessions() {
        return sessions.size();
    }

    public static long getNamedUserCount() {
        return sessions.stream().filter(user -> user != null).distinct().count();
    }

    public static class Logger {
        private final String name;

        Logger(String name) {
            this.name = name;
        }

        public void info(Object message) {
            System.out.println(name + " INFO " + message);
        }

        public void warn(Object message) {
            System.out.println(name + " WARN " + message);
        }
    }
}
