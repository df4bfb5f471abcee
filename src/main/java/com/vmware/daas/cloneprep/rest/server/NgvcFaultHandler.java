/*
 * Maps any Throwable to a 500 response whose body is an ErrorDescription built from it; unlike
 * ClonePrepFaultExceptionMapper it neither logs nor sets a media type.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.daas.cloneprep.rest.common.ErrorDescription;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class NgvcFaultHandler implements ExceptionMapper<Throwable> {
    @Override
    public Response toResponse(Throwable t) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(handleException(t)).build();
    }

    private ErrorDescription handleException(Throwable t) {
        return new ErrorDescription(t);
    }
}
