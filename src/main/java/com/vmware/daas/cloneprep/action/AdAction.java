/*
 * Gives Active Directory actions their shared setup. It keeps the connection spec, registers an AD
 * service endpoint keyed by the domain FQDN, and fetches the AD service from the service factory.
 * Subclasses call adService in execute and turn any AdFault into a CPException with toCPException
 * before reporting failure.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * The base class for the status oriented actions of AD.
 */
public abstract class AdAction extends Action {

    /**
     * Obtained once per action from the ServiceFactory singleton in the constructor, not injected.
     */
    protected AdService adService;

    /**
     * May be null. getAdDomain checks for that, so the base constructor does not fail before
     * subclasses validate it.
     */
    protected AdConfig.AdConnectionSpec adSpec;

    /**
     * Contains the common in parameters which are required to
     * {@link #execute(ActionInParam)} actions.
     */
    public static class ExecuteParam implements ActionInParam {
        private final boolean isLinuxVm;

        public boolean isLinuxVm() {
            return isLinuxVm;
        }

        public ExecuteParam(final boolean isLinuxVm) {
            this.isLinuxVm = isLinuxVm;
        }
    }

    protected AdAction(final Task parentTask, final AdConfig.AdConnectionSpec adConnSpec) {
        super(parentTask);
        adSpec = adConnSpec;
        // adSpec must already be assigned at this point, because getAdDomain reads it. If the spec
        // or its connection id is null, the endpoint is built with a null domain.
        mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.AD, getAdDomain());
        adService = ServiceFactory.getInstance().getAdService();
    }

    protected String getAdDomain() {
        // Returns null rather than throwing when either the spec or its adConnId is missing.
        return (adSpec == null || adSpec.adConnId == null ) ? null : adSpec.adConnId.fqdn;
    }

    /**
     * If the fault's cause is already a CPException, that exact instance is returned. Any other
     * cause is wrapped in a new CPException, so callers always get one CPException type to pass to
     * setFailedResult.
     */
    protected CPException toCPException(AdFault adFault) {
        final Throwable cause = adFault.getCause();
        if (cause instanceof CPException) {
            return (CPException)cause;
        } else {
            return new CPException(cause);
        }
    }
}
