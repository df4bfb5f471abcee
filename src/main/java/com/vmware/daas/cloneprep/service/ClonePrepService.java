package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;

import java.util.List;
import java.util.Map;

/**
 * Every call reports errors through checked faults. Calls that take a spec or a request id also
 * declare ClonePrepInvalidParamFault separately from ClonePrepFault. shutdownClones,
 * powerOffClones and restartClones reuse CloneActivationSpec, so a field added there reaches all
 * four calls.
 */
@VmodlService(type = "CLONE")
public interface ClonePrepService {

    // Initialize the clone prep service
    public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

    // Tear down the clone prep service
    public void teardown();

    // Shutdown the vcenter connection represented by the vcConnSpec.
    public void shutdownVc(VcConfig.VcConnectionSpec vcConnSpec);

    // Get the version supported by this SDK
    public String getVersion();

    // Prime the clone resources by the requested priming specification.
    public String primeResources(ResourcePrimingSpec primingSpec, @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Unprime resources by the priming specification.
    public String unprimeResources(ResourcePrimingSpec unPrimingSpec,
                                   @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Provision clones by the provisioning specification.
    public String provisionClones(CloneProvisioningSpec provisioningSpec,
                                  @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Finalize the clones in the finalize specification.
    public String finalizeClones(CloneFinalizeSpec cloneFinalizeSpec,
                                 @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Activate the clones in the activation specification.
    public String activateClones(CloneActivationSpec activationSpec,
                                 @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Shutdown the clones in the activation specification.
    public String shutdownClones(CloneActivationSpec activationSpec,
                                 @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Turn off the clones in the activation specification.
    public String powerOffClones(CloneActivationSpec activationSpec,
                                 @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Restart the clones in the activation specification.
    public String restartClones(CloneActivationSpec activationSpec,
                                @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    //Re-sync the persistent clones provided
    public String resyncClones(CloneResyncSpec reSyncSpec, @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Delete the clones in the deletion specification.
    public String deleteClones(CloneDeleteSpec deletionSpec, @VmodlOmit RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Get the clones matching the clone info specification.
    public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Get the request profiling for a particular request id.
    public String getRequestProfiling(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Get the Request Progress of a request-id, passed as request-id
    public RequestProgress getRequestProgress(String requestId, int suffixVersion, int timeoutInSecs)
            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault;

    //Get all the request in clone queue.
    public RequestProgress[] getAllRequests() throws ClonePrepFault;

    //Cancel the request with the 'requestId'
    public RequestProgress cancelRequest(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;

    // Get the provisioning limits for the given limits specification.
    public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitSpec) throws ClonePrepFault;

    // Disable the current background tasks for the entity.
    public void disableBackgroundTasks(String entityId) throws ClonePrepFault;

    // Enable the current background tasks for the entity.
    public void enableBackgroundTasks(String entityId) throws ClonePrepFault;

    public String cleanupParents(VcConfig.VcConnectionSpec connSpec, RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Creates a snapshot described by SnapshotSpec. Like the other long-running calls it returns a
     * String and declares the same two faults.
     */
    public String createSnapshot(SnapshotSpec ss, RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Tagging shares TagResourcesSpec with untagResources, so a change to that spec affects both
     * calls.
     */
    public String tagResources(TagResourcesSpec trs, RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Counterpart of tagResources and takes the same spec type.
     */
    public String untagResources(TagResourcesSpec trs, RequestProgressListener progressListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;
}
