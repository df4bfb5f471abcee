/*
 * Jersey application listener that ignores application events and gives each request a numbered
 * NgvcRequestEventListener, but only while request tracing is on.
 */
package com.vmware.daas.cloneprep.rest.server;

import java.util.concurrent.atomic.AtomicInteger;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class NgvcApplicationEventListener implements ApplicationEventListener {
    /**
     * Atomic, so concurrent requests get distinct numbers; the first traced request gets 1.
     */
    private final AtomicInteger requestCount = new AtomicInteger(0);

    @Override
    public void onEvent(ApplicationEvent event) {
    }

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        if (!NgvcRequestEventListener.requestTraceEnabled()) {
            // Null means no listener for this request, and the counter is not advanced.
            return null;
        }
        return new NgvcRequestEventListener(requestCount.incrementAndGet());
    }
}
