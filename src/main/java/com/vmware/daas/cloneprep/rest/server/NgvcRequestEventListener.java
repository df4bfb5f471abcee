/*
 * Traces one request through Jersey's monitoring events: an instance is built per request with a
 * number naming it, logs at trace level when the resource method starts and when the request
 * finishes, and ignores every other event type.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.vdi.logger.Logger;

import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class NgvcRequestEventListener implements RequestEventListener {
    private static final Logger logger = Logger.getLogger(NgvcRequestEventListener.class);
    private final int requestNumber;
    private final long startTime;

    /**
     * Lets the code that creates listeners check the trace level first and skip building one per
     * request when nothing would be logged.
     */
    public static boolean requestTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public NgvcRequestEventListener(int requestNumber) {
        this.requestNumber = requestNumber;
        // The clock starts at construction, so the FINISHED time spans everything after that
        // point; a listener made at 1000 ms whose request ends at 1250 ms logs 250 ms.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onEvent(RequestEvent event) {
        switch (event.getType()) {
            case RESOURCE_METHOD_START:
                logger.trace("Resource method " + event.getUriInfo().getMatchedResourceMethod().getHttpMethod() +
                        " started for request " + requestNumber);
                logger.trace(event.toString());
                break;
            case FINISHED:
                logger.trace("Request " + requestNumber + " finished. Processing time " +
                        (System.currentTimeMillis() - startTime) + " ms." );
                break;
        }
    }
}
