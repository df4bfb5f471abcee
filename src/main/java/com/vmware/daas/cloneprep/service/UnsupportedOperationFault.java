/*
 * ClonePrepFault subtype for operations that are not supported; its three constructors forward
 * message and cause unchanged to the matching superclass constructors.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
public class UnsupportedOperationFault extends ClonePrepFault {

    public UnsupportedOperationFault() {
        super();
    }

    public UnsupportedOperationFault(final String msg) {
        super(msg);
    }

    public UnsupportedOperationFault(final String msg,
                                     final Throwable cause) {
        super(msg, cause);
    }
}
