/*
 * Turns any exception that escapes a resource into a JSON ErrorDescription response, logging it on
 * the way; ServerMain.createApp registers it, and because it maps Throwable it covers every error
 * for which no closer mapper exists, Jersey's own WebApplicationExceptions included.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.daas.cloneprep.rest.common.ErrorDescription;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.vmware.vdi.logger.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ClonePrepFaultExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = Logger.getLogger(ClonePrepFaultExceptionMapper.class);

    @Override
    public Response toResponse(Throwable e) {
        // Progress timeouts skip logging altogether; every other error logs its message, and with
        // debug on logs it a second time with the stack trace.
        if (! (e instanceof ClonePrepProgressTimeoutFault)) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
        }
        return buildResponse(e);
    }
    private Response buildResponse(Throwable cause) {
        Response.Status status;
        // Invalid parameters become 400, a WebApplicationException keeps the status its own
        // response already carries (a 404 for an unmatched path stays 404), and anything else
        // becomes 500.
        if (cause instanceof ClonePrepInvalidParamFault) {
            status = Response.Status.BAD_REQUEST;
        } else if (cause instanceof WebApplicationException) {
            ErrorDescription error = new ErrorDescription(cause);
            int code = ((WebApplicationException) cause).getResponse().getStatus();
            return Response.status(code).entity(error).type(MediaType.APPLICATION_JSON).build();
        } else {
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        ErrorDescription error = new ErrorDescription(cause);
        return Response.status(status).entity(error).type(MediaType.APPLICATION_JSON).build();
    }
}
