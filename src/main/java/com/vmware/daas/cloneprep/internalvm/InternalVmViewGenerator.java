/*
 * Builds views of the internal VMs of a resource pool: replica VMs on datastores and parent VMs on
 * hosts, paired when a parent's system base disk path matches a replica's. lookupExistingLinks
 * reads hosts, input datastores and matching replica and parent VMs from the IVcSubsystem into an
 * ExistingInternalVmView. That view holds full links, partial links (a replica without a parent)
 * and unused hosts and datastores. generateProposedInternalVmView turns that view into a
 * ProposedInternalVmView: it reuses each full link, pairs local and then shared datastores with
 * hosts, links leftover hosts, and may add a second link per host. lookupInternalTemplate
 * separately finds a matching internal template.
 */
package com.vmware.daas.cloneprep.internalvm;

import static com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil.getMasterVmProperties;

import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidDatastoreException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil.MasterVmProperties;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo.StorageSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class InternalVmViewGenerator {

    private static final Logger logger = Logger.getLogger(InternalVmViewGenerator.class);

    /**
     * Requested prime action for a replica VM; calculatePrimeBehavior reduces it to the action
     * still needed given whether the VM is already primed, so NO_OP in a result means nothing has
     * to change.
     */
    public enum PRIME_BEHAVIOR {
        PRIME,
        UNPRIME,
        NO_OP
    }

    /**
     * Holder of public filter flags; maxPerformance is a boxed Boolean and so can be left null,
     * unlike the two primitive flags, which default to false.
     */
    public static class LinkFilter {
        public boolean useTiered;
        public boolean useVgpu;
        public Boolean maxPerformance;
        public String vGpuProfileId;
    }

    /**
     * A class which contains the following:
     * 1. Existing Internal VM Links (full and partial)
     * 2. Unused Datastores and Hosts
     * 3. Clone Datastores from the input
     *
     * This class is not immutable.
     */
    public static class ExistingInternalVmView {

        /**
         * Set by lookupExistingLinks when the storage spec names a tiering datastore; then only
         * that datastore starts as unused, and the proposal returns after giving each host its
         * first link.
         */
        private boolean useTiering;
        /**
         * Full and partial links in insertion order; getSortedLinks sorts this list in place, so
         * the order seen by every later reader changes after that call.
         */
        private List<InternalVmLink> internvalVmLinks;

        // hosts for which no link has been established
        private Map<String, HostLinkEnd> unusedHosts = new HashMap<>();

        /**
         * Datastores, keyed by moid, that have no link of either kind: addLink removes the moid of
         * every added link's datastore, so entries left here are still free for new links.
         */
        private Map<String, DatastoreLinkEnd> unusedDatastores = new HashMap<>();
        /**
         * Every datastore expanded from the input clone list, keyed by moid, whether linked or
         * not; the proposal uses it as the candidate set for second links and to detect the
         * single-datastore case.
         */
        private Map<String, DatastoreLinkEnd> cloneDatastores = new HashMap<>();

        /**
         * Both prefixes are set from Util in lookupExistingLinks and are passed to
         * Util.generateNameByPrefix whenever a new replica or parent VM name is proposed.
         */
        private String lookupReplicaVmNamePrefix;
        private String lookupParentVmNamePrefix;

        /**
         * Datastore end of a link, carrying the replica VM found on that datastore; its ordering
         * by free-space ratio decides which datastores are served first when proposing links.
         */
        public static class DatastoreLinkEnd implements Comparable<DatastoreLinkEnd> {

            private CPDatastore ds;

            /*
             * replicaVm may be null if the Datastore does not yet have a replica VM.
             */
            private CPVirtualMachine replicaVm;

            /**
             * Used for datastores read from the input before any replica is known, so replicaVm
             * stays null until a replica-bearing end is built with the other constructor.
             */
            private DatastoreLinkEnd(CPDatastore ds) {
                Assert.notNull(ds, "Datastore cannot be null");
                this.ds = ds;
            }

            private DatastoreLinkEnd(CPDatastore ds, CPVirtualMachine replicaVm) {
                Assert.notNull(ds, "Datastore cannot be null");

                // replicaVm can be null
                this.ds = ds;
                this.replicaVm = replicaVm;
            }

            /**
             * Ends on the same moid compare equal; otherwise the datastore with the larger free
             * fraction sorts first. Example: 40 GB free of 100 gives 0.4 and 30 GB free of 50
             * gives 0.6, so the second ranks ahead and compareTo called on the first returns a
             * positive value. A null argument makes this end rank ahead.
             */
            @Override
            public int compareTo(DatastoreLinkEnd other) {
                if (other == null) {
                    return -1;
                }

                if (this == other || ds.getMoid().equals(other.ds.getMoid())) {
                    return 0;
                }

                // higher free space ratio ranks ahead (negative);
                // equal ratios return 1
                double myDsWeight = ds.getFreeSpaceInGB() / ds.getCapacityInGB();
                double otherDsWeight = other.ds.getFreeSpaceInGB() / other.ds.getCapacityInGB();
                if (myDsWeight == otherDsWeight) {
                    return 1;
                }

                return -Double.compare(myDsWeight, otherDsWeight);
            }

            /**
             * Ranks by absolute free GB instead of the free ratio, more free space first, and does
             * not look at moids; a null argument ranks after this end.
             */
            public int oldCompareTo(DatastoreLinkEnd other) {
                if (other == null) {
                    return -1;
                }

                // more free space ranks ahead
                if (getDatastoreFreeSpaceGB() == other.getDatastoreFreeSpaceGB()) {
                    return 0;
                }

                if (getDatastoreFreeSpaceGB() < other.getDatastoreFreeSpaceGB()) {
                    return 1;
                }

                return -1;
            }

            public CPDatastore getDatastore() {
                return ds;
            }

            public String getDatastoreMoid() {
                return ds.getMoid();
            }

            public Double getDatastoreFreeSpaceGB() {
                return ds.getFreeSpaceInGB();
            }

            public CPVirtualMachine getReplicaVm() {
                return replicaVm;
            }

            @Override
            public String toString() {
                return "DatastoreLinkEnd:dsMoid=" +
                        (ds == null ? null : ds.getMoid()) +
                        "&replicaVmMoid=" +
                        (replicaVm == null ? null : replicaVm.getMoid()) +
                        "&freeSpaceGB=" +
                        getDatastoreFreeSpaceGB();
            }
        }

        /**
         * Host end of a link; two ends for the same host moid compare equal, and the ordering
         * ranks hosts by provisioning availability first and CPU load second.
         */
        public static class HostLinkEnd implements Comparable<HostLinkEnd> {
            /*
             * parentVm is null if the host is not yet used in a link.
             */

            private CPHost host;

            private CPVirtualMachine parentVm;

            private HostLinkEnd(CPHost host, CPVirtualMachine parentVm) {
                Assert.notNull(host, "Host cannot be null");

                this.host = host;
                this.parentVm = parentVm;
            }

            /**
             * Hosts not available for provisioning sort last, two such hosts by moid. Between
             * available hosts the lower CPU utilisation, usage MHz over MHz per core times cores,
             * comes first. Example: 2000 MHz used on 8 cores of 2500 MHz gives 0.1, 6000 MHz on 4
             * such cores gives 0.6, so the first host ranks ahead; equal loads fall back to moid
             * order, keeping the result deterministic.
             */
            @Override
            public int compareTo(HostLinkEnd other) {
                if (other == null) {
                    return -1;
                }

                if (this == other || host.getMoid().equals(other.host.getMoid())) {
                    return 0;
                }

                boolean thisGood = host.isAvailableForProvisioning();
                boolean thatGood = other.host.isAvailableForProvisioning();

                if (!thatGood) {
                    if (!thisGood) {
                        return host.getMoid().compareTo(other.host.getMoid());
                    }
                    // put other at the end
                    return -1;
                }

                if (!thisGood) {
                    // put this at the end
                    return 1;
                }

                // cpu usage % - lower the better
                double myCpuWeight = ((double) host.getOverallCpuUsageInMHz()) /
                        (host.getTotalCpuInMHzPerCore() * host.getNumOfCores());
                double otherCpuWeight = ((double) other.host.getOverallCpuUsageInMHz()) /
                        (other.host.getTotalCpuInMHzPerCore() * other.host.getNumOfCores());
                if (myCpuWeight == otherCpuWeight) {
                    return host.getMoid().compareTo(other.host.getMoid());
                }

                return Double.compare(myCpuWeight, otherCpuWeight);
            }

            /**
             * Ranks by spare capacity, eight times the core count minus the VM count, larger
             * first. Example: 4 cores with 10 VMs gives 22 and 2 cores with 3 VMs gives 13, so
             * calling this on the first returns -1 and it ranks ahead.
             */
            public int oldCompareTo(HostLinkEnd other) {
                if (other == null) {
                    return -1;
                }

                int mySpare = 8 * host.getNumOfCores() - host.getNumOfVms();
                int hisSpare = 8 * other.host.getNumOfCores() - other.host.getNumOfVms();

                if (mySpare == hisSpare) {
                    return 0;
                }

                if (mySpare < hisSpare) {
                    return 1;
                }

                return -1;
            }

            public String getHostMoid() {
                return host.getMoid();
            }

            public CPHost getHost() {
                return host;
            }

            public CPVirtualMachine getParentVm() {
                return parentVm;
            }

            /**
             * Reports the same spare figure that oldCompareTo computes, alongside the moids, for
             * logging.
             */
            @Override
            public String toString() {
                return "HostLinkEnd:hostMoid=" +
                        (host == null ? null : host.getMoid()) +
                        "&parentVmMoid=" +
                        (parentVm == null ? null : parentVm.getMoid()) +
                        "&numCores=" +
                        (host == null ? null : host.getNumOfCores()) +
                        "&numPowerOnVms=" +
                        (host == null ? null : host.getNumOfVms()) +
                        "&(8 * cores - powerOnVms)=" +
                        (host == null ? null : 8 * host.getNumOfCores() - host.getNumOfVms());
            }

            /**
             * Swaps the host while keeping the parent VM; unlike the constructor it does not
             * assert a non-null host.
             */
            public void setHost(CPHost host) {
                this.host = host;
            }
        }

        /**
         * Pairs a host end with a datastore end; the constructor asserts the datastore end, so
         * every instance is either full (host set) or partial (host null).
         */
        public static class InternalVmLink implements Comparable<InternalVmLink> {

            private DatastoreLinkEnd datastoreLinkEnd;
            private HostLinkEnd hostLinkEnd;

            private InternalVmLink(HostLinkEnd hLe, DatastoreLinkEnd dsLe) {
                Assert.notNull(dsLe, "DatastoreLinkEnd cannot be null");
                hostLinkEnd = hLe;
                datastoreLinkEnd = dsLe;
            }

            public boolean isFullLink() {
                return datastoreLinkEnd != null && hostLinkEnd != null;
            }

            public boolean isPartialLink() {
                return datastoreLinkEnd != null && hostLinkEnd == null;
            }

            public boolean isValidLink() {
                return isPartialLink() || isFullLink();
            }

            public DatastoreLinkEnd getDatastoreLinkEnd() {
                return datastoreLinkEnd;
            }

            public HostLinkEnd getHostLinkEnd() {
                return hostLinkEnd;
            }

            /**
             * Two null datastore ends compare equal; otherwise this link's end must be present,
             * and the result comes from DatastoreLinkEnd.compareTo, which ranks this end ahead of
             * a null argument.
             */
            private int dataStoreCompare(DatastoreLinkEnd otherDs) {
                if (datastoreLinkEnd == null && otherDs == null) {
                    return 0;
                }

                Assert.notNull(datastoreLinkEnd, "datastoreLinkEnd cannot be null");
                return datastoreLinkEnd.compareTo(otherDs);
            }

            // 2-level sorting:
            //   *full links come before partial links
            //   *full links are sorted by host, then by datastore
            //   *partial links are sorted by datastore
            @Override
            public int compareTo(InternalVmLink other) {
                if (other == null) {
                    return -1;
                }

                if (this.hostLinkEnd == null) {
                    if (other.hostLinkEnd == null) {
                        // both partial links
                        return dataStoreCompare(other.datastoreLinkEnd);
                    } else {
                        // put other ahead: needs value greater than 0
                        return 1;
                    }
                } else if (other.hostLinkEnd == null) {
                    // put this ahead
                    return -1;
                }

                // both are full links
                int hostCompare = hostLinkEnd.compareTo(other.hostLinkEnd);
                // HostLinkEnd.compareTo returns 0 only for the same host moid, so the datastore
                // comparison below decides order only between links on one host.
                if (hostCompare != 0) {
                    return hostCompare;
                }

                // same host, diff datastore

                return dataStoreCompare(other.datastoreLinkEnd);
            }

            @Override
            public String toString() {
                return "InternalVmLink(hostLinkEnd, datastoreLinkEnd)={" +
                        (hostLinkEnd == null ? null : hostLinkEnd.toString()) + "," +
                        (datastoreLinkEnd == null ? null : datastoreLinkEnd.toString()) +
                        "}";
            }
        }

        /**
         * The constructor is private, so every view is created and filled by lookupExistingLinks.
         */
        private ExistingInternalVmView() {
            internvalVmLinks = new ArrayList<>();
        }

        public boolean isTieringUsed() {
            return useTiering;
        }

        public String getLookupReplicaVmPrefix() {
            return lookupReplicaVmNamePrefix;
        }

        public String getLookupParentVmPrefix() {
            return lookupParentVmNamePrefix;
        }

        @Override
        public String toString() {
            return "ExistingInternalVmView [\n" +
                    "    useTiering = " +
                    useTiering +
                    ", \n" +
                    "    internvalVmLinks = " +
                    internvalVmLinks +
                    ", \n" +
                    "    unusedHosts = " +
                    unusedHosts +
                    ", \n" +
                    "    unusedDatastores = " +
                    unusedDatastores +
                    ", \n" +
                    "    cloneDatastores = " +
                    cloneDatastores +
                    ", \n" +
                    "    lookupReplicaVmNamePrefix = " +
                    lookupReplicaVmNamePrefix +
                    ", \n" +
                    "    lookupParentVmNamePrefix = " +
                    lookupParentVmNamePrefix +
                    "\n]";
        }

        /**
         * Invalid links are rejected with CPException before any state changes. A full link first
         * drops any partial link on the same datastore moid, so a datastore that gains a full link
         * loses its replica-only link. Afterwards the link's host and datastore leave the unused
         * maps; removing a key that is already gone does nothing.
         */
        private void addLink(InternalVmLink link) throws CPException {
            if (!link.isValidLink()) {
                throw new CPException("Input link is not a valid link");
            }

            if (link.isFullLink()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Adding a full link: " + link.toString());
                }
                removePartialLink(link.datastoreLinkEnd);
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Adding a partial link: " + link.toString());
                }
            }
            internvalVmLinks.add(link);
            if (link.isFullLink()) {
                unusedHosts.remove(link.hostLinkEnd.host.getMoid());
            }

            // it is possible to have multiple links to the same Datastore.
            unusedDatastores.remove(link.datastoreLinkEnd.ds.getMoid());
        }

        /**
         * Keyed by host moid, so adding a second end for the same host replaces the earlier one.
         */
        private void addUnusedHost(HostLinkEnd host) {
            unusedHosts.put(host.host.getMoid(), host);
        }

        private void addUnusedDatastore(DatastoreLinkEnd ds) {
            unusedDatastores.put(ds.ds.getMoid(), ds);
        }

        /**
         * The same end object may also sit in unusedDatastores, since lookupExistingLinks adds it
         * to both maps when tiering is off.
         */
        private void addCloneDatastore(DatastoreLinkEnd ds) {
            cloneDatastores.put(ds.ds.getMoid(), ds);
        }

        /**
         * Partial links are matched by datastore moid through the null-tolerant
         * StringUtils.equals, not by object identity.
         */
        private void removePartialLink(DatastoreLinkEnd ds) {
            for (InternalVmLink link : internvalVmLinks) {
                if (link.isPartialLink() &&
                        StringUtils.equals(ds.ds.getMoid(), link.datastoreLinkEnd.ds.getMoid())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing a partial link: " + link.toString());
                    }
                    internvalVmLinks.remove(link);
                }
            }
        }

        // Full links are returned as they are; each partial link is expanded
        // into one link per unused host that can access its datastore.
        public List<InternalVmLink> getExpandedLinksForLC_VGPUS() {
            List<InternalVmLink> list = new ArrayList<>();
            // A copy of the unused hosts taken once before the loop; the local name shadows the
            // field.
            List<HostLinkEnd> unusedHosts = getUnusedHosts();
            for (InternalVmLink link : internvalVmLinks) {
                if (link.hostLinkEnd != null) {
                    list.add(link);
                } else {
                    for (HostLinkEnd hle : unusedHosts) {
                        // Example: a partial link on ds1 with unused hosts h1 and h2 that both
                        // list ds1 yields two links, h1 with ds1 and h2 with ds1; these new links
                        // go only into the returned list, never into the view.
                        if (hle.host.getDatastores().contains(link.datastoreLinkEnd.ds.getMoid())) {
                            list.add(new InternalVmLink(hle, link.datastoreLinkEnd));
                        }
                    }
                }
            }

            return (Collections.unmodifiableList(list));
        }

        // Get all InternalVmLinks
        // unsorted, but can call the sort function(s)
        public List<InternalVmLink> getAllLinks() {
            // The unmodifiable wrapper is backed by the live list, so later addLink calls and the
            // in-place sort done by getSortedLinks show through it.
            return Collections.unmodifiableList(internvalVmLinks);
        }

        // Get unsorted full links - only
        private List<InternalVmLink> getFullLinksInternal() {
            List<InternalVmLink> list = new ArrayList<>();
            for (InternalVmLink link : internvalVmLinks) {
                if (link.hostLinkEnd != null) {
                    list.add(link);
                }
            }
            return list;
        }

        // Get unsorted full links - only
        public List<InternalVmLink> getFullLinks() {
            // A fresh list is built on each call, so the returned list does not change when links
            // are added later.
            List<InternalVmLink> list = getFullLinksInternal();
            return Collections.unmodifiableList(list);
        }

        // Get full links sorted by dataStoreLinkEnd in the reverse order of the natural order
        public List<InternalVmLink> getFullLinksReverseSortedByDS() {
            List<InternalVmLink> list = getFullLinksInternal();

            // Null links go last; negating the datastore comparison puts the lowest free-space
            // ratio first, the reverse of the datastore order inside getSortedFullLinks.
            list.sort(new Comparator<InternalVmLink>() {
                @Override
                public int compare(InternalVmLink o1, InternalVmLink o2) {

                    if (o1 == null) {
                        return 1;
                    }

                    if (o2 == null) {
                        return -1;
                    }

                    // do reverse sort
                    return -o1.dataStoreCompare(o2.datastoreLinkEnd);
                }
            });

            return Collections.unmodifiableList(list);

        }

        // Get sorted full links
        public List<InternalVmLink> getSortedFullLinks() {
            // sort a copy
            List<InternalVmLink> list = getFullLinksInternal();
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        // Get sorted links - full and partial links
        public List<InternalVmLink> getSortedLinks() {
            // Sorts the field itself rather than a copy, so getAllLinks and later iteration see
            // full links first, then partial links by datastore.
            Collections.sort(internvalVmLinks);
            return Collections.unmodifiableList(internvalVmLinks);
        }

        // Get the datastore ends of the partial links, unsorted
        private List<DatastoreLinkEnd> getPartialLinksInternal() {
            // Only the datastore ends are returned, so callers no longer see the links; a partial
            // link has no host to lose anyway.
            List<DatastoreLinkEnd> list = new ArrayList<>();
            for (InternalVmLink link : internvalVmLinks) {
                if (link.hostLinkEnd == null) {
                    list.add(link.datastoreLinkEnd);
                }
            }
            return list;
        }

        // Get unsorted datastores - partial links, unused ones, and those of the full links
        private List<DatastoreLinkEnd> getAllDatastoresInternal() {
            List<DatastoreLinkEnd> allDs = getPartialLinksInternal();
            allDs.addAll(getUnusedDatastoreInternal());

            // add the datastores of the full links only if not already present
            List<InternalVmLink> fullLinks = getFullLinksInternal();
            for (InternalVmLink link : fullLinks) {
                DatastoreLinkEnd dsLe = link.getDatastoreLinkEnd();
                // contains compares by object identity because DatastoreLinkEnd defines no equals,
                // so an end is skipped only when that very object is already in the list.
                if (!allDs.contains(dsLe)) {
                    allDs.add(dsLe);
                }
            }

            return allDs;
        }

        public List<DatastoreLinkEnd> getCloneDatastores() {
            // Order follows HashMap iteration, not the order of the clone datastores in the input.
            List<DatastoreLinkEnd> list = new ArrayList<>(cloneDatastores.values());
            return Collections.unmodifiableList(list);
        }

        public List<DatastoreLinkEnd> getSortedCloneDatastores() {
            List<DatastoreLinkEnd> list = new ArrayList<>(cloneDatastores.values());
            // Sorted by free-space ratio, most free first; the proposal uses this as the candidate
            // order for second links.
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        public List<DatastoreLinkEnd> getSortedDatastores() {
            // sorts a copy, the internal list is not modified
            List<DatastoreLinkEnd> allDs = getAllDatastoresInternal();
            // Partial-link, unused and full-link datastore ends are merged into one copy and
            // sorted; the proposal uses it to find a datastore for hosts still lacking a link.
            Collections.sort(allDs);
            return Collections.unmodifiableList(allDs);
        }

        // Get unsorted partial links
        public List<DatastoreLinkEnd> getPartialLinks() {
            List<DatastoreLinkEnd> list = getPartialLinksInternal();
            return Collections.unmodifiableList(list);
        }

        // Get sorted partial links
        public List<DatastoreLinkEnd> getSortedPartialLinks() {
            List<DatastoreLinkEnd> list = getPartialLinksInternal();
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        // Get sorted hosts - all of them with correpsonding links, and unused
        public List<HostLinkEnd> getSortedHosts() {
            // Hosts not available for provisioning land at the end, the rest by CPU load
            // ascending; the proposal uses this as its fallback host order.
            List<HostLinkEnd> list = getAllHostsInternal();
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        // Get unsorted hosts - all of them with correpsonding links, and unused
        private List<HostLinkEnd> getAllHostsInternal() {
            List<HostLinkEnd> list = getUnusedHostsInternal();
            // Linked hosts come from the links themselves; since contains compares identity and
            // each full link holds its own HostLinkEnd, a host in several full links can appear
            // once per link.
            for (InternalVmLink link : internvalVmLinks) {
                if (link.hostLinkEnd != null && !list.contains(link.hostLinkEnd)) {
                    list.add(link.hostLinkEnd);
                }
            }
            return list;
        }

        // Get unsorted hosts - all of them with correpsonding links, and unused
        public List<HostLinkEnd> getAllHosts() {
            List<HostLinkEnd> list = getAllHostsInternal();
            return Collections.unmodifiableList(list);
        }

        private List<HostLinkEnd> getUnusedHostsInternal() {
            // A copy of the map's values, so callers may sort it or remove from it without
            // touching the view.
            List<HostLinkEnd> list = new ArrayList<>(unusedHosts.values());
            return list;
        }

        public List<HostLinkEnd> getUnusedHosts() {
            List<HostLinkEnd> list = getUnusedHostsInternal();
            return Collections.unmodifiableList(list);
        }

        public List<HostLinkEnd> getSortedUnusedHosts() {
            List<HostLinkEnd> list = getUnusedHostsInternal();
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        private List<DatastoreLinkEnd> getUnusedDatastoreInternal() {
            List<DatastoreLinkEnd> list = new ArrayList<>(unusedDatastores.values());
            return list;
        }

        // get unordered unused datastores
        public List<DatastoreLinkEnd> getUnusedDatastore() {
            List<DatastoreLinkEnd> list = getUnusedDatastoreInternal();
            return Collections.unmodifiableList(list);
        }

        public List<DatastoreLinkEnd> getSortedUnusedDatastore() {
            List<DatastoreLinkEnd> list = getUnusedDatastoreInternal();
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }

        public List<DatastoreLinkEnd> getSortedUnusedDsAndPartialLinks() {
            // Merges datastores with no link and those with only a replica, that is, every
            // datastore still lacking a host, sorted most free ratio first; a partial-link
            // datastore is not also in unusedDatastores because addLink removed its moid.
            List<DatastoreLinkEnd> list = new ArrayList<>(unusedDatastores.values());

            for (InternalVmLink link : internvalVmLinks) {
                if (link.isPartialLink()) {
                    list.add(link.datastoreLinkEnd);
                }
            }

            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Holds proposed replica/parent pairs; only generateProposedInternalVmView fills it, since the
     * constructor and addLink are private.
     */
    public static class ProposedInternalVmView {

        /**
         * Where a VM is or should be placed; the fields are private and set only by the proposal
         * code in this class, and a null hostMoid means no host was chosen.
         */
        public static class InternalVmPlacementSpec {

            private String datastoreMoid;
            private String datastorePath;
            private String hostMoid;
            private String proposedVmName;

            public boolean isHostSelected() {
                return (hostMoid != null);
            }

            public String getDatastoreMoid() {
                return datastoreMoid;
            }

            public String getDatastorePath() {
                return datastorePath;
            }

            public String getHostMoid() {
                return hostMoid;
            }

            public String getProposedVmName() {
                return proposedVmName;
            }

            @Override
            public String toString() {
                return "InternalVmPlacementSpec [\n" +
                        "    datastoreMoid = " +
                        datastoreMoid +
                        ", \n" +
                        "    datastorePath = " +
                        datastorePath +
                        ", \n" +
                        "    hostMoid = " +
                        hostMoid +
                        ", \n" +
                        "    proposedVmName = " +
                        proposedVmName +
                        "\n]";
            }
        }

        /**
         * What to do with a VM: reuse an existing one when vmMoid is set, and which prime action
         * to apply to it.
         */
        public static class InternalVmModificationSpec {

            // Moid of an existing internal VM to reuse, or null if a new
            // internal VM has to be created
            private String vmMoid;
            /**
             * Holds the reduced action from calculatePrimeBehavior for replicas; parent specs
             * built in this class always get NO_OP.
             */
            private PRIME_BEHAVIOR doPrime;

            public String getVmMoid() {
                return vmMoid;
            }

            public PRIME_BEHAVIOR getDoPrime() {
                return doPrime;
            }

            @Override
            public String toString() {
                return "InternalVmModificationSpec [\n" +
                        "    vmMoid = " +
                        vmMoid +
                        ", \n" +
                        "    doPrime = " +
                        doPrime +
                        "\n]";
            }
        }

        /**
         * Public fields, so callers may replace either part; equals, hashCode and workNeeded read
         * them live.
         */
        public static class ProposedInternalVmSpec {

            public InternalVmPlacementSpec placementSpec;
            public InternalVmModificationSpec modSpec;

            /**
             * Example: a reused replica that is already primed, with PRIME requested, has a vmMoid
             * and doPrime NO_OP, so no work; any spec for a new VM, whose vmMoid is null, always
             * needs work.
             */
            public boolean workNeeded() {
                // a null modSpec also counts as work needed
                boolean noWorkNeeded = (modSpec != null && modSpec.vmMoid != null &&
                        modSpec.doPrime == PRIME_BEHAVIOR.NO_OP);

                return !noWorkNeeded;
            }

            /**
             * Specs are equal only when both have placement and modification parts matching on
             * datastore moid, host moid, proposed name, VM moid and prime action; datastorePath is
             * ignored, and specs with a null part differ unless they are the same object.
             * getProposedReplicaVmSpecs and getDependentParentVmSpecs rely on this.
             */
            @Override
            public boolean equals(Object other) {
                if (other == null || !(other instanceof ProposedInternalVmSpec)) {
                    return false;
                }

                if (this == other) {
                    return true;
                }

                ProposedInternalVmSpec otherSpec = (ProposedInternalVmSpec) other;
                if (placementSpec == null || otherSpec.placementSpec == null) {
                    return false;
                }

                if (modSpec == null || otherSpec.modSpec == null) {
                    return false;
                }

                if (!StringUtils.equals(placementSpec.datastoreMoid, otherSpec.placementSpec.datastoreMoid)) {
                    return false;
                }

                if (!StringUtils.equals(placementSpec.hostMoid, otherSpec.placementSpec.hostMoid)) {
                    return false;
                }

                if (!StringUtils.equals(placementSpec.proposedVmName, otherSpec.placementSpec.proposedVmName)) {
                    return false;
                }

                if (!StringUtils.equals(modSpec.vmMoid, otherSpec.modSpec.vmMoid)) {
                    return false;
                }

                if (modSpec.doPrime != otherSpec.modSpec.doPrime) {
                    return false;
                }

                return true;
            }

            @Override
            public int hashCode() {
                // Sums the hashes of exactly the fields equals compares, leaving out
                // datastorePath, so equal specs hash alike.
                int ret = 0;

                ret += simpleHash(placementSpec);
                ret += simpleHash(modSpec);

                return ret;
            }

            private int simpleHash(InternalVmPlacementSpec ivps) {
                if (ivps == null) {
                    return 0;
                }

                int ret = 0;

                if (ivps.datastoreMoid != null) {
                    ret += ivps.datastoreMoid.hashCode();
                }

                if (ivps.hostMoid != null) {
                    ret += ivps.hostMoid.hashCode();
                }

                if (ivps.proposedVmName != null) {
                    ret += ivps.proposedVmName.hashCode();
                }

                return ret;
            }

            private int simpleHash(InternalVmModificationSpec ivms) {
                if (ivms == null) {
                    return 0;
                }

                int ret = 0;

                if (ivms.vmMoid != null) {
                    ret += ivms.vmMoid.hashCode();
                }

                if (ivms.doPrime != null) {
                    ret += ivms.doPrime.hashCode();
                }

                return ret;
            }

            @Override
            public String toString() {
                return "ProposedInternalVmSpec [\n" +
                        "    placementSpec = " +
                        placementSpec +
                        ", \n" +
                        "    modSpec = " +
                        modSpec +
                        "\n]";
            }
        }

        public static class ProposedInternalVmLink {

            public ProposedInternalVmSpec proposedReplicaVmSpec;
            public ProposedInternalVmSpec proposedParentVmSpec;

            public boolean isFullLink() {
                return proposedReplicaVmSpec != null && proposedParentVmSpec != null;
            }

            public boolean workNeeded() {
                return workNeeded(true);
            }

            /**
             * Example: with createParents false, a reused, already primed replica needs no work
             * even if its parent is still to be created; with true, the parent must also be a
             * reused VM with NO_OP. A link missing either spec always needs work.
             */
            public boolean workNeeded(boolean createParents) {
                boolean noWorkNeeded = isFullLink() &&
                        !proposedReplicaVmSpec.workNeeded() &&
                        (!createParents || !proposedParentVmSpec.workNeeded());

                return !noWorkNeeded;
            }

            @Override
            public String toString() {
                return "ProposedInternalVmLink [\n" +
                        "    proposedReplicaVmSpec = " +
                        proposedReplicaVmSpec +
                        ", \n" +
                        "    proposedParentVmSpec = " +
                        proposedParentVmSpec +
                        "\n]";
            }
        }

        /**
         * Proposed links in creation order; the host and datastore selection helpers count links
         * per host and per replica from this list.
         */
        private List<ProposedInternalVmLink> proposeLinks;

        private ProposedInternalVmView() {
            proposeLinks = new ArrayList<>();
        }

        // proposed link must have valid InternalVmSpec for the Replica and Parent
        private void addLink(ProposedInternalVmLink link) {
            // Accepting only full links lets later readers of proposeLinks use both specs without
            // null checks.
            Assert.notNull(link, "Cannot add a null link.");
            Assert.that(link.isFullLink(), "Input link must be a full link.");

            proposeLinks.add(link);
        }

        // For internal use only.
        private static PRIME_BEHAVIOR calculatePrimeBehavior(PRIME_BEHAVIOR input, CPVirtualMachine internalVm) throws CPException {

            // The result is the change still needed: with no VM only PRIME survives, for a primed
            // VM only UNPRIME survives, and for an unprimed VM only PRIME survives. Example: PRIME
            // on an already primed replica becomes NO_OP.
            Assert.notNull(input, "PRIME_BEHAVIOR is null");

            // A VM that does not exist yet is treated as unprimed, so UNPRIME has nothing to undo.
            if (internalVm == null) {
                switch (input) {

                    case PRIME:
                        return PRIME_BEHAVIOR.PRIME;

                    default:
                        return PRIME_BEHAVIOR.NO_OP;

                }
            }

            boolean alreadyPrimed = internalVm.isPrimed();

            if (alreadyPrimed) {
                switch (input) {

                    case PRIME:
                        return PRIME_BEHAVIOR.NO_OP;

                    case UNPRIME:
                        return PRIME_BEHAVIOR.UNPRIME;

                    default:
                        return PRIME_BEHAVIOR.NO_OP;
                }
            } else {
                switch (input) {

                    case PRIME:
                        return PRIME_BEHAVIOR.PRIME;

                    case UNPRIME:
                        return PRIME_BEHAVIOR.NO_OP;

                    default:
                        return PRIME_BEHAVIOR.NO_OP;
                }
            }
        }

        /**
         * Reads the replica from the datastore end, which is null when the datastore has no
         * replica yet, and delegates to the VM-based overload.
         */
        private static PRIME_BEHAVIOR calculatePrimeBehavior(PRIME_BEHAVIOR input, DatastoreLinkEnd dsLe)
                throws CPException {
            Assert.notNull(input, "PRIME_BEHAVIOR is null");
            Assert.notNull(dsLe, "DatastoreLinkEnd is null");

            CPVirtualMachine replicaVm = dsLe.getReplicaVm();
            return calculatePrimeBehavior(input, replicaVm);
        }

        // For internal use only.
        // Proposes reuse of the replica and parent VMs of an existing full link.
        private void addProposalForExistingFullLink(InternalVmLink existingLink, PRIME_BEHAVIOR prime) throws CPException {

            // Proposes reuse of both VMs of an existing full link: the replica keeps its moid,
            // host and name, and the parent keeps its moid and name on the link's host.
            Assert.notNull(existingLink, "InternalVmLink is null");
            Assert.notNull(prime, "PRIME_BEHAVIOR is null");

            // A partial link has no parent VM to reuse, so it cannot be proposed here.
            if (!existingLink.isFullLink()) { // partial link is not supported
                throw new CPException("Linke is not a full link: " + existingLink.toString());
            }

            DatastoreLinkEnd datastoreLe = existingLink.datastoreLinkEnd;
            HostLinkEnd hostLe = existingLink.hostLinkEnd;

            Assert.notNull(datastoreLe, "DatastoreLinkEnd is null");
            Assert.notNull(datastoreLe.getDatastore(), "Datastore is null");
            // The replica must exist, because its moid, host and name are copied into the
            // proposal.
            Assert.notNull(datastoreLe.getReplicaVm(), "Replica VM is null");

            InternalVmModificationSpec replicaVmModSpec = new InternalVmModificationSpec();
            replicaVmModSpec.vmMoid = datastoreLe.getReplicaVm().getMoid();
            replicaVmModSpec.doPrime = calculatePrimeBehavior(prime, datastoreLe);

            InternalVmPlacementSpec replicaVmPlacementSpec = new InternalVmPlacementSpec();
            replicaVmPlacementSpec.datastoreMoid = datastoreLe.getDatastoreMoid();
            // The replica keeps the host it currently reports, which may differ from the host at
            // the link's other end.
            replicaVmPlacementSpec.hostMoid = datastoreLe.getReplicaVm().getHost();
            replicaVmPlacementSpec.proposedVmName = datastoreLe.getReplicaVm().getName();
            replicaVmPlacementSpec.datastorePath = datastoreLe.getDatastore().getPath();

            ProposedInternalVmSpec proposedReplicaVmSpec = new ProposedInternalVmSpec();
            proposedReplicaVmSpec.modSpec = replicaVmModSpec;
            proposedReplicaVmSpec.placementSpec = replicaVmPlacementSpec;

            InternalVmModificationSpec parentVmModSpec = new InternalVmModificationSpec();
            // The parent is reused as it is, so no prime action is ever proposed for it.
            parentVmModSpec.vmMoid = hostLe.getParentVm().getMoid();
            parentVmModSpec.doPrime = PRIME_BEHAVIOR.NO_OP;

            InternalVmPlacementSpec parentVmPlacementSpec = new InternalVmPlacementSpec();
            parentVmPlacementSpec.datastoreMoid = datastoreLe.getDatastoreMoid(); // the datastore of this link
            parentVmPlacementSpec.hostMoid = hostLe.getHostMoid();
            parentVmPlacementSpec.proposedVmName = hostLe.getParentVm().getName();
            parentVmPlacementSpec.datastorePath = datastoreLe.getDatastore().getPath();

            ProposedInternalVmSpec proposedParentVmSpec = new ProposedInternalVmSpec();
            proposedParentVmSpec.modSpec = parentVmModSpec;
            proposedParentVmSpec.placementSpec = parentVmPlacementSpec;

            ProposedInternalVmLink proposedLink = new ProposedInternalVmLink();
            proposedLink.proposedReplicaVmSpec = proposedReplicaVmSpec;
            proposedLink.proposedParentVmSpec = proposedParentVmSpec;

            addLink(proposedLink);

        }

        // For internal use only.
        private String getProposeReplicaVmName(DatastoreLinkEnd dsLe, String prefix) {
            // Keeps the existing replica's name when the datastore already has one, otherwise
            // generates a fresh name from the prefix.
            CPVirtualMachine replicaVm = dsLe.getReplicaVm();
            String replicaVmName = replicaVm != null ? replicaVm.getName() :
                    Util.generateNameByPrefix(prefix);
            return replicaVmName;
        }

        // For internal use only.
        private static ProposedInternalVmSpec generateParentVmSpec(HostLinkEnd hLe, DatastoreLinkEnd dsLe,
                                                                   String proposedParentVmName, PRIME_BEHAVIOR prime) throws CPException {
            // Builds a parent spec on the given host and datastore; the prime argument is only
            // null-checked.
            Assert.notNull(hLe, "HostLinkEnd is null");
            Assert.notNull(dsLe, "DatastoreLinkEnd is null");
            Assert.notNull(prime, "PRIME_BEHAVIOR is null");

            // vmMoid stays null, so every parent proposed here is a new VM and its spec always
            // reports work needed.
            InternalVmModificationSpec parentVmModSpec = new InternalVmModificationSpec();
            parentVmModSpec.doPrime = PRIME_BEHAVIOR.NO_OP;

            InternalVmPlacementSpec parentVmPlacementSpec = new InternalVmPlacementSpec();
            parentVmPlacementSpec.datastoreMoid = dsLe.getDatastoreMoid();
            parentVmPlacementSpec.hostMoid = hLe.getHostMoid();
            parentVmPlacementSpec.proposedVmName = proposedParentVmName;
            parentVmPlacementSpec.datastorePath = dsLe.getDatastore().getPath();

            ProposedInternalVmSpec proposedParentVmSpec = new ProposedInternalVmSpec();
            proposedParentVmSpec.modSpec = parentVmModSpec;
            proposedParentVmSpec.placementSpec = parentVmPlacementSpec;

            return proposedParentVmSpec;
        }

        // Reuses the replica VM already on the datastore (without link and parent VM)
        // and primes it as required; otherwise a brand new one is proposed.
        private static ProposedInternalVmSpec generateReplicaVmSpec(DatastoreLinkEnd dsLe, HostLinkEnd hLe,
                                                                    String proposedReplicaVmName, PRIME_BEHAVIOR prime) throws CPException {
            // The replica spec reuses the replica already on the datastore when there is one;
            // otherwise it places a new replica on the given host under the given name.
            Assert.notNull(dsLe, "DatastoreLinkEnd is null");
            Assert.notNull(prime, "PRIME_BEHAVIOR is null");
            Assert.notNull(hLe, "HostLinkEnd is null");

            InternalVmModificationSpec replicaVmModSpec = new InternalVmModificationSpec();
            CPVirtualMachine replicaVm = dsLe.getReplicaVm();
            // With a replica present its moid, host and name are used and the given host and name
            // are ignored; the prime action is reduced against that replica's primed state.
            replicaVmModSpec.vmMoid = replicaVm == null ? null : replicaVm.getMoid();
            replicaVmModSpec.doPrime = calculatePrimeBehavior(prime, dsLe);

            InternalVmPlacementSpec replicaVmPlacementSpec = new InternalVmPlacementSpec();
            replicaVmPlacementSpec.datastoreMoid = dsLe.getDatastoreMoid();
            replicaVmPlacementSpec.hostMoid = replicaVm == null ? hLe.getHostMoid() :
                    replicaVm.getHost();
            replicaVmPlacementSpec.proposedVmName = replicaVm == null ? proposedReplicaVmName :
                    replicaVm.getName();
            replicaVmPlacementSpec.datastorePath = dsLe.getDatastore().getPath();

            ProposedInternalVmSpec proposedReplicaVmSpec = new ProposedInternalVmSpec();
            proposedReplicaVmSpec.modSpec = replicaVmModSpec;
            proposedReplicaVmSpec.placementSpec = replicaVmPlacementSpec;

            return proposedReplicaVmSpec;
        }

        // For internal use only.
        // Reuses a replica proposal already made for the datastore, if any,
        // and always proposes a new parent VM on the given host.
        private void addProposedLinkForNonFullLink(ExistingInternalVmView existingView, HostLinkEnd hLe,
                                                   DatastoreLinkEnd dsLe, PRIME_BEHAVIOR prime) throws CPException {
            Assert.notNull(existingView, "ExistingInternalVmView is null");
            Assert.notNull(hLe, "HostLinkEnd is null");
            Assert.notNull(dsLe, "DatastoreLinkEnd is null");
            Assert.notNull(prime, "PRIME_BEHAVIOR is null");

            // When a proposal on this datastore exists, its replica spec object is shared, so
            // several parent specs depend on one replica spec; getDependentParentVmSpecs counts
            // those dependents.
            ProposedInternalVmSpec proposedReplicaVmSpec = lookupExistingReplicaVmProposal(dsLe.getDatastoreMoid());

            if (proposedReplicaVmSpec == null) {
                String proposedReplicaVmName = getProposeReplicaVmName(dsLe, existingView.getLookupReplicaVmPrefix());

                proposedReplicaVmSpec = generateReplicaVmSpec(dsLe, hLe, proposedReplicaVmName, prime);
            }

            // A new parent name is generated on every call, since each proposed parent here is a
            // new VM.
            String proposedParentVmName = Util.generateNameByPrefix(existingView.getLookupParentVmPrefix());

            ProposedInternalVmSpec proposedParentVmSpec = generateParentVmSpec(hLe, dsLe, proposedParentVmName, prime);

            ProposedInternalVmLink proposedLink = new ProposedInternalVmLink();
            proposedLink.proposedReplicaVmSpec = proposedReplicaVmSpec;
            proposedLink.proposedParentVmSpec = proposedParentVmSpec;

            addLink(proposedLink);
        }

        /**
         * Returns the replica spec of the first proposed link on that datastore moid, including
         * links proposed for existing full links, or null when there is none.
         */
        private ProposedInternalVmSpec lookupExistingReplicaVmProposal(String dsMoId) {

            for (ProposedInternalVmLink link : proposeLinks) {
                if (link.proposedReplicaVmSpec != null &&
                        StringUtils.equals(dsMoId, link.proposedReplicaVmSpec.placementSpec.datastoreMoid)) {
                    return link.proposedReplicaVmSpec;
                }
            }

            return null;
        }

        // get all the distinct replica vm specs of the proposed links
        public List<ProposedInternalVmSpec> getProposedReplicaVmSpecs() {
            // Removes duplicates by equals while keeping first-seen order; shared spec objects
            // from addProposedLinkForNonFullLink collapse to one entry.
            List<ProposedInternalVmSpec> replicaSpecs = new ArrayList<>();

            for (ProposedInternalVmLink link : proposeLinks) {
                ProposedInternalVmSpec spec = link.proposedReplicaVmSpec;
                if (!replicaSpecs.contains(spec)) {
                    replicaSpecs.add(spec);
                }
            }

            return Collections.unmodifiableList(replicaSpecs);
        }

        // get parent vms dependent on the input replica
        // input: replica vm spec
        // output: parent vms linked to this replica
        public List<ProposedInternalVmSpec> getDependentParentVmSpecs(ProposedInternalVmSpec replicaSpec) {
            Assert.notNull(replicaSpec, "ProposedInternalVmSpec for replica cannot be null");
            List<ProposedInternalVmSpec> parentSpecs = new ArrayList<>();

            for (ProposedInternalVmLink link : proposeLinks) {
                ProposedInternalVmSpec rspec = link.proposedReplicaVmSpec;
                // equals compares fields, so a parent counts as dependent when its link's replica
                // spec matches field by field, not only when it is the same object.
                if (replicaSpec.equals(rspec)) {
                    parentSpecs.add(link.proposedParentVmSpec);
                }
            }

            return Collections.unmodifiableList(parentSpecs);
        }

        // get all the links
        public List<ProposedInternalVmLink> getProposedLinks() {
            return Collections.unmodifiableList(proposeLinks);
        }

        @Override
        public String toString() {
            return "ProposedInternalVmView [\n" +
                    "    proposeLinks = " +
                    proposeLinks +
                    "\n]";
        }

    }

    // Expands datastore cluster moids in the input into their datastore moids
    private static List<String> getConsolidatedDatastoreMoids(IVcSubsystem vcSubsystem, StorageSpec input)
            throws CPVcSubsystemException, CPVcException {

        // Entries that start with "datastore" are kept as datastore moids; any other entry is
        // looked up as a datastore cluster, and a missing or empty cluster adds nothing.
        Assert.notNull(vcSubsystem, "VcSubsystem is null");
        Assert.notNull(input, "Input storage spec is null");

        List<String> inputDSes = new ArrayList<>();

        for (String datastoreEntityMoid : input.cloneDatastoreMoIds) {
            if (datastoreEntityMoid.startsWith("datastore")) {
                inputDSes.add(datastoreEntityMoid);
            } else {
                // anything else is treated as a datastore cluster
                CPDatastoreCluster dsCluster = vcSubsystem.getDatastoreClusterByMoid(datastoreEntityMoid);
                // only add if the datastore cluster has datastores (non-empty)
                if (dsCluster != null && (dsCluster.getDatastoreMoids().length != 0)) {
                    for (String datastoreMoid : dsCluster.getDatastoreMoids()) {
                        // Example: one datastore moid plus a cluster of two datastores yields
                        // three moids; duplicates across entries are not removed.
                        inputDSes.add(datastoreMoid);
                    }
                }
            }
        }
        return inputDSes;
    }

    /**
     * Decides whether a datastore is one of the input datastores; it is used to accept or skip
     * existing parent VMs.
     */
    private static boolean isDatastoreInInput(IVcSubsystem vcSubsystem, String dsMoId, StorageSpec input) {
        Assert.notNull(input, "Input storage spec is null");

        // Any failure expanding the input makes the answer false, which makes the caller skip that
        // parent VM.
        List<String> inputDSes = null;
        try {
            inputDSes = getConsolidatedDatastoreMoids(vcSubsystem, input);
        } catch (CPVcSubsystemException | CPVcException e) {
            logger.warn("Unable to find the datastore entity(es) in the StorageSpec: " + input.toString());
            return false;
        }

        String tieringDS = input.tieringDatastoreMoId;

        // With tiering only the tiering datastore counts, and the expanded clone list is ignored
        // even though it was computed first.
        if (tieringDS != null) {
            return StringUtils.equals(dsMoId, tieringDS);
        }

        for (String cloneDs : inputDSes) {
            if (StringUtils.equals(dsMoId, cloneDs)) {
                return true;
            }
        }

        return false;
    }

    public static CPVirtualMachine lookupInternalTemplate(IVcSubsystem vcSubsystem, InternalVmLookupSpec lookupSpec)
            throws CPException {

        Assert.notNull(vcSubsystem, "VcSubsystem is null");
        Assert.notNull(lookupSpec, "LookupSpec is null");
        Assert.notNull(lookupSpec.masterVmSpec, "master vm spec is null");
        // A master VM is identified by moid or instance UUID and a snapshot by id or a creation
        // time above zero; at least one of each must be set.
        boolean isMasterVmMoIdSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.vmMoId);
        boolean isMasterVmInstanceUuidSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.vmInstanceUuid);
        Assert.that(isMasterVmMoIdSupplied || isMasterVmInstanceUuidSupplied, "Neither master vm moid or instance UUID is supplied.");

        boolean isSsIdSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.snapshotId);
        boolean isSsCreationTimeSupplied = lookupSpec.masterVmSpec.snapshotCreateTime > 0;
        Assert.that(isSsIdSupplied || isSsCreationTimeSupplied,
                "master vm snapshot id or creation time not supplied.");
        // we need the folder to get the ITs
        String internalTemplateFolderName = Util.getInternalTemplateFolderName();
        CPFolder internalTemplateFolder = vcSubsystem.getFolderForRPByName(internalTemplateFolderName,
                lookupSpec.resourcePool.resourcePoolMoId);
        // Without a template folder for this resource pool no template can exist, so null is
        // returned without further queries.
        if (internalTemplateFolder == null) {
            return null;
        }

        // Candidates are the internal templates in that folder that belong to the current clone
        // prep UUID from ClonePrepContext.
        List<CPVirtualMachine> internalTemplates =
                vcSubsystem.getMatchingInternalVirtualMachines(internalTemplateFolder.getMoid(),
                        InternalVmType.INTERNAL_TEMPLATE, ClonePrepContext.get().getClonePrepUuid());
        MasterVmProperties templateMetaDataProps = getMasterVmProperties(vcSubsystem, lookupSpec,
                InternalVmType.INTERNAL_TEMPLATE);
        for (CPVirtualMachine it : internalTemplates) {

            // A template is usable only when its master metadata compares equal to the properties
            // built from the lookup spec for INTERNAL_TEMPLATE.
            if (templateMetaDataProps.compareTo(it) != 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Internal Template VM: " + it.getName() +
                            " does not have a matching master meta data");
                    logger.debug("Internal Template VM Master Meta Data: "
                            + it.getMasterMetaData());
                    logger.debug("Target Master Meta Data: "
                            + templateMetaDataProps.flattenBasic());
                }
                continue;
            }

            // match on the primed FQDN; two blank FQDNs do not match
            if ((StringUtils.isNotBlank(it.getPrimedFqdn()) || StringUtils.isNotBlank(lookupSpec.fqdn)) &&
                    StringUtils.equalsIgnoreCase(lookupSpec.fqdn, it.getPrimedFqdn())) {
                // Example: FQDNs differing only in case match; a blank on one side only never
                // matches. The first template passing both checks is returned, so list order
                // decides between several.
                return it;
            }
        }

        return null;
    }

    public static ExistingInternalVmView lookupExistingLinks(IVcSubsystem vcSubsystem, InternalVmLookupSpec lookupSpec)
            throws CPException {

        Assert.notNull(vcSubsystem, "VcSubsystem is null");
        Assert.notNull(lookupSpec, "LookupSpec is null");
        Assert.notNull(lookupSpec.resourcePool, "ResourcePool in LookupSpec is null");
        Assert.notNull(lookupSpec.resourcePool.resourcePoolMoId, "resourcePoolMoid in lookupSpec is null");
        Assert.notNull(lookupSpec.datastores, "datastores is null");
        Assert.notNull(lookupSpec.datastores.cloneDatastoreMoIds, "datastore moid is null");
        Assert.notNull(lookupSpec.masterVmSpec, "master vm spec is null");
        boolean isMasterVmMoIdSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.vmMoId);
        boolean isMasterVmInstanceUuidSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.vmInstanceUuid);
        Assert.that(isMasterVmMoIdSupplied || isMasterVmInstanceUuidSupplied, "Both master vm moid and instance uuid is null");

        boolean isSsIdSupplied = StringUtils.isNotBlank(lookupSpec.masterVmSpec.snapshotId);
        boolean isSsCreationTimeSupplied = lookupSpec.masterVmSpec.snapshotCreateTime > 0;
        Assert.that(isSsIdSupplied || isSsCreationTimeSupplied,
                "Both master vm snapshot id and creation time not supplied.");
        // At least one clone disk spec is required, and all these checks run before any query to
        // the vc subsystem.
        Assert.notNullOrEmpty(lookupSpec.cloneDiskSpecs, "CloneDiskSpec is null or empty");

        String resourcePoolMoid = lookupSpec.resourcePool.resourcePoolMoId;

        // Tiering is on whenever a tiering datastore moid is present, regardless of the clone
        // datastore list.
        boolean useTiering = lookupSpec.datastores.tieringDatastoreMoId != null;

        ExistingInternalVmView existingView = new ExistingInternalVmView();
        existingView.useTiering = useTiering;

        List<CPHost> hosts = vcSubsystem.getAllNonMaintenanceHostsInResourcePool(resourcePoolMoid);
        // An empty pool, or one whose hosts are all in maintenance, cannot host links, so the
        // lookup fails here instead of returning an empty view.
        if (hosts == null || hosts.isEmpty()) {
            throw new CPException("Either the resource pool: " + resourcePoolMoid
                    + "  is empty or all its hosts are marked for maintenance.");
        }

        // Lets the parent loop check in constant time whether a parent VM's origination host
        // belongs to this pool.
        Map<String,CPHost> hostMapForResourcePool = new HashMap<>();

        for (CPHost host : hosts) {
            hostMapForResourcePool.put(host.getMoid(), host);
            // Each host starts unused with no parent VM; addLink moves it out when a full link on
            // it is recorded.
            HostLinkEnd hostLe = new HostLinkEnd(host, null);
            existingView.addUnusedHost(hostLe);
        }

        if (useTiering) {
            // With tiering only the tiering datastore may receive new links; the clone datastores
            // are still recorded below, but not as unused.
            CPDatastore ds = vcSubsystem.
                    getDatastoreByMoid(lookupSpec.datastores.tieringDatastoreMoId);
            DatastoreLinkEnd dsLe = new DatastoreLinkEnd(ds);
            existingView.addUnusedDatastore(dsLe);
        }

        // datastore clusters in the input are expanded into their datastores
        List<String> datastoreMoids = getConsolidatedDatastoreMoids(vcSubsystem, lookupSpec.datastores);
        for (String dsMoid : datastoreMoids) {
            // If the subsystem returns null for a moid, the DatastoreLinkEnd constructor's
            // assertion fails the lookup.
            CPDatastore ds = vcSubsystem.getDatastoreByMoid(dsMoid);
            // The same end goes into cloneDatastores and, without tiering, into unusedDatastores,
            // so both maps share the object.
            DatastoreLinkEnd dsLe = new DatastoreLinkEnd(ds);

            existingView.addCloneDatastore(dsLe);

            if (!useTiering) {
                existingView.addUnusedDatastore(dsLe);
            }
        }

        String parentVmFolderName = Util.getParentVmFolderName();
        String parentVmPrefix = Util.getParentVmPrefix();
        existingView.lookupParentVmNamePrefix = parentVmPrefix;
        List<CPVirtualMachine> parentVms = new ArrayList<>();

        // get parent vms from the parent folder
        CPFolder parentVmFolder = vcSubsystem.
                getFolderForRPByName(parentVmFolderName, lookupSpec.resourcePool.resourcePoolMoId);
        // A missing parent folder leaves the list empty, so no full links can be built.
        if (parentVmFolder != null) {
            parentVms = vcSubsystem.
                    getMatchingInternalVirtualMachines(parentVmFolder.getMoid(), InternalVmType.PARENT, ClonePrepContext.get().getClonePrepUuid());
        }

        String replicaVmNamePrefix = Util.getReplicaVmPrefix();
        String replicaFolderName = Util.getReplicaVmFolderName();
        existingView.lookupReplicaVmNamePrefix = replicaVmNamePrefix;
        List<CPVirtualMachine> replicaVMs = new ArrayList<>();

        // get replica vms from the replica folder - might be unused (no parent)
        CPFolder replicaVmFolder = vcSubsystem.
                getFolderForRPByName(replicaFolderName, lookupSpec.resourcePool.resourcePoolMoId);
        if (replicaVmFolder != null) {
            replicaVMs = vcSubsystem.
                    getMatchingInternalVirtualMachines(replicaVmFolder.getMoid(), InternalVmType.REPLICA, ClonePrepContext.get().getClonePrepUuid());
        }

        // Replicas must match the master metadata built for REPLICA. Kept replicas are recorded by
        // system base disk path, for pairing with parents, and by datastore moid, for partial
        // links; when two kept replicas share a datastore, the later one replaces the earlier in
        // the datastore map.
        MasterVmProperties replicaMetaDataProps = getMasterVmProperties(vcSubsystem, lookupSpec, InternalVmType.REPLICA);
        Map<String, CPVirtualMachine> baseDiskPath2replicaVmMap = new HashMap<>();
        Map<String, CPVirtualMachine> dsMoid2ReplicaVmMap = new HashMap<>();
        Set<String> applicableReplicaInstanceUuids = new HashSet<>();
        for (CPVirtualMachine replicaVm : replicaVMs) {
            if (replicaMetaDataProps.compareTo(replicaVm) != 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Replica VM: " + replicaVm.getName() +
                            " does not have a matching master meta data during lookup. Replica VM Master basic Meta Data: "
                            + replicaVm.getMasterMetaData() + " Replica VM extend meta data: numCpu=" + replicaVm.getNumOfCpu()
                            + ", coresPerSocket=" + replicaVm.getCoresPerSocket() + ", memory=" + replicaVm.getMemorySizeInMB()
                            + ".  Target Master Meta Basic Data: "
                            + replicaMetaDataProps.flattenBasic() + ".  Target Extend Meta Data: " + replicaMetaDataProps.flattenExtended(false, null));
                }
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Found target Replica VM: " + replicaVm.getName() +
                        " that has a matching master meta data during lookup. Replica VM Master basic Meta Data: "
                        + replicaVm.getMasterMetaData() + " Replica VM extend meta data: numCpu=" + replicaVm.getNumOfCpu()
                        + ", coresPerSocket=" + replicaVm.getCoresPerSocket() + ", memory=" + replicaVm.getMemorySizeInMB()
                        + ".  Target Master Meta Basic Data: "
                        + replicaMetaDataProps.flattenBasic() + ".  Target Extend Meta Data: " + replicaMetaDataProps.flattenExtended(false, null));
            }

            // look up the IT of the replica VM to compare its compute values
            CPVirtualMachine itVm = null;
            try {
                itVm = vcSubsystem.getVirtualMachineByInstanceUUID(replicaVm.getItUuid());
            } catch (CPVcObjectNotFoundException onfe) {
                // a missing IT is tolerated
                logger.warn("Unable to find Internal Template " + replicaVm.getItUuid()
                        + " for Replica VM " + replicaVm.getName());

            }
            // without a compute override, the replica must match the IT's CPU and memory
            if (lookupSpec.computeOrrideSpec == null &&
                    itVm != null &&
                    (!itVm.getMemorySizeInMB().equals(replicaVm.getMemorySizeInMB())
                            || !itVm.getNumOfCpu().equals(replicaVm.getNumOfCpu()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ComputeOverride is not specified in LookupSpec.  And Replica VM:"
                            + replicaVm.getName() + " has different CPU or Memory from matching internal template: "
                            + itVm.getName() + ". Skipping.");
                }
                // Example: a template with 4096 MB and 2 CPUs against a replica with 8192 MB and 2
                // CPUs lands here when no compute override is given; with an override, or when the
                // template was not found, the replica is kept.
                continue;
            }

            // Only replicas passing every check are recorded; their instance UUIDs decide which
            // parent VMs may be used.
            baseDiskPath2replicaVmMap.put(replicaVm.getSystemBaseDiskPath(), replicaVm);
            dsMoid2ReplicaVmMap.put(replicaVm.getSystemBaseDiskDatastoreMoId(), replicaVm);
            applicableReplicaInstanceUuids.add(replicaVm.getInstanceUuid());
        }

        // now add in the parent VMs - start building up the view
        MasterVmProperties parentMetaDataProps
                = getMasterVmProperties(vcSubsystem, lookupSpec, InternalVmType.PARENT);
        // A parent becomes a full link only after four checks in order: matching PARENT metadata,
        // a replica UUID among the kept replicas, an origination host in this pool, and a system
        // base disk datastore in the input.
        for (CPVirtualMachine parentVm : parentVms) {

            if (parentMetaDataProps.compareTo(parentVm) != 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parent VM: " + parentVm.getName() +
                            " does not have a matching master meta data");
                    logger.debug("Parent VM Master Meta Data: "
                            + parentVm.getMasterMetaData());
                    logger.debug("Target Master Meta Data: "
                            + parentMetaDataProps.flattenBasic());
                }

                continue;
            }

            if (!applicableReplicaInstanceUuids.contains(parentVm.getReplicaUuid())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parent VM: " + parentVm.getName() +
                            " cannot be used with the selected replicas. Skipping.");
                }
                continue;
            }

            // check against the input host
            String hostMoid = parentVm.getOriginationHost();
            CPHost targetHost = hostMapForResourcePool.get(hostMoid);
            if (targetHost == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parent VM:" + parentVm.getName() + " is not on one of the input hosts. Skipping.");
                }
                continue;
            }

            // check against the input datastore
            String dsMoid = parentVm.getSystemBaseDiskDatastoreMoId();
            // The datastore comes from the parent's system base disk; with tiering only the
            // tiering datastore passes isDatastoreInInput.
            CPDatastore ds = vcSubsystem.getDatastoreByMoid(dsMoid);
            CPDatastore targetDs = null;
            if (isDatastoreInInput(vcSubsystem, dsMoid, lookupSpec.datastores)) {
                targetDs = ds;

                // targetHost is already non-null here; if the datastore lookup returned null the
                // parent is passed over without a log entry.
                if (targetHost != null && targetDs != null) {
                    HostLinkEnd hLe = new HostLinkEnd(targetHost, parentVm);

                    // Parent and replica are paired through their shared system base disk path.
                    CPVirtualMachine replicaVm = baseDiskPath2replicaVmMap.get(parentVm.getSystemBaseDiskPath());
                    if (replicaVm == null) {
                        // This should never happen aside from indicating
                        // cache inconsistency
                        throw new CPException("Cannot find replica VM from cache");
                    }

                    DatastoreLinkEnd dsLe = new DatastoreLinkEnd(targetDs, replicaVm);
                    // Each accepted parent yields its own full link, so a host with parents on
                    // several datastores ends up in several links.
                    existingView.addLink(new InternalVmLink(hLe, dsLe));
                }

                // Reached whether or not a link was added, so the log entry below covers only
                // datastores outside the input.
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Parent VM:" + parentVm.getName() + " is not on one of the input datastores. Skipping.");
            }

        }

        // Replica VMs not consumed by any parent VM become partial links

        List<DatastoreLinkEnd> unusedDSes = existingView.getUnusedDatastore();

        // The list is a copy, so addLink removing moids from the map does not disturb the loop;
        // only datastores without a full link get partial links, at most one each, using the
        // replica recorded last for that datastore.
        for (DatastoreLinkEnd ds : unusedDSes) {
            CPVirtualMachine unusedReplica = dsMoid2ReplicaVmMap.get(ds.ds.getMoid());

            if (unusedReplica != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Detected a Replica VM " + unusedReplica.getMoid() + " on datastore " + ds.ds.getMoid() +
                            " that does not have a parent VM consuming it");
                }
                DatastoreLinkEnd dsLe = new DatastoreLinkEnd(ds.ds, unusedReplica);
                existingView.addLink(new InternalVmLink(null, dsLe));  // add a partial link.
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Existing Internal VM View generated: " + existingView.toString());
        }

        return existingView;
    }

    // Looks up the existing internal VM view and proposes the links
    // (replica/parent pairs and prime actions) needed on top of it.
    public static ProposedInternalVmView generateProposedInternalVmView(IVcSubsystem vcSubsystem,
                                                                        InternalVmLookupSpec lookupSpec, PRIME_BEHAVIOR primeBehavior) throws CPException {
        // The lookup performs all IVcSubsystem queries; the overload below then works on the view
        // alone.
        ExistingInternalVmView existingView = lookupExistingLinks(vcSubsystem, lookupSpec);

        if (logger.isTraceEnabled()) {
            logger.trace("existingView: \n" + existingView);
        }

        return generateProposedInternalVmView(vcSubsystem, existingView, lookupSpec, primeBehavior);
    }

    /**
     * True when the host's datastore set contains this datastore's moid.
     */
    private static boolean isDatastoreAccessible(DatastoreLinkEnd dsLe, HostLinkEnd hLe) {
        List<HostLinkEnd> input = new ArrayList<>();
        input.add(hLe);
        List<HostLinkEnd> list = getAccessibleHostLinkEnds(dsLe, input);

        return (list != null && list.size() >= 1);
    }

    private static List<HostLinkEnd> getAccessibleHostLinkEnds(DatastoreLinkEnd dsLe,
                                                               List<HostLinkEnd> hLeList) {
        // Keeps input order, so when given a sorted list the first result is the best-ranked
        // accessible host; hosts with a null or empty datastore set are skipped.
        List<HostLinkEnd> result = new ArrayList<>();

        CPDatastore ds = dsLe.getDatastore();
        for (HostLinkEnd hLe : hLeList) {
            Set<String> accessibleDSes = hLe.host.getDatastores();
            if (accessibleDSes == null || (accessibleDSes.size() == 0)) {
                continue;
            }

            if (accessibleDSes.contains(ds.getMoid())) {
                result.add(hLe);
            }
        }

        return result;
    }

    /**
     * Same accessibility test from the host side, keeping the order of dsLeList; a host with a
     * null or empty datastore set yields an empty list.
     */
    private static List<DatastoreLinkEnd> getAccessibleDatastores(HostLinkEnd hLe,
                                                                  List<DatastoreLinkEnd> dsLeList) {
        List<DatastoreLinkEnd> result = new ArrayList<>();

        CPHost host = hLe.getHost();
        Set<String> accessibleDSes = host.getDatastores();
        if (accessibleDSes == null || (accessibleDSes.size() == 0)) {
            return result;
        }

        for (DatastoreLinkEnd dsLe : dsLeList) {
            CPDatastore ds = dsLe.ds;

            if (accessibleDSes.contains(ds.getMoid())) {
                result.add(dsLe);
            }
        }

        return result;
    }

    /**
     * Local datastores are those not marked for multiple host access; the proposal expects at most
     * one accessible unused host for each.
     */
    private static List<DatastoreLinkEnd> getLocalDsLeList(List<DatastoreLinkEnd> inputDsLeList) {
        List<DatastoreLinkEnd> localDsLeList = new ArrayList<>();

        for (DatastoreLinkEnd dsLe : inputDsLeList) {
            CPDatastore ds = dsLe.getDatastore();
            if (!ds.isMultipleHostAccess()) {
                localDsLeList.add(dsLe);
            }
        }

        return localDsLeList;
    }

    /**
     * The view's getters return unmodifiable lists; these copies let the proposal remove ends as
     * they are consumed.
     */
    private static List<DatastoreLinkEnd> getModifiableDsLeCopy(List<DatastoreLinkEnd> originalList) {
        List<DatastoreLinkEnd> modifiableCopy = new ArrayList<>();
        for (DatastoreLinkEnd dsLe : originalList) {
            modifiableCopy.add(dsLe);
        }

        return modifiableCopy;
    }

    private static List<HostLinkEnd> getModifiableHostLeCopy(List<HostLinkEnd> originalList) {
        List<HostLinkEnd> modifiableCopy = new ArrayList<>();
        for (HostLinkEnd hLe : originalList) {
            modifiableCopy.add(hLe);
        }

        return modifiableCopy;
    }

    // Two-level processing:
    // first level - processing local datastores
    // second level - datastores with multiple host access

    public static ProposedInternalVmView generateProposedInternalVmView(IVcSubsystem vcSubsystem,
                                                                        ExistingInternalVmView existingView, InternalVmLookupSpec lookupSpec,
                                                                        PRIME_BEHAVIOR primeBehavior) throws CPException {

        // Proposal runs in fixed order: reuse full links, pair local datastores, pair remaining
        // shared datastores, link leftover hosts, then possibly add second links.
        Assert.notNull(existingView, "ExistingInternalVmView is null");

        ProposedInternalVmView proposedView = new ProposedInternalVmView();

        // Full links are proposed first so that lookupExistingReplicaVmProposal finds their
        // replicas and later links on those datastores share them.
        List<InternalVmLink> existingFullLinks = existingView.getFullLinks();
        for (InternalVmLink link : existingFullLinks) {
            proposedView.addProposalForExistingFullLink(link, primeBehavior);
        }

        /*
         * First level - local datastore are first paired up with
         * unused hosts - for simplicity sake
         */

        // all unused datastores and datastores of partial links, sorted
        List<DatastoreLinkEnd> sortedDsViewWoHost = existingView.getSortedUnusedDsAndPartialLinks();
        List<HostLinkEnd> sortedUnusedHostsView = existingView.getSortedUnusedHosts();
        // Working copies: a datastore is removed once it has a host and a host once it is used, so
        // both lists shrink through the levels.
        List<DatastoreLinkEnd> sortedDsListWoHostCopy = getModifiableDsLeCopy(sortedDsViewWoHost);
        List<HostLinkEnd> sortedUnusedHostsCopy = getModifiableHostLeCopy(sortedUnusedHostsView);

        List<HostLinkEnd> sortedAllHostList = null;

        // Unused hosts in map order, taken before any pairing; a local datastore is expected to
        // see at most one of them.
        List<HostLinkEnd> unusedHostList = existingView.getUnusedHosts();

        // The local list keeps the free-ratio order of the sorted copy.
        List<DatastoreLinkEnd> localDsLeList = getLocalDsLeList(sortedDsListWoHostCopy);
        if (!localDsLeList.isEmpty()) {
            // The full host list, linked hosts included, is fetched only when a fallback may need
            // it.
            sortedAllHostList = existingView.getSortedHosts();
        }
        for (DatastoreLinkEnd dsLe : localDsLeList) {
            List<HostLinkEnd> accessibleHosts = getAccessibleHostLinkEnds(dsLe, unusedHostList);

            HostLinkEnd hLe = null;
            if (!accessibleHosts.isEmpty()) {
                Assert.that(accessibleHosts.size() == 1,
                        "Unexpected multiple accessible host list for a local datastore: " +
                                dsLe.getDatastoreMoid());
                // Taking the host out of the copy keeps later levels from pairing it again as an
                // unlinked host.
                hLe = accessibleHosts.get(0);
                // remove from copy
                sortedUnusedHostsCopy.remove(hLe);
            } else {
                // fall back to any host, linked or not, that can access the datastore
                accessibleHosts = getAccessibleHostLinkEnds(dsLe, sortedAllHostList);
                if (accessibleHosts.isEmpty()) {
                    // no host can access this local datastore - skip it
                    sortedDsListWoHostCopy.remove(dsLe);
                    continue;
                } else {
                    // The fallback takes the first accessible host in the sorted order and wraps
                    // it in a new end without a parent, so a fresh parent VM is proposed.
                    CPHost host = accessibleHosts.get(0).getHost();
                    hLe = new HostLinkEnd(host, null);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Create a proposed link for local datastore and host: " +
                        dsLe.getDatastoreMoid() + " and " + hLe.getHostMoid());
            }

            proposedView.addProposedLinkForNonFullLink(existingView, hLe, dsLe, primeBehavior);
            // Removed so that the second level handles only datastores with multiple host access.
            sortedDsListWoHostCopy.remove(dsLe);
        }

        /*
         * Second level: all remaining Datastores with multiple host
         * access are paired up on a first-come first-served basis
         */

        if (!sortedDsListWoHostCopy.isEmpty() && sortedAllHostList == null) {
            // Fetched here only if the first level did not already load it.
            sortedAllHostList = existingView.getSortedHosts();
        }
        while (!sortedDsListWoHostCopy.isEmpty()) {
            // Always the head: datastores are served in free-ratio order, most free first.
            DatastoreLinkEnd dsLe = sortedDsListWoHostCopy.get(0);

            HostLinkEnd hLe = null;

            /*
             * Try to use unlinked hosts until they run out
             */
            List<HostLinkEnd> accessibleHosts = getAccessibleHostLinkEnds(dsLe, sortedUnusedHostsCopy);

            if (!accessibleHosts.isEmpty()) {
                // The first accessible unlinked host in the sorted order; removing it means each
                // unlinked host takes only one datastore in this level.
                hLe = accessibleHosts.get(0);
                proposedView.addProposedLinkForNonFullLink(existingView, hLe, dsLe,
                        primeBehavior);
                sortedUnusedHostsCopy.remove(hLe);
            } else {
                /*
                 * We have exhausted unlinked hosts so we now try the
                 * accessible host with the fewest proposed links
                 */
                accessibleHosts = getAccessibleHostLinkEnds(dsLe, sortedAllHostList);

                if (accessibleHosts.isEmpty()) {
                    throw new CPInvalidDatastoreException("Specified Datastore: " +
                            dsLe.getDatastoreMoid() + " has no hosts that can access it.");

                } else {
                    // getBestHostForDsFromProposal chooses among accessible hosts that already
                    // have proposals on other datastores; a null result fails the whole proposal.
                    hLe = getBestHostForDsFromProposal(proposedView, accessibleHosts, dsLe);

                    if (hLe == null) {
                        throw new CPInvalidDatastoreException("Failed to generate proposed link for pecified Datastore: " +
                                dsLe.getDatastoreMoid());
                    }
                    CPHost host = hLe.getHost();
                    // A fresh end without a parent VM, so a new parent is proposed on that host.
                    hLe = new HostLinkEnd(host, null);

                    proposedView.addProposedLinkForNonFullLink(existingView, hLe, dsLe,
                            primeBehavior);
                }
            }

            sortedDsListWoHostCopy.remove(dsLe);
        }

        // hosts still without a link get the best accessible datastore
        if (!sortedUnusedHostsCopy.isEmpty()) {
            // Hosts still unlinked after both levels take a datastore from the full sorted set,
            // chosen by getBestDatastoreForHostFromProposal; a host with no accessible or viable
            // datastore fails the proposal.
            List<DatastoreLinkEnd> sortedAllDs = existingView.getSortedDatastores();
            while (!sortedUnusedHostsCopy.isEmpty()) {
                HostLinkEnd hLe = sortedUnusedHostsCopy.get(0);

                List<DatastoreLinkEnd> accessibleDsLe = getAccessibleDatastores(hLe, sortedAllDs);

                if (accessibleDsLe.isEmpty()) {
                    throw new CPInvalidDatastoreException("Specified Host: " +
                            hLe.getHostMoid() + " has no accessible datastores in the input");
                }

                DatastoreLinkEnd dsLe = getBestDatastoreForHostFromProposal(proposedView, hLe,
                        accessibleDsLe);

                if (dsLe == null) {
                    throw new CPInvalidDatastoreException("Failed to generate proposed link for pecified host: " +
                            hLe.getHostMoid() + " because we cannot find a viable datastore.");
                }

                proposedView.addProposedLinkForNonFullLink(existingView, hLe, dsLe,
                        primeBehavior);

                // Index 0 is the host just handled, so this removes it.
                sortedUnusedHostsCopy.remove(0);
            }
        }

        if (existingView.isTieringUsed()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Teiring is used so the Internal Vm View proposed will have only one link per host: " +
                        proposedView.toString());
            }
            // only one link per Host can be used.
            return proposedView;
        }

        List<DatastoreLinkEnd> sortedDsList = existingView.getSortedCloneDatastores();

        if (sortedDsList.size() == 1) {
            if (logger.isTraceEnabled()) {
                logger.trace("There is only one clone datastore so the Internal Vm View proposed will have only one link per host: " +
                        proposedView.toString());
            }
            // only one link per Host can be used.
            return proposedView;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("First level proposed Internal Vm View genereated (one link per host): " +
                    proposedView.toString());
        }

        // All hosts, including those in existing full links, are candidates for a second link.
        List<HostLinkEnd> allHosts = existingView.getAllHosts();
        // pick the underlinked hosts (< 2) and sort them
        List<HostLinkEnd> sortedUnderLinkedHosts = getSortedUnderLinkedHosts(proposedView, allHosts);

        // give each underlinked host a second link where possible
        for (HostLinkEnd underLinkedHost : sortedUnderLinkedHosts) {
            // Candidates are all clone datastores in free-ratio order; a datastore without a
            // replica proposal or already linked to this host is passed over, and a null result
            // leaves the host at one link.
            DatastoreLinkEnd bestDs = getBestDatastoreForHostFromProposal(proposedView, underLinkedHost, sortedDsList);

            if (bestDs != null) {
                proposedView.addProposedLinkForNonFullLink(existingView, underLinkedHost, bestDs, primeBehavior);
            }

        }


        return proposedView;
    }

    // Returns the candidate host with the fewest proposed links to other
    // accessible datastores, or null when no candidate host qualifies.
    private static HostLinkEnd getBestHostForDsFromProposal(ProposedInternalVmView proposedView,
                                                            List<HostLinkEnd> candidateHosts, DatastoreLinkEnd dsLe) {
        // Counts, per candidate host, the proposed links whose replica sits on another datastore
        // and whose host can reach dsLe; hostMap restricts counting to the candidates.
        Map<String, Integer> numLinksMap = new HashMap<>();
        Map<String, HostLinkEnd> hostMap = new HashMap<>();

        for (HostLinkEnd hLe : candidateHosts) {
            hostMap.put(hLe.getHostMoid(), hLe);
        }

        List<ProposedInternalVmLink> proposedLinks = proposedView.getProposedLinks();

        for (ProposedInternalVmLink link : proposedLinks) {

            ProposedInternalVmSpec replicaSpec = link.proposedReplicaVmSpec;
            ProposedInternalVmSpec parentSpec = link.proposedParentVmSpec;

            // Links whose replica already sits on this datastore are not counted for any host.
            if (StringUtils.equals(replicaSpec.placementSpec.datastoreMoid,
                    dsLe.getDatastoreMoid())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Datasotre " + dsLe.getDatastoreMoid() +
                            " already has a proposed link with host : " +
                            parentSpec.placementSpec.hostMoid);
                }

                continue;
            }

            // Links on hosts outside candidateHosts are ignored.
            HostLinkEnd hLe = hostMap.get(parentSpec.placementSpec.hostMoid);
            if (hLe == null) {   // not one of the candidate hosts
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to determine accessibility between Datasotre " + dsLe.getDatastoreMoid() +
                            " and host : " + parentSpec.placementSpec.hostMoid + " since HostLinkEnd is not passed in.");
                }
                continue;
            } else if (!isDatastoreAccessible(dsLe, hLe)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Datasotre " + dsLe.getDatastoreMoid() +
                            " cannot be linked with host : " + hLe.getHostMoid() +
                            " because there is no accessibility between them.");
                }
                continue;
            }


            String hostMoid = hLe.getHostMoid();
            Integer numLinks = numLinksMap.get(hostMoid);
            if (numLinks == null) {
                numLinksMap.put(hostMoid, 1);
            } else {
                numLinksMap.put(hostMoid, numLinks + 1);
            }
        }

        // Example: h1 with 2 counted links, h2 with 1, h3 with none gives h2; h3 is never chosen,
        // and if no candidate has a counted link the result is null. Ties go to the earliest host
        // in candidateHosts.
        HostLinkEnd bestHle = null;
        int bestDsCount = Integer.MAX_VALUE;

        // go through all the hosts - maintaining the order of hosts in input
        // if multiple hosts have the same numLinks - first one picked

        for (HostLinkEnd hLe : candidateHosts) {
            Integer count = numLinksMap.get(hLe.getHostMoid());
            if (count == null) {
                continue; // hosts without counted links are not considered
            }

            if (count < bestDsCount) {
                bestHle = hLe;
                bestDsCount = count;
            }
        }

        if (logger.isDebugEnabled()) {
            if (bestHle != null) {
                logger.debug("Host: " + bestHle.getHostMoid() +
                        " with " + bestDsCount + " proposed/existing links selected as the best host for datastore " +
                        dsLe.getDatastoreMoid() + " to add link to.");
            } else {
                logger.debug("No qualified host for datastore " + dsLe.getDatastoreMoid() + " to add link to.");
            }
        }

        return bestHle;
    }

    // list of hosts with < 2 proposed links - sorted by host order
    private static List<HostLinkEnd> getSortedUnderLinkedHosts(ProposedInternalVmView proposedView,
                                                               List<HostLinkEnd> allHosts) {
        // Counts proposed parent placements per host moid across all proposed links.
        Map<String, Integer> hostToNumLinkMap = new HashMap<>();
        for (ProposedInternalVmLink link : proposedView.getProposedLinks()) {
            String hostMoid = link.proposedParentVmSpec.placementSpec.hostMoid;

            Integer numLinks = hostToNumLinkMap.get(hostMoid);
            if (numLinks == null) {
                hostToNumLinkMap.put(hostMoid, 1);
            } else {
                hostToNumLinkMap.put(hostMoid, numLinks + 1);
            }
        }

        List<HostLinkEnd> hostsWithFewerThan2Links = new ArrayList<>();
        // Hosts with fewer than two proposed links qualify for a second link.
        for (HostLinkEnd hLe : allHosts) {
            CPHost host = hLe.host;
            int numProposedLinks = hostToNumLinkMap.get(hLe.host.getMoid());
            if (numProposedLinks < 2) {
                hostsWithFewerThan2Links.add(hLe);
            }
        }

        // Sorted with the HostLinkEnd ordering, so available hosts with the lowest CPU load
        // receive their second link first.
        Collections.sort(hostsWithFewerThan2Links);
        return Collections.unmodifiableList(hostsWithFewerThan2Links);
    }

    // Picks the accessible datastore whose proposed replica has the fewest
    // dependent parent VMs and none on this host; null if there is none.
    private static DatastoreLinkEnd getBestDatastoreForHostFromProposal(ProposedInternalVmView proposedView,
                                                                        HostLinkEnd hostLe, List<DatastoreLinkEnd> dsLeList) {
        // bestHostCount only matters once bestDsLe is set; the first qualifying datastore is
        // always taken.
        DatastoreLinkEnd bestDsLe = null;
        int bestHostCount = 0;

        for (DatastoreLinkEnd dsLe : dsLeList) {
            if (!isDatastoreAccessible(dsLe, hostLe)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Datasotre " + dsLe.getDatastoreMoid() +
                            " cannot participate in double host outgoing link for host : " +
                            hostLe.getHostMoid() +
                            " because there is no accessibility between them.");
                }
                continue;
            }

            // A datastore qualifies only if it already has a proposed replica, so the new parent
            // can share it.
            ProposedInternalVmSpec replicaSpec = proposedView.lookupExistingReplicaVmProposal(dsLe.getDatastoreMoid());
            if (replicaSpec == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Datasotre " + dsLe.getDatastoreMoid() +
                            " is not qualified to be linked with host : " +
                            hostLe.getHostMoid() +
                            " because it is not found in the ProposedInternalVmView.");
                }
                continue;
            }

            List<ProposedInternalVmSpec> dependentParentSpecs = proposedView.getDependentParentVmSpecs(replicaSpec);

            boolean skipCurrentDs = false;

            // if there is an existing link between the current (replica-host) pair, then skip it
            for (ProposedInternalVmSpec parentSpec : dependentParentSpecs) {
                if (StringUtils.equals(hostLe.getHostMoid(), parentSpec.placementSpec.hostMoid)) {
                    skipCurrentDs = true;
                    break;
                }
            }

            if (!skipCurrentDs) {
                // The strict comparison keeps the earliest datastore on ties, so the list order
                // breaks them. Example: ds1 with parents on h1 and h2, ds2 with a parent on h3:
                // for h1, ds1 is skipped and ds2 is chosen with count 1; for h4 seeing both, ds2
                // wins with 1 over 2.
                if (bestDsLe == null || bestHostCount > dependentParentSpecs.size()) {
                    bestDsLe = dsLe;
                    bestHostCount = dependentParentSpecs.size();
                }
            }

        }

        if (logger.isDebugEnabled()) {
            if (bestDsLe != null) {
                logger.debug("Datasotre: " + bestDsLe.getDatastoreMoid() +
                        " with " + bestHostCount + " parent VM links selected as the best datastore for host " +
                        hostLe.getHostMoid() + " to add link to.");
            } else {
                logger.debug("No qualified datasotre for host " + hostLe.getHostMoid() + " to add 2nd link to.");
            }
        }

        return bestDsLe;
    }
}
