/*
 * Selects host-and-datastore links, datastores and networks for cloning or vGPU power-on from the
 * CacheManager's cached inventory, and reserves CPU, memory, datastore space, GPU slots or network
 * ports on what it picks. getBestLink, getBestDSLinkForReplicaTiering, getBestNetwork and
 * getBestGPUHostForPowerOn hold the CacheManager's selector lock while they rank candidates and,
 * in most branches, reserve on the winner. Ranking uses one of the nested comparators through
 * Collections.min, max or sort. reservePort and unreservePort take the same lock, while
 * getBestDatastore neither locks nor reserves. ResourceComparator ranks full links through a chain
 * of checks: availability, failover, vGPU, provisioning concurrency, host CPU, host memory and
 * datastore usage. Near-equal usage passes a tie-break hint down that chain, and a large usage gap
 * can flip an earlier decision.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Holds no selection state of its own beyond the comparators; all resource state and the lock that
 * serialises selections come from the CacheManager given to the constructor.
 */
public class CachedResourceSelector {
    private static final Logger logger = Logger.getLogger(CachedResourceSelector.class);

    /**
     * Differentials and limits used for performing preference override while selecting the host and Datastore.
     */

    private static double MAX_WEIGHT_FOR_HOST_OVERRIDE_LIMIT = 0.95; // override limit
    /**
     * overrideCurrentResult flips a host CPU or memory decision when the chosen host's usage
     * fraction exceeds the other's by more than 0.4, or by more than 0.2 once the chosen host is
     * above 0.95; for example 0.97 against 0.75 is a gap of 0.22 and flips, while 0.90 against
     * 0.68 does not.
     */
    private static double REDUCED_HOST_DIFFERENTIAL_FOR_OVERRIDE = 0.2; // differential if weight above limit
    private static double REGULAR_HOST_DIFFERENTIAL_FOR_OVERRIDE = 0.4; // normal differential
    
    /**
     * overrideDSResult flips a datastore decision when the chosen datastore's used fraction is
     * above 0.8 and the gap divided by its free fraction exceeds 1.5, or when the plain gap
     * exceeds 0.3; for example 0.9 against 0.7 gives 0.2 / 0.1 = 2.0 and flips.
     */
    private static double MAX_WEIGHT_FOR_DS_OVERRIDE_LIMIT = 0.8;
    private static double REDUCED_FREE_SPACE_WEIGHTED_DIFFERENTIAL = 1.5;
    private static double REGULAR_DS_DIFFERENTIAL_FOR_OVERRIDE = 0.3;

    private static int MAX_CONC_DIFFERENTIAL_TO_IGNORE = 0;
    /**
     * Once the busier host has 3 or more concurrent provisioning operations, the concurrency count
     * alone picks the host and CPU or memory usage can no longer flip it; at 2 against 1 they
     * still can.
     */
    private static int MAX_CONC_TO_TRUMP_ALL = 3; // if conc reaches here ignore host CPU and memory criteria
    /**
     * CPU, memory and datastore usage fractions that differ by at most 0.02 count as a tie, so the
     * comparison moves to the next criterion and only records the direction as a hint.
     */
    private static double MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE = 0.02;
    /**
     * Divisor in reserveHost: a clone is charged one eighth of a core's MHz per vCPU, with integer
     * truncation, so 2500 MHz per core and 1 vCPU gives 312 MHz.
     */
    private static int VMS_PER_CORE = 8;
    
    /**
     * Source of the selector lock and of the compute resource, datastore and host stores that
     * every selection reads.
     */
    private CacheManager cm;
    /**
     * Both comparators keep no state, so one instance of each serves all calls.
     */
    private DatastoreComparator datastoreComparator = new DatastoreComparator();
    private NetworkComparator networkComparator = new NetworkComparator();
    
    

    public CachedResourceSelector(CacheManager cm) {
        this.cm = cm;
    }
  
    /**
     * Determines the best full view link among a given set of links
     */
    
    InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, 
                                                          String cloneName, LinkFilter filter, boolean isLC)
                                                          throws CPException {
        // Everything from ranking to reservation runs under the selector lock, so another
        // selection taking the same lock cannot rank against counters that do not yet include this
        // clone's reservations.
        cm.getSelectorLock().lock();
        try {
            
            // Full host-and-datastore ranking applies when vGPU is requested or isLC is false;
            // otherwise only datastores are ranked and the host of the returned link is not
            // checked or reserved.
            if (filter.useVgpu || !isLC) {
         
                // Get the full link containing highest preferred host & Datastore
                ExistingInternalVmView.InternalVmLink selectedLink = 
                                                                   Collections.min(fullLinks, new ResourceComparator(filter, cm,false));
                
                // ResourceComparator ranks null links last, so Collections.min returns null only
                // when every entry is null; an empty list makes Collections.min throw instead of
                // reaching this check.
                if (selectedLink == null) {
                    throw new CPException("No Link has been selected for provisioning " + cloneName);
                }
    
                // The comparator only pushes unavailable or failover hosts toward the end; if
                // every candidate is such a host, Collections.min still returns one, so the host
                // is checked again here before anything is reserved.
                CPHost selectedHost = selectedLink.getHostLinkEnd().getHost();
                CPComputeResource cluster = cm.getCRStore().getComputeResource(selectedHost.getParent());
                
                boolean isHostValid = selectedHost.isAvailableForProvisioning()
                        && !cluster.isFailoverHost(selectedHost.getMoid());
                if (!isHostValid) {
                    throw new CPException("No host available for provisioning " + cloneName);
                }

                // A host that ranked first may still lack vGPU or the requested profile when no
                // candidate has them, because the comparator orders such pairs without excluding
                // them.
                if (filter.useVgpu) {
                    boolean isHostVGpuCapable = selectedHost.isVgpuCapable()
                            && selectedHost.isVGpuProfileSupported(filter.vGpuProfileId);
                    if (!isHostVGpuCapable) {
                        throw new CPException("No GPU capable host available for provisioning " + cloneName
                                + " with profile " + filter.vGpuProfileId
                                + ". Please refer to VMware KB 59271 for more details.");
                    } else if (!selectedLink.getDatastoreLinkEnd().getDatastore().isMultipleHostAccess()) {
                        // The GPU slot is reserved under the clone name, and only when the
                        // selected datastore is not accessible from multiple hosts.
                        selectedHost.reserveGPU(filter.vGpuProfileId, cloneName);
                    }
                }
                
                // For vGPU clones no CPU or memory is reserved here; the charge is based on the
                // parent VM of the host link end, not on the clone.
                if (!filter.useVgpu) {
                    reserveHost(selectedLink.getHostLinkEnd().getHost(), selectedLink.getHostLinkEnd().getParentVm());
                }
    
                // With tiered storage no datastore space is reserved on this link.
                if (!filter.useTiered) {
                    reserveDatastore(selectedLink.getDatastoreLinkEnd(), 
                                     selectedLink.getDatastoreLinkEnd().getReplicaVm());            
                    if (logger.isDebugEnabled()) {
                        if (selectedLink.getHostLinkEnd() != null) {
                            logger.debug(selectedLink.getHostLinkEnd().getHost() + " AND " 
                                    + selectedLink.getDatastoreLinkEnd().getDatastore()
                                    + " selected for cloning of " + cloneName);
                        } else {
                            logger.debug("Datastore " + selectedLink.getDatastoreLinkEnd().getDatastore()
                                    + " is selected for cloning of " + cloneName);
                        }
                    }
                }
                return selectedLink;
            } else {
                
                // Tiered storage under isLC takes the first link as given, with no ranking and no
                // reservation; the assertion rejects an empty list.
                if (filter.useTiered) {
                    Assert.that((fullLinks.size() >= 1), "Misconfigured links for tiered storage");
                    return fullLinks.get(0);
                }
                
                return getBestDSLinkForLC(fullLinks, cloneName);
            }
        }  finally {
            cm.getSelectorLock().unlock();
        }
    }
    
    
    /**
     * Determines the best Datastore among given list of Datastore link ends
     */
    ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(List<ExistingInternalVmView.DatastoreLinkEnd> cloneDses,  
                    CPVirtualMachine replicaVm, ExistingInternalVmView.HostLinkEnd selectedHostLink, String cloneName, boolean isLC) {
        // Called with the selector lock so the datastore reservation made below counts toward the
        // next ranking by any caller that takes the same lock.
        cm.getSelectorLock().lock();
        try {
            // With isLC true no host is passed, so the comparator ranks purely by used fraction
            // and selectedHostLink is never read; otherwise datastores the host cannot see sort
            // last.
            CPHost selectedHost = isLC ? null : selectedHostLink.getHost();
            
            // Get the best Datastore among the given Datastore links
            ExistingInternalVmView.DatastoreLinkEnd selectedDSLink = Collections.min(cloneDses, 
                                                                   new DatastoreLinkEndComparator(selectedHost));
            
            if (logger.isDebugEnabled()) {
                logger.debug(selectedHost + " AND " 
                        + selectedDSLink.getDatastore()
                        + " selected for cloning of " + cloneName);
            }
            
            // Space is charged for replicaVm, the VM passed in, rather than for the replica
            // recorded on the chosen link end.
            reserveDatastore(selectedDSLink, replicaVm);
            return selectedDSLink;
        }  finally {
            cm.getSelectorLock().unlock();
        }
    }
    
    /**
     * Runs inside getBestLink's lock. It ranks only the datastore ends of the links, reserves
     * space for the winner's replica and then maps the winner back to a full link by datastore
     * moid, compared case-insensitively. When several links share that datastore the first one in
     * list order is returned. The chosen end came from one of these links, so the loop finds at
     * least that link.
     */
    private ExistingInternalVmView.InternalVmLink getBestDSLinkForLC(List<ExistingInternalVmView.InternalVmLink> fullLinks, 
                                                                  String cloneName) {
        
        List<ExistingInternalVmView.DatastoreLinkEnd> dsLeList = new ArrayList<ExistingInternalVmView.DatastoreLinkEnd>();
        
        for (ExistingInternalVmView.InternalVmLink fullLink: fullLinks) {
            dsLeList.add(fullLink.getDatastoreLinkEnd());
        }
        
        // Get the best Datastore Link
        ExistingInternalVmView.DatastoreLinkEnd selectedDSLink = Collections.min(dsLeList, 
                new DatastoreLinkEndComparator(null));

        if (logger.isDebugEnabled()) {
            logger.debug(selectedDSLink.getDatastore()
                    + " selected for cloning of " + cloneName);
        }
        
        reserveDatastore(selectedDSLink, selectedDSLink.getReplicaVm());
        
        // Now return the InternalVmLink whose Datastore link is the selectedDatastore
        ExistingInternalVmView.InternalVmLink selectedFullLink = null;
        for (ExistingInternalVmView.InternalVmLink fullLink : fullLinks) {
            if (fullLink.getDatastoreLinkEnd().getDatastore().getMoid()
                    .equalsIgnoreCase(selectedDSLink.getDatastore().getMoid())) {
                selectedFullLink = fullLink;
                break;
            }
        }
        
        return selectedFullLink;
    }
    
    
    /**
     * Charges the host for one more VM: per-core MHz times the VM's vCPU count divided by
     * VMS_PER_CORE, plus the VM's full memory; 2400 MHz per core and 2 vCPUs gives 2400 * 2 / 8 =
     * 600 MHz. The two initial values are overwritten before use.
     */
    private void reserveHost(CPHost selectedHost, CPVirtualMachine vm) {
        Integer vCPU = 1;
        Integer memorySize = 1024;
        vCPU = vm.getNumOfCpu();
        memorySize = vm.getMemorySizeInMB();
        Integer cpuReservationPerVm = 
                 selectedHost.getTotalCpuInMHzPerCore().intValue() * (vCPU.intValue()) / VMS_PER_CORE;
                
        selectedHost.reserveForCloning(cpuReservationPerVm, memorySize);
    }
    
    /**
     * Charges 0.5 GB plus the replica VM's memory expressed in GB, so a 4096 MB replica reserves
     * 4.0 + 0.5 = 4.5 GB.
     */
    private void reserveDatastore(ExistingInternalVmView.DatastoreLinkEnd selectedDSLink, CPVirtualMachine replicaVM) {
        CPDatastore ds = selectedDSLink.getDatastore();
        double vswpInGB = 1.0;
        
        vswpInGB = ((double)replicaVM.getMemorySizeInMB()) / 1024;
        double spaceReservationInGB = 0.5 + vswpInGB;
        ds.reserveSpace(spaceReservationInGB);
    }

    /**
     * Picks the network with the most free ports and reserves one port on it while still holding
     * the lock. An empty list makes Collections.max throw, and null entries rank lowest so they
     * are chosen only when every entry is null.
     */
    CPNetwork getBestNetwork(List<CPNetwork> networks) {
        cm.getSelectorLock().lock();
        try {
            CPNetwork selectedNetwork = Collections.max(networks, networkComparator);
            if (logger.isDebugEnabled()) {
                logger.debug(selectedNetwork.getName() + " is selected as the best network");
            }
            
            selectedNetwork.reservePort();
            return selectedNetwork;
        } finally {
            cm.getSelectorLock().unlock();
        }
    }
    
    /**
     * Unlike the other selectors this takes no lock and reserves nothing. Moids whose lookup fails
     * are logged and skipped; if every lookup fails the candidate list is empty and
     * Collections.max throws. The winner has the most free space in absolute GB, not the lowest
     * used fraction.
     */
    public CPDatastore getBestDatastore(String[] datastoreMoids) {
        Assert.notNullOrEmpty(datastoreMoids, "Datastore candidate lists should not be null");
        
        List<CPDatastore> datastoreCandidatesList = new ArrayList<CPDatastore>();
        for (String datastoreMoid : datastoreMoids) {
            try {
                CPDatastore datastore = cm.getDSStore().getDatastore(datastoreMoid);
                datastoreCandidatesList.add(datastore);
            } catch (CPVcSubsystemException | CPVcException e) {
                logger.error("Error while find the datastore with moid " + datastoreMoid, e);
            }
        }
        
        // Choose the datastore with max freespace
        return Collections.max(datastoreCandidatesList, datastoreComparator);
        
    }
    
    /**
     * Wraps the port reservation in the selector lock so it is ordered against getBestNetwork's
     * own reservation; the boolean is whatever the network returns.
     */
    boolean reservePort(CPNetwork network) {
        cm.getSelectorLock().lock();
        try {
            return network.reservePort();
        } finally {
            cm.getSelectorLock().unlock();
        }
    }
    
    
    boolean unreservePort(CPNetwork network) {
        cm.getSelectorLock().lock();
        try {
            return network.unreservePort();
        } finally {
            cm.getSelectorLock().unlock();
        }
    }
    
    /**
     * Orders internal VM links (host-datastore pairs) by host availability, failover state,
     * vGPU capability, provisioning concurrency, host CPU and memory usage and datastore
     * usage. The preferred link sorts first.
     */
    private static class ResourceComparator
                                            implements Comparator<ExistingInternalVmView.InternalVmLink> {

        /**
         * Breaks exact ties at random, so the choice among equally loaded links can differ from
         * one call to the next.
         */
        Random rand = new Random();
        /**
         * Per-pair scratch flag: compare resets it, compareDatastores sets it, and
         * compareCurrentProvisioningConcurrency reads it to skip the datastore override when
         * datastores already decided the result. Because it lives on the instance, getBestLink and
         * getBestGPUHostForPowerOn each build a fresh comparator per call.
         */
        boolean dsCompared = false;
        LinkFilter filter = null;
        CacheManager cm = null;
        /**
         * True only from getBestGPUHostForPowerOn; it stops compareVgpuHosts from ranking hosts by
         * concurrency when both datastores are shared.
         */
        boolean isVgpuPowerOn = false;
        
        public ResourceComparator(LinkFilter filter, CacheManager cm, boolean isVgpuPowerOn) {
           this.filter = filter;
           this.cm = cm;
           this.isVgpuPowerOn = isVgpuPowerOn;
        }
       
        @Override
        public int compare(final ExistingInternalVmView.InternalVmLink o1,
                ExistingInternalVmView.InternalVmLink o2) {
            
            // Null links sort after any real link.
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            
            dsCompared = false;
            return compareHostVersion(o1, o2);
        }
        
        /**
         * An unavailable host pushes its link later. When both hosts are unavailable, o1 is the
         * one placed later, because h1 is tested first.
         */
        private int compareHostVersion(final ExistingInternalVmView.InternalVmLink o1,
                                       final ExistingInternalVmView.InternalVmLink o2) {
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();
            
           if (!h1.isAvailableForProvisioning()) {
               return 1;
            }
            
            if (!h2.isAvailableForProvisioning()) {
                return -1;
            }
            
            return compareFailoverHost(o1, o2);
        }

        /**
         * Failover hosts sort later, again testing o1 first. A cluster mismatch between the two
         * hosts is only logged. A lookup error is logged and the chain continues as if neither
         * host were a failover host. From here the chain branches to vGPU ranking when the filter
         * asks for vGPU and to concurrency otherwise.
         */
        private int compareFailoverHost(final ExistingInternalVmView.InternalVmLink o1,
                                        final ExistingInternalVmView.InternalVmLink o2) {
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();
            CPComputeResource c1 = null;
            CPComputeResource c2 = null;
            try {
                c1 = cm.getCRStore().getComputeResource(h1.getParent());
                c2 = cm.getCRStore().getComputeResource(h2.getParent());
                if (c1 != c2) {
                    logger.error("The cluster of host " + h1.getName() + "is "
                        + c1.getName() + " and cluster of host " + h2.getName() + "is "
                        + c2.getName() + ", they should be same.");
                }
                if (c1.isFailoverHost(h1.getMoid())) {
                    return 1;
                }
                if(c2.isFailoverHost(h2.getMoid())) {
                    return -1;
                }
            }
            catch (CPVcSubsystemException | CPVcException e) {
                logger.error("Error while retrieving failover host properties from cluster for host: " 
                                  + ((c1 == null) ? h1.getName() : h2.getName()), e);
            }
            if (filter != null && filter.useVgpu) {
                return compareVgpuHosts(o1, o2);
            }
            return compareCurrentProvisioningConcurrency(o1, o2);
        }
        
        // For vGPU power-on the shared datastore check is skipped; it only
        // matters for cloning.
        private int compareVgpuHosts(final ExistingInternalVmView.InternalVmLink o1,
                                                   final ExistingInternalVmView.InternalVmLink o2) {
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();
            ExistingInternalVmView.DatastoreLinkEnd dLink1;
            ExistingInternalVmView.DatastoreLinkEnd dLink2;

            // A vGPU-capable host always beats an incapable one; when neither is capable, -1 keeps
            // o1 ahead without looking further.
            boolean h1Capable = h1.isVgpuCapable();
            boolean h2Capable = h2.isVgpuCapable();
            if (!h1Capable && (!h2Capable)) {
                return -1; // no preference between o1 and o2
            } else if (!h1Capable) {
                return 1; // pick o2
            } else if (!h2Capable) {
                return -1; // pick o1
            }
            
            // Different hosts are compared by profile support first; the same host, by identity or
            // moid, is decided by its two datastores with no hint, so a tie there is random.
            if ((h1 != h2) && !h1.getMoid().equals(h2.getMoid())) {
                String targetProfileId = filter.vGpuProfileId;
                boolean h1ProfileSupported = h1.isVGpuProfileSupported(targetProfileId);
                boolean h2ProfileSupported = h2.isVGpuProfileSupported(targetProfileId);
                if (!h1ProfileSupported && (!h2ProfileSupported)) {
                    return -1; // no preference between o1 and o2
                } else if (!h1ProfileSupported) {
                    return 1; // pick o2
                } else if (!h2ProfileSupported) {
                    return -1; // pick o1
                }
                
                dLink1 = o1.getDatastoreLinkEnd();
                dLink2 = o2.getDatastoreLinkEnd();
                // if power-on, we don't care the constraint of shared datastore
                CPDatastore ds1 = dLink1.getDatastore();
                CPDatastore ds2 = dLink2.getDatastore();
                // When cloning and both datastores are shared, GPU slots are not compared at all
                // and the pair is ranked by concurrency and load instead.
                if ((!isVgpuPowerOn) && ds1.isMultipleHostAccess() && ds2.isMultipleHostAccess()) {
                    return compareCurrentProvisioningConcurrency(o1, o2);
                }
                return compareVgpuSlots(o1, o2, targetProfileId);
            } else { // same host
                return compareDatastores(o1, o2, 0);
            }
        }
        
        private int compareVgpuSlots(final ExistingInternalVmView.InternalVmLink o1,
                                     final ExistingInternalVmView.InternalVmLink o2,
                                     final String targetProfileId) {
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();

            CPHost.GPU_ASSIGNMENT_POLICY p1 = h1.getGpuAssignmentPolicy();
            CPHost.GPU_ASSIGNMENT_POLICY p2 = h2.getGpuAssignmentPolicy();
            // The algorithm comes from the filter's maxPerformance flag and both hosts' GPU
            // assignment policies. MAX_DENSITY prefers an already affined GPU, then more empty
            // GPUs. MAX_PERFORMANCE prefers more empty GPUs, then lower density.
            // SIMPLIFIED_MAX_PERFORMANCE uses density alone. Any other value, and any tie, falls
            // through to concurrency.
            VGpuUtil.VGPU_SELECTION_ALGORITHM selectedAlgorithm =
                    VGpuUtil.calculateHostSelectionAlgorithm(filter.maxPerformance, p1, p2);
            
        // prefer a host that has free slots for the profile on an already used GPU
            if (selectedAlgorithm == VGpuUtil.VGPU_SELECTION_ALGORITHM.MAX_DENSITY) {
                // h1 is tested first, so when both hosts have an affined GPU with free slots, o1
                // wins.
                if (h1.hasAffinedGPUBeforeEmpty(targetProfileId)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Select VGPU host " + h1.getName() + 
                                     " as it has available slots for profile: " + targetProfileId);
                    }
                    return -1;
                } else if (h2.hasAffinedGPUBeforeEmpty(targetProfileId)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Select VGPU host " + h2.getName() + 
                                     " as it has available slots for profile: " + targetProfileId);
                    }
                    return 1;
                }
            }
            
            // Under MAX_DENSITY this point is reached only when neither host has an affined GPU;
            // the host with more empty GPUs wins, for example 2 against 1 returns -1 and picks o1.
            if (selectedAlgorithm == VGpuUtil.VGPU_SELECTION_ALGORITHM.MAX_DENSITY ||
                selectedAlgorithm == VGpuUtil.VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE) {
                int h1GpuNum = h1.getNumOfEmptyGPUs();
                int h2GpuNum = h2.getNumOfEmptyGPUs();
                if (h1GpuNum > h2GpuNum) {
                    if (logger.isTraceEnabled()) {
                         logger.trace("Select VGPU host " + h1.getName() + " as it has " + 
                                      h1GpuNum + " GPU available for profile: " + targetProfileId);
                    }
                    return -1;
                } else if (h1GpuNum < h2GpuNum) {
                    if (logger.isTraceEnabled()) {
                          logger.trace("Select VGPU host " + h2.getName() + " as it has " + 
                                       h2GpuNum + " GPU available for profile: " + targetProfileId);
                    }
                    return 1;
                }
            }

            // compare the density if we are configured to run the algorithm
            if (selectedAlgorithm == VGpuUtil.VGPU_SELECTION_ALGORITHM.SIMPLIFIED_MAX_PERFORMANCE ||
                selectedAlgorithm == VGpuUtil.VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE) {    
                // Density is read per target profile; equal densities fall through to the
                // concurrency comparison below.
                double h1Density = h1.getDensityForProfile(targetProfileId);
                double h2Density = h2.getDensityForProfile(targetProfileId);
                // Prefer the host with lower density
                if (h1Density < h2Density) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Select VGPU host " + h1.getName() + 
                                     " as it has less density of profile: " + targetProfileId);
                    }
                    return -1;
                } else if (h1Density > h2Density) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Select VGPU host " + h2.getName() + 
                                     " as it has less density of profile: " + targetProfileId);
                    }
                    return 1;
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Both VGPU hosts: " + h1.getName() + " and " + h2.getName() + 
                                     " have the same density for the profile: " + 
                                     targetProfileId + ". Proceed to compare provisioning concurrency.");
                    }
                }
            } else { // other algorithms: no host could be preferred by GPU slots
                if (logger.isTraceEnabled()) {
                    logger.trace("Both VGPU hosts: " + h1.getName()  + " and " + h2.getName() +
                                 " have same number of empty GPUs for profile: " + targetProfileId +
                                 ". Proceed to compare provisioning concurrency.");
                }
            }
            // Every tie in the vGPU criteria ends here, so vGPU hosts with equal slot state are
            // still ranked by concurrency, CPU, memory and datastore usage.
            return compareCurrentProvisioningConcurrency(o1, o2);
        }

        /**
         * With different hosts, equal concurrency goes straight to CPU, memory and datastore
         * usage. If both counts stay below MAX_CONC_TO_TRUMP_ALL, the lower count wins unless host
         * CPU or memory overrides it. Otherwise the lower count wins outright. For example 1
         * against 2 gives -1, which flips to +1 when o1's host CPU fraction is 0.4 higher than
         * o2's.
         */
        private int compareCurrentProvisioningConcurrency(final ExistingInternalVmView.InternalVmLink o1,
                                                          final ExistingInternalVmView.InternalVmLink o2) {
	        CPHost h1 = o1.getHostLinkEnd().getHost();
	        CPHost h2 = o2.getHostLinkEnd().getHost();
	        
	        boolean override = false;
	
	        // compare provisioning concurrency when the hosts are different
	        if ((h1 != h2) && !h1.getMoid().equals(h2.getMoid())) {
	            int myConcOperations = h1.getConcProvOperations();
	            int otherConcOperations = h2.getConcProvOperations();
	            
	            int result;
	            if (myConcOperations == otherConcOperations) {
	                result = compareHostsCpu(o1, o2, 0);
	            } else if (Math.max(myConcOperations, otherConcOperations) <  MAX_CONC_TO_TRUMP_ALL) {
	                result = Integer.compare(myConcOperations, otherConcOperations);
	                result = overrideDueToHostsCpu(o1, o2, result) ? -result: result;
	            } else {
	                result = Integer.compare(myConcOperations, otherConcOperations);
	            }
	          
	            // When the CPU and memory path already reached compareDatastores, the datastores
	            // have been weighed, so a second datastore override is skipped; otherwise a much
	            // fuller datastore on the winning link can still flip the result.
	            if (!dsCompared) {
	                override = overrideDueToDatastores(o1, o2, result);
	            }
	            return override ? -result : result;
	            
	        } else { // same host: compare the datastores
	            // Two links on one host differ only in datastore, so concurrency and host load are
	            // skipped and no hint is passed.
	            return compareDatastores(o1, o2, 0);
	        }
        }

        private int compareHostsCpu(final ExistingInternalVmView.InternalVmLink o1,
                final ExistingInternalVmView.InternalVmLink o2,
                int hint) {
           
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();

            int result;

            boolean override = false;
            // CPU weight is usage over total capacity, per-core MHz times cores; 12000 MHz used on
            // 16 cores of 2000 MHz gives 0.375.
            double myCpuWeight = (double)h1.getOverallCpuUsageInMHz() / (h1.getTotalCpuInMHzPerCore() 
                                                      * h1.getNumOfCores());
            double  otherCpuWeight = (double)h2.getOverallCpuUsageInMHz() / (h2.getTotalCpuInMHzPerCore()
                                                          * h2.getNumOfCores());
            
            // A near tie records the CPU direction as a hint and defers to memory. A real gap
            // picks the lower CPU weight, which flips when memory strongly disagrees, unless the
            // flipped choice would itself break the CPU rule. Example: CPU 0.30 against 0.50 picks
            // o1. Memory 0.90 against 0.40 has a gap of 0.5, above 0.4, so the choice flips. The
            // flipped side's CPU gap of 0.2 is not above 0.4, and its CPU weight of 0.5 is not
            // above 0.95, so the flip stands and o2 is returned.
            if (Math.abs(myCpuWeight - otherCpuWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
                int newHint = getNextHint(myCpuWeight, otherCpuWeight, hint);
                
                result = compareHostsMem(o1, o2, newHint);
                
            } else {
                result = Double.compare(myCpuWeight, otherCpuWeight);
                override = overrideDueToHostsMem(o1, o2, result);
                override = override && !overrideCurrentResult(myCpuWeight, otherCpuWeight, -result);
            }
            
            return override ? -result : result;
        }

        private int compareHostsMem(final ExistingInternalVmView.InternalVmLink o1,
                final ExistingInternalVmView.InternalVmLink o2,
                int hint) {
            
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();

            int result;
            
            // Memory weight is used MB over total MB. Memory does not override at this level; a
            // near tie passes the hint on to the datastores.
            double myMemWeight = (double)h1.getOverallMemUsageInMB() / h1.getTotalMemInMB();
            double otherMemWeight = (double)h2.getOverallMemUsageInMB() / h2.getTotalMemInMB();
            
            if (Math.abs(myMemWeight - otherMemWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
                int newHint = getNextHint(myMemWeight, otherMemWeight, hint);
                
                result = compareDatastores(o1, o2, newHint);
                
            } else {
                result = Double.compare(myMemWeight, otherMemWeight);
            }
          
            
            return result;
        }
        
        
        /**
         * Datastore weight is the used fraction, (capacity - free) / capacity, so 250 GB free of
         * 1000 GB gives 0.75. If both links use one datastore, or their weights are within 0.02,
         * the earliest hint decides. For example CPU 0.40 against 0.41 sets -1, which survives
         * equal memory and a shared datastore, so the less CPU-loaded host wins. With no hint the
         * result is random. A larger datastore gap decides on its own and discards any hint.
         */
        private int compareDatastores(final ExistingInternalVmView.InternalVmLink o1,
                                                    final ExistingInternalVmView.InternalVmLink o2,
                                                    int hint) {
            int result;
            
            ExistingInternalVmView.DatastoreLinkEnd dLink1 = o1.getDatastoreLinkEnd();
            ExistingInternalVmView.DatastoreLinkEnd dLink2 = o2.getDatastoreLinkEnd();

                dsCompared = true;
                // Same Datastore: use the hint, or pick either at random
                if ((dLink1 == dLink2) || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
                    if (hint != 0) {
                        return hint;
                    } else {
                        return rand.nextBoolean() ? -1 : 1;
                    }
                } else {
                    double myDsWeight = (dLink1.getDatastore().getCapacityInGB() -
                            dLink1.getDatastore().getFreeSpaceInGB()) / dLink1.getDatastore().getCapacityInGB();
                    double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() -
                            dLink2.getDatastore().getFreeSpaceInGB()) / dLink2.getDatastore().getCapacityInGB();
                    
                    if (Math.abs(myDsWeight - otherDsWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
                        int newHint = getNextHint(myDsWeight, otherDsWeight, hint);

                        if (newHint != 0) {
                            return newHint;
                        } else {
                            return rand.nextBoolean() ? -1 : 1;
                        }

                    } else {
                         result = Double.compare(myDsWeight, otherDsWeight);
                    }
                    
                }
            
           return result;
        }

        /**
         * Used only when concurrency counts decided. The result flips if the chosen host's CPU
         * fraction is far above the other's. Otherwise it flips if memory is, provided the
         * opposite choice would not then fail the CPU rule. This is the same cross-check
         * compareHostsCpu applies.
         */
        private boolean overrideDueToHostsCpu(final ExistingInternalVmView.InternalVmLink o1,
                final ExistingInternalVmView.InternalVmLink o2,
                int result) {
            
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();
            
            double myCpuWeight = (double)h1.getOverallCpuUsageInMHz() / (h1.getTotalCpuInMHzPerCore() 
                                                       * h1.getNumOfCores());
            double otherCpuWeight = (double)h2.getOverallCpuUsageInMHz() / (h2.getTotalCpuInMHzPerCore()
                                                          * h2.getNumOfCores());

            if (overrideCurrentResult(myCpuWeight, otherCpuWeight, result)) {
                return true;
            } else {
                if (overrideDueToHostsMem(o1, o2, result)) {   
                    if (!overrideCurrentResult(myCpuWeight, otherCpuWeight, -result)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        private boolean overrideDueToHostsMem(final ExistingInternalVmView.InternalVmLink o1,
                final ExistingInternalVmView.InternalVmLink o2,
                int result) {
            CPHost h1 = o1.getHostLinkEnd().getHost();
            CPHost h2 = o2.getHostLinkEnd().getHost();
            
            double myMemWeight = (double)h1.getOverallMemUsageInMB() / h1.getTotalMemInMB();
            double otherMemWeight = (double)h2.getOverallMemUsageInMB() / h2.getTotalMemInMB();
            
            // result < 0 means o1 is the current choice, so o1's memory weight is tested as the
            // selected one.
            if (overrideCurrentResult(myMemWeight, otherMemWeight, result)) {
                return true;
            } else {
               return false;
            }
        }

        /**
         * Two links on one datastore have nothing to trade, so no override is possible; otherwise
         * the used fractions go through overrideDSResult with the current choice's datastore as
         * the selected one.
         */
        private boolean overrideDueToDatastores(final ExistingInternalVmView.InternalVmLink o1,
                                                              final ExistingInternalVmView.InternalVmLink o2,
                                                              int result) {
            ExistingInternalVmView.DatastoreLinkEnd dLink1 = o1.getDatastoreLinkEnd();
            ExistingInternalVmView.DatastoreLinkEnd dLink2 = o2.getDatastoreLinkEnd();
            
            // No override if they have same Datastore
            if ((dLink1 == dLink2) || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
                return false;
                
            } else {
                double myDsWeight = (dLink1.getDatastore().getCapacityInGB() -
                                       dLink1.getDatastore().getFreeSpaceInGB()) / dLink1.getDatastore().getCapacityInGB();
                double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() -
                                       dLink2.getDatastore().getFreeSpaceInGB()) / dLink2.getDatastore().getCapacityInGB();
                
                if (overrideDSResult(myDsWeight, otherDsWeight, result)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * A negative result means o1 was chosen, so w1 is the selected weight and w2 the other;
         * the thresholds are the host differentials above, and a true return tells the caller to
         * negate the result.
         */
        private boolean overrideCurrentResult(double w1, double w2, int result) {
            double selectedWeight = result < 0? w1: w2;
            double otherWeight = result < 0? w2: w1;
            
            if (selectedWeight - otherWeight > REGULAR_HOST_DIFFERENTIAL_FOR_OVERRIDE) {
                return true;
            } else if (selectedWeight > MAX_WEIGHT_FOR_HOST_OVERRIDE_LIMIT
                       && (selectedWeight - otherWeight > REDUCED_HOST_DIFFERENTIAL_FOR_OVERRIDE)) {
                return true;
            } else {
                return false;
            }
            
        }
        
        private boolean overrideDSResult(double w1, double w2, int result) {
            double selectedDSWeight = result < 0? w1: w2;
            double otherDSWeight = result < 0? w2: w1;
            
            // if the selected DS is full, override unless the other one is full too
            if (selectedDSWeight == 1.0) {
                if (otherDSWeight == 1.0) {
                    return false;
                } else {
                    return true;
                }
            } else if (selectedDSWeight - otherDSWeight > REGULAR_DS_DIFFERENTIAL_FOR_OVERRIDE) {
                    return true;
            } else if (selectedDSWeight > MAX_WEIGHT_FOR_DS_OVERRIDE_LIMIT &&
                       (selectedDSWeight - otherDSWeight)/ (1 - selectedDSWeight) > REDUCED_FREE_SPACE_WEIGHTED_DIFFERENTIAL) {
                    return true;
            } else {
                return false;
            }
        }
        
        /**
         * The first non-zero direction found at any tied level is kept for all later levels;
         * exactly equal weights with no hint yet give 0, which lets the next level set it.
         */
        private int getNextHint(double myWeight, double otherWeight, int currentHint) {
            int newHint;
            if (currentHint == 0) { // Set the current result as the hint
                                    // see if it can go any better in the next iteration
                newHint = Double.compare(myWeight, otherWeight);
            } else {
                newHint = currentHint;
            }
            return newHint;
        }
    }
    
    /**
     * More free ports ranks higher, so Collections.max returns the network with the most free
     * ports; null ranks lowest and two nulls are equal.
     */
    private static class NetworkComparator
                                        implements Comparator<CPNetwork> {

        @Override
        public int compare(CPNetwork n1, CPNetwork n2) {
            if (n1 == null && n2 == null) {
                return 0;
            }
            
            if (n1 == null) {
                return -1;
            }
           
            if (n2 == null) {
                return 1;
            }
            return n1.getNumFreePorts() - n2.getNumFreePorts();
        }
        
    }
    
    /**
     * More free space in GB ranks higher; null ranks lowest and two nulls are equal.
     */
    private static class DatastoreComparator
                                        implements Comparator<CPDatastore> {

        @Override
        public int compare(CPDatastore ds1, CPDatastore ds2) {
            if (ds1 == null && ds2 == null) {
                return 0;
            }
            
            if (ds1 == null) {
                return -1;
            }
           
            if (ds2 == null) {
                return 1;
            }
            return Double.compare(ds1.getFreeSpaceInGB(), ds2.getFreeSpaceInGB()); 
        }
        
    }
    
    /**
     * Ranks datastore link ends with the least-used one first, for use with Collections.min. When
     * a host is given, datastores whose moid is not in that host's datastore set rank later. When
     * no host is given, accessibility is not checked.
     */
    private static class DatastoreLinkEndComparator
                                         implements Comparator<ExistingInternalVmView.DatastoreLinkEnd>{

        /**
         * One Random is shared by every instance of this comparator.
         */
        private static Random rand = new Random();
        private final CPHost selectedHost;
        
        public DatastoreLinkEndComparator(CPHost host) {
           selectedHost = host;
        }
        
        @Override
        public int compare(final ExistingInternalVmView.DatastoreLinkEnd o1,
                                             final ExistingInternalVmView.DatastoreLinkEnd o2) {
            
            // If either side is null, o1 is placed later.
            if ((o1 == null) || (o2 == null)) {
                return 1;
            }
            return compareDatastores(o1, o2);
        }
        
        private int compareDatastores(final ExistingInternalVmView.DatastoreLinkEnd dLink1,
                                                    final ExistingInternalVmView.DatastoreLinkEnd dLink2) {
            
            int result;
            // Pick either at random if they have same Datastore
            if ((dLink1 == dLink2) || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
                return rand.nextBoolean() ? -1 : 1;
            } else {
                if (selectedHost != null) {
                    boolean dLink1Accessible = false;
                    boolean dLink2Accessible = false;
                    Set<String> accessibleDSes = selectedHost.getDatastores();
                    // When the host reports no datastore set, both ends count as inaccessible, and
                    // the check below then places o1 later.
                    if (accessibleDSes != null) {
                        if (accessibleDSes.contains(dLink1.getDatastore().getMoid())) {
                            dLink1Accessible = true;
                        }
                        if (accessibleDSes.contains(dLink2.getDatastore().getMoid())) {
                            dLink2Accessible = true;
                        }
                    }
                    
                    if (!dLink1Accessible) {
                        return 1;
                    } 
                    
                    if (!dLink2Accessible) {
                        return -1;
                    }
                }
                
                 double myDsWeight = (dLink1.getDatastore().getCapacityInGB() -
                              dLink1.getDatastore().getFreeSpaceInGB()) / dLink1.getDatastore().getCapacityInGB();
                 double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() -
                          dLink2.getDatastore().getFreeSpaceInGB()) / dLink2.getDatastore().getCapacityInGB();
                 
                 // Only exactly equal used fractions are broken at random here; there is no 0.02
                 // tolerance as in ResourceComparator.
                 if (myDsWeight == otherDsWeight) {
                     return rand.nextBoolean() ? -1 : 1;
                 } else {
                     result = Double.compare(myDsWeight, otherDsWeight);
                 }
                
            }
            
           return result;
        }
        
    }
    
    
    /**
     * Chooses the best host that has vgpu slots left for powering on the given VM
     * and reserves a GPU on it. Hosts in triedHosts are skipped while an untried
     * host remains.
     * 
     * @param fullLinks
     * @param vm
     * @param filter
     * @param triedHosts
     * @throws CPVcSubsystemException
     * @throws CPVcException
     * @return moid of the selected host, or null if no usable host was found
     * 
     */
    String getBestGPUHostForPowerOn(List<ExistingInternalVmView.InternalVmLink> fullLinks,
                                    CPVirtualMachine vm,
                                    LinkFilter filter,
                                    Set<String> triedHosts) throws CPVcSubsystemException, CPVcException {
        // A null list returns null; an empty list reaches the loop below with no candidates and
        // also returns null.
        if (fullLinks == null) {
            return null;
        }
        
        // The copy is shallow, so setHost below also changes the link objects the caller holds.
        // Each link's host is replaced by the host store's object for that moid before ranking;
        // this lookup runs before the lock is taken.
        List<ExistingInternalVmView.InternalVmLink> internalVmLinks = new ArrayList<ExistingInternalVmView.InternalVmLink>(fullLinks);
        for (ExistingInternalVmView.InternalVmLink internalVmLink: internalVmLinks) {
            internalVmLink.getHostLinkEnd().setHost(cm.getHStore().getHost(internalVmLink.getHostLinkEnd().getHostMoid()));
        }
        
        cm.getSelectorLock().lock();
        try {
            if (logger.isTraceEnabled()) {
                Set<String> hostsLogged = new HashSet<String>();
                for (ExistingInternalVmView.InternalVmLink internalVmLink: internalVmLinks) {
                    CPHost host = internalVmLink.getHostLinkEnd().getHost();
                    if (!hostsLogged.contains(host.getMoid())) {
                        // Each host is logged once even when several links share it.
                        host.logHostGPUState("Before SELECTION:");
                        hostsLogged.add(host.getMoid());
                    }
                }
            } 
            
            // Sort the vGPU hosts                        
            Collections.sort(internalVmLinks, new ResourceComparator(filter, cm, true));
            
            ExistingInternalVmView.InternalVmLink selectedLink = null;
            CPHost selectedHost = null;
            // The loop stops at the first ranked link whose host is not in triedHosts. If every
            // host has been tried, it ends on the last-ranked link, which is then validated like
            // any other.
            for (ExistingInternalVmView.InternalVmLink internalVmLink: internalVmLinks) {
                selectedLink = internalVmLink;
                selectedHost = selectedLink.getHostLinkEnd().getHost();                
                if (!triedHosts.contains(selectedHost.getMoid())) {
                    break;
                }
            }
            
            if (selectedHost == null) { // no candidate links
                return null;
            }
            
            // The sort only orders unavailable, failover or non-vGPU hosts later, so the chosen
            // host is checked again; any failed check returns null and reserves nothing.
            CPComputeResource cluster = cm.getCRStore().getComputeResource(selectedHost.getParent());
            
            boolean isHostValid = selectedHost.isAvailableForProvisioning()
                    && !cluster.isFailoverHost(selectedHost.getMoid());
            if (isHostValid) {
                String targetProfileId = filter.vGpuProfileId;
                boolean isHostVGpuCapable = selectedHost.isVgpuCapable()
                        && (selectedHost.isVGpuProfileSupported(targetProfileId));
                if (!isHostVGpuCapable) {
                    return null;
                } else {
                    // The GPU slot is reserved under the VM's moid. CPU and memory are charged
                    // from the replica VM of the link's datastore end, not from vm itself.
                    selectedHost.reserveGPU(targetProfileId, vm.getMoid());
                    reserveHost(selectedHost, selectedLink.getDatastoreLinkEnd().getReplicaVm());
                    return selectedHost.getMoid();
                }
            } else {
                return null;
            }          
        }  finally {
            cm.getSelectorLock().unlock();
        }  
    }
}
