/*
 * Stand-in for comScore's analytics library: the served one needs a native library that does not
 * load here. It keeps the publisher clients and whether it was started; it measures nothing.
 */
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static boolean started;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static final class Configuration {
        final List<PublisherConfiguration> clients = new ArrayList<>();

        public void addClient(PublisherConfiguration client) {
            clients.add(client);
        }

        public void enableImplementationValidationMode() {
        }
    }
}
