/*
 * Holds value types for vCenter managed objects (hosts, datastores, datastore files, VM disk and
 * file layouts, per-service host connection details and plain MoId/type pairs) plus
 * PoolHostDatastoreMap, which answers which hosts and datastores a resource pool can reach.
 * PoolHostDatastoreMap.getPropertyFilterSpec builds a PropertyCollector filter that starts at each
 * pool and walks owner, hosts and datastores. constructPoolMap turns the ObjectContent array
 * retrieved for such a filter into MoId-keyed lookup maps; its type branches and property names
 * mirror the specs, so the two must change together. Datastore reads its browser, volume type and
 * VMFS version from IVcSubsystem only when first asked and caches them.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfDatastoreHostMount;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.DatastoreHostMount;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for the nested static types below; it has no fields or methods of its own.
 */
public class VcType {

    /**
     * This class stores the mappings between resource pools, their owners, hosts and datastores keyed by MoId and
     * provides methods for querying the pool host and datastore mapping.
     */
    public static class PoolHostDatastoreMap {
        /**
         * Property path read in the datastore branch of constructPoolMap; the string becomes the
         * datastore name passed to the Datastore constructor.
         */
        private static final String DATASTORE_NAME = "summary.name";
        /**
         * Used twice: as the host property that lists mounted datastores, and as the path of the
         * host-to-datastores traversal.
         */
        private static final String DATASTORE = "datastore";

        // The following values must match the PropertySpec paths created in getPropertySpec() method. They are
        // used to get values from ObjectContent.
        // Note: code using OWNER and HOST for resource pools and compute resources assumes they are at index
        // 0 of the property set; if the property spec path changes, the code must be updated.
        private static final String OWNER = "owner";
        /**
         * One string serves two properties: the host list of compute resources and clusters, and
         * the host mounts of a datastore, which arrive as DatastoreHostMount entries rather than
         * plain references.
         */
        private static final String HOST = "host";
        private static final String HOST_PRODUCT_VERSION = "config.product.version";
        private static final String HOST_NAME = "name";
        private static final String HOST_NUM_CORE = "hardware.cpuInfo.numCpuCores";
        private static final String HOST_VM = "vm";

        // The following two values must match the TraversalSpec names created in the getTraversalSpec() method.
        private static final String COMPUTE_RESOURCE_TO_HOSTS = "computeResToHosts";
        private static final String CLUSTER_TO_HOSTS = "clusterToHosts";

        /**
         * Resource pool MoId to the MoId of its owner, which is a compute resource or a cluster.
         */
        private final Map<String, String> mPoolClusterMap;
        /**
         * Owner MoId to the hosts it contains; lookups go pool to owner through mPoolClusterMap
         * first.
         */
        private final Map<String, Set<Host>> mClusterHostMap;
        /**
         * Host MoId to the datastores that host mounts; hasValue searches these sets, relying on
         * Datastore equality by MoId.
         */
        private final Map<String, Set<Datastore>> mHostDsMap;
        /**
         * Datastore MoId to the hosts listed in its host mounts, filled only for datastores whose
         * content carried the host property.
         */
        private final Map<String, Set<Host>> mDsHostMap;
        private final Map<String, Datastore> mDsObjects;
        /**
         * Host MoId to product version string. Unlike the first five maps it is not asserted
         * non-null in the constructor.
         */
        private final Map<String, String> mHostProductVersions;
        /**
         * Host name to host MoId, used with mHostProductVersions to look versions up by name.
         */
        private final Map<String, String> mHostName2Moid;

        private static final Logger mLog = Logger.getLogger(PoolHostDatastoreMap.class);

        /**
         * Initialize the pool to host map and host to datastore map.
         *
         * @param resPool2Owner Map of resource pool MoId to owning cluster MoId
         * @param owner2Hosts Map of cluster to host MoIds.
         * @param host2Datastores Map of host MoId to datastore MoIds
         * @param datastores Map of datastore MoId to datastore for the pool map
         */
        public PoolHostDatastoreMap(Map<String, String> resPool2Owner, Map<String, Set<Host>> owner2Hosts,
                Map<String, Set<Datastore>> host2Datastores, Map<String, Set<Host>> datastore2Hosts,
                Map<String, Datastore> datastores, Map<String, String> hostVersions,
                Map<String, String> hostName2Moid) {
            // The maps are stored as given, not copied, so this object shares them with whoever
            // built them, which is normally constructPoolMap.
            Assert.that(resPool2Owner != null);
            Assert.that(owner2Hosts != null);
            Assert.that(host2Datastores != null);
            Assert.that(datastore2Hosts != null);
            Assert.that(datastores != null);
            mPoolClusterMap = resPool2Owner;
            mClusterHostMap = owner2Hosts;
            mHostDsMap = host2Datastores;
            mDsHostMap = datastore2Hosts;
            mDsObjects = datastores;
            mHostProductVersions = hostVersions;
            mHostName2Moid = hostName2Moid;
        }

        /**
         * Checks if the datastore from which base vm to be cloned is accessible from all hosts present in the resource pool
         *
         * @param resPoolMoId MoId of resource pool
         * @param dsMoId MoId of datastore
         * @return true if datastore is mounted on all hosts present in the resoucePool
         */
        public boolean isDatastoreAccessible(String resPoolMoId, String dsMoId) {
            // Resolves the pool to its owner and the owner to its host set, then requires the
            // datastore in every host's mounted set. An owner with an empty host set returns true
            // because the loop never runs. Example: hosts host-10 {ds-5, ds-6} and host-11 {ds-5}
            // give true for ds-5 and false for ds-6, stopping at host-11.
            Set<Host> hosts = null;
            String cluster = mPoolClusterMap.get(resPoolMoId);
            hosts = mClusterHostMap.get(cluster);

            // A pool missing from the map yields a null owner, no host set, and a failed assertion
            // here rather than a false result.
            Assert.notNull(hosts, "The pool-host-ds map was not properly initialized.");

            boolean isDatastoreAccessible = true;
            for (Host host : hosts) {
                // The Datastore object comes from mDsObjects, but the sets in mHostDsMap hold
                // other instances built in the host branch; the match works only because
                // Datastore.equals compares MoIds.
                final Datastore ds = mDsObjects.get(dsMoId);;
                if (!hasValue(mHostDsMap, host.moId, ds)) {
                    isDatastoreAccessible = false;
                    break;
                }
            }

            return isDatastoreAccessible;
        }

        /**
         * Single-host form of the check above; a host MoId absent from the map returns false
         * instead of failing.
         */
        public boolean isDatastoreAccessibleFromHost(String hostMoId, String datastoreMoId) {

            Assert.that(StringUtils.isNotEmpty(hostMoId));
            Assert.that(StringUtils.isNotEmpty(datastoreMoId));

            final Datastore ds = mDsObjects.get(datastoreMoId);
            return hasValue(mHostDsMap, hostMoId, ds);
        }

        /**
         * Gets hosts where the datastore is accessible
         *
         * @param dsMoId MoId of datastore
         * @return set of hosts where datastore is accessible
         */
        public Set<Host> getHosts(String dsMoId) {
            Assert.that(StringUtils.isNotEmpty(dsMoId));
            // Returns the stored set itself, so callers see and can change the map's data. Null
            // means no datastore content with a host property was seen for this MoId.
            return mDsHostMap.get(dsMoId);
        }

        /**
         * Gets datastore object for the dsMoId
         *
         * @param dsMoId MoId of the datastore
         * @return Datastore object for the dsMoId
         */
        public Datastore getDatastore(String dsMoId) {
            Assert.that(StringUtils.isNotEmpty(dsMoId));
            // Null for a MoId that was not retrieved as a datastore object.
            return mDsObjects.get(dsMoId);
        }

        /**
         * Gets a datastore which contains the given path.
         *
         * @param path Path for which datastore is required.
         * @return Datastore which contains the path.
         */
        public Datastore getDatastoreContainingPath(String path) {

            Assert.notNullOrEmpty(path, "path cannot be null or empty");
            // Each datastore is tested with a prefix match against its getPath() value, and the
            // first hit in HashMap iteration order is returned; that order is not defined, so
            // which one wins when several paths are prefixes of the input is not fixed. No hit
            // returns null.
            Collection<Datastore> datastores = mDsObjects.values();
            if (datastores != null) {
                for (Datastore ds : datastores) {
                    if (path.startsWith(ds.getPath())) {
                        return ds;
                    }
                }
            }
            return null;
        }

        /**
         * Get the hosts in a resource pool
         *
         * @param resourcePool MoId of the resource pool
         * @return List of hosts in the resource pool
         */
        public List<Host> getHostsInResourcePool(String resourcePool) {

            Assert.that(StringUtils.isNotEmpty(resourcePool));
            String cluster = mPoolClusterMap.get(resourcePool);
            Set<Host> hosts = mClusterHostMap.get(cluster);
            Assert.notNull(hosts, "The pool-host-ds map was not properly initialized.");

            // Copies the host set into a new list, so callers can change the list without touching
            // the stored set; the order follows set iteration.
            List<Host> hostList = new ArrayList<>();
            hostList.addAll(hosts);

            return hostList;
        }

        /**
         * Gets product version for hostMoid
         *
         * @param hostMoid Host moid for which product version to be fetched
         * @return Product version for hostMoid
         */
        public String getHostProductVersion(String hostMoid) {

            // Fails through Assert when the MoId has no recorded version, where
            // getHostVersionFromHostName logs a warning and returns null instead.
            String result = mHostProductVersions.get(hostMoid);
            Assert.notNull(result, String.format("Can't get host product version for %s.", hostMoid));

            return result;
        }

        /**
         * Get the compute resource the pool belongs to
         *
         * @param resourcePool MoId of the resource pool
         * @return MoId of the compute resource owning the resource pool
         */

        public String getComputeResource(String resourcePool) {
            Assert.that(StringUtils.isNotEmpty(resourcePool));

            // Same pool-to-owner lookup that isDatastoreAccessible and getHostsInResourcePool
            // start from.
            String result = mPoolClusterMap.get(resourcePool);
            Assert.notNull(result, "The pool-host-ds map was not properly initialized.");
            return result;
        }

        public VcVersion getHostVersionFromHostName(String name) throws CPException {
            VcVersion version = null;
            String versionStr = null;
            // Goes name to MoId to version string. An empty name, an unknown name or a host
            // without a version leaves versionStr null, which gives a warning and a null result,
            // not an exception.
            if (name != null && StringUtils.isNotEmpty(name)) {
                String moid = mHostName2Moid.get(name);
                if (moid != null) {
                    versionStr = mHostProductVersions.get(moid);
                }
            }

            if (versionStr != null) {
                version = new VcVersion(versionStr);
            } else {
                mLog.warn("Can't get host product version for name " + name);
            }

            return version;
        }

        /**
         * Every pool's ObjectSpec gets the whole traversal array, because the SelectionSpecs
         * inside it refer to the other traversals by name, and those names resolve only within the
         * same select set. The skip flag is left unset, so the pool itself is reported along with
         * what the traversals reach.
         */
        private static ObjectSpec getResourcePoolObjSpec(String resPoolMoId, TraversalSpec[] traverseSpecs) {
            ObjectSpec resourcePoolSpec = new ObjectSpec();
            resourcePoolSpec.setObj(MoType.RESOURCE_POOL.getMoRef(resPoolMoId));
            resourcePoolSpec.getSelectSet().addAll(Arrays.asList(traverseSpecs));
            return resourcePoolSpec;
        }

        /**
         * One PropertySpec per object type the traversals can reach. Objects of other types are
         * not listed, and constructPoolMap asserts on any type it does not handle.
         */
        private static PropertySpec[] getPropertySpec() {
            // DatastoreSpec
            PropertySpec dsProps = new PropertySpec();
            dsProps.setType(MoType.DATASTORE.toString());
            // Must include summary.name and browser: constructPoolMap passes them to the Datastore
            // constructor, which asserts both are non-empty.
            dsProps.getPathSet().addAll(
                    Arrays.asList(new String[] { DATASTORE_NAME, "browser", "summary.multipleHostAccess", HOST }));

            // ResourcePool owner
            PropertySpec resourcePoolProps = new PropertySpec();
            resourcePoolProps.setType(MoType.RESOURCE_POOL.toString());
            // A single path keeps owner at index 0 of the property set, which constructPoolMap
            // reads without searching.
            resourcePoolProps.getPathSet().addAll(Arrays.asList(new String[] { "owner" }));

            // Compute Resource host list
            PropertySpec computeResHosts = new PropertySpec();
            computeResHosts.setType(MoType.COMPUTE_RESOURCE.toString());
            // Single path for the same reason: the compute resource branch reads its host list
            // from index 0.
            computeResHosts.getPathSet().addAll(Arrays.asList(new String[] { "host" }));

            PropertySpec clusterHosts = new PropertySpec();
            clusterHosts.setType(MoType.CLUSTER_COMPUTE_RESOURCE.toString());
            clusterHosts.getPathSet().addAll(Arrays.asList(new String[] { "host" }));

            // Host check
            PropertySpec hostDatastores = new PropertySpec();
            hostDatastores.setType(MoType.HOST.toString());
            // Only datastore, product version and name are read by the host branch of
            // constructPoolMap; any other property name there reaches its warning branch.
            hostDatastores.getPathSet().addAll(
                    Arrays.asList(
                            new String[] { DATASTORE, HOST_PRODUCT_VERSION, HOST_NAME, HOST_NUM_CORE, HOST_VM}));
            PropertySpec[] propSpecs = { dsProps, resourcePoolProps, computeResHosts, clusterHosts, hostDatastores};
            return propSpecs;
        }

        /**
         * Builds the chain pool → owner → hosts → datastores. The owner step carries two named
         * selections because only the traversal whose type matches the owner's actual type is
         * followed.
         */
        private static TraversalSpec[] getTraversalSpec() {
            final String RES_POOL_TO_HOST = "resPoolToOwner";
            final String HOST_TO_DATASTORE = "hostToDatastores";

            TraversalSpec resPoolToOwner = new TraversalSpec();
            resPoolToOwner.setName(RES_POOL_TO_HOST);
            resPoolToOwner.setType(MoType.RESOURCE_POOL.toString());
            // Follows the pool's owner property to its compute resource or cluster.
            resPoolToOwner.setPath("owner");

            // ResourcePool's owner is either a ComputeResource or ClusterComputeResource.
            // So, following the traversal for both types
            SelectionSpec followComputeRes2Hosts = new SelectionSpec();
            followComputeRes2Hosts.setName(COMPUTE_RESOURCE_TO_HOSTS);

            SelectionSpec followCluster2Hosts = new SelectionSpec();
            followCluster2Hosts.setName(CLUSTER_TO_HOSTS);

            // Each name here must equal the name set on a TraversalSpec in the returned array; a
            // mismatch leaves the owner's hosts and datastores out of the results.
            resPoolToOwner.getSelectSet().addAll(Arrays.asList(new SelectionSpec[] { followComputeRes2Hosts, followCluster2Hosts }));

            SelectionSpec followHost2Ds = new SelectionSpec();
            followHost2Ds.setName(HOST_TO_DATASTORE);

            TraversalSpec computeResToHosts = new TraversalSpec();
            computeResToHosts.setName(COMPUTE_RESOURCE_TO_HOSTS);
            computeResToHosts.setType(MoType.COMPUTE_RESOURCE.toString());
            computeResToHosts.setPath("host");
            // From a standalone compute resource, follow host and then continue to each host's
            // datastores.
            computeResToHosts.getSelectSet().addAll(Arrays.asList(new SelectionSpec[] { followHost2Ds }));

            TraversalSpec clusterToHosts = new TraversalSpec();
            clusterToHosts.setName(CLUSTER_TO_HOSTS);
            clusterToHosts.setType(MoType.CLUSTER_COMPUTE_RESOURCE.toString());
            clusterToHosts.setPath("host");
            // Same onward step as computeResToHosts but for the cluster type, since a
            // TraversalSpec applies only to objects of its declared type.
            clusterToHosts.getSelectSet().addAll(Arrays.asList(new SelectionSpec[] { followHost2Ds }));

            // Has no select set, so traversal ends at the datastores; they are still reported
            // because getPropertySpec lists the datastore type.
            TraversalSpec hostToDatastores = new TraversalSpec();
            hostToDatastores.setName(HOST_TO_DATASTORE);
            hostToDatastores.setType(MoType.HOST.toString());
            hostToDatastores.setPath(DATASTORE);

            TraversalSpec[] traversalSpecs = { resPoolToOwner, computeResToHosts, clusterToHosts, hostToDatastores };

            return traversalSpecs;
        }

        /**
         * Constructs pool-host DS map from ObjectContent received from vCenter.
         *
         * @param objs ObjectContent retrieved from vCenter which contains information about resource pools and associated hosts and
         * their datastores.
         * @return instance of PoolHostDatastoreMap
         */
        public static PoolHostDatastoreMap constructPoolMap(final ObjectContent[] objs, final IVcSubsystem vc) {
            // Java assert statements run only when assertions are enabled, so without them a null
            // array fails at the loop instead.
            assert objs != null;
            // Map between host MoId and set of datastores mounted on that host
            final Map<String, Set<Datastore>> host2Ds = new HashMap<>();

            // Map between datastore MoId and Set of hosts mounting that datastore
            final Map<String, Set<Host>> ds2Host = new HashMap<>();

            // Map between cluster MoId and Set of hosts part of that cluster
            final Map<String, Set<Host>> owner2Hosts = new HashMap<>();

            // Map between datastore MoId and Datastore object
            final Map<String, Datastore> datastores = new HashMap<>();

            // Map between resource pool MoId and its owner cluster MoId
            final Map<String, String> resPool2Owner = new HashMap<>();

            // Map between host moid and host product version
            final Map<String, String> hostVersions = new HashMap<>();

            // Map between host name and moid
            final Map<String, String> hostName2Moid = new HashMap<>();

            // Dispatches each object by managed object type. Example: pool resgroup-1 owned by
            // cluster domain-c7 with host-10 mounting ds-5 yields resPool2Owner {resgroup-1:
            // domain-c7}, owner2Hosts {domain-c7: {host-10}}, host2Ds {host-10: {ds-5}} and a
            // datastores entry for ds-5.
            for (ObjectContent obj : objs) {
                final ManagedObjectReference objMor = obj.getObj();
                assert obj.getPropSet().size() > 0;
                if (objMor.getType().equals(MoType.RESOURCE_POOL.toString())) {
                    // Depends on owner being the only path requested for resource pools, so it
                    // always sits at index 0.
                    assert obj.getPropSet().get(0).getName().equals(OWNER);
                    ManagedObjectReference ownerMor = (ManagedObjectReference) obj.getPropSet().get(0).getVal();
                    assert ownerMor != null;
                    String owner = ownerMor.getValue();
                    resPool2Owner.put(objMor.getValue(), owner);
                } else if (objMor.getType().equals(MoType.COMPUTE_RESOURCE.toString())
                        || objMor.getType().equals(MoType.CLUSTER_COMPUTE_RESOURCE.toString())) {
                    assert obj.getPropSet().get(0).getName().equals(HOST);
                    final ArrayOfManagedObjectReference hostArray = (ArrayOfManagedObjectReference) obj.getPropSet().get(0)
                            .getVal();
                    final ManagedObjectReference[] hosts = hostArray.getManagedObjectReference().toArray(
                            new ManagedObjectReference[0]);

                    Set<Host> hMoids = new HashSet<>();
                    // Owner host sets hold placeholder Host objects that carry only the MoId, with
                    // null name and version and the fixed values 20 and 0 passed as cores and
                    // powered-on VMs; name and version come from mHostProductVersions and
                    // mHostName2Moid instead.
                    Util.transformObjects(hosts, new Util.Transformable<ManagedObjectReference, Host>() {

                        @Override
                        public Host transform(ManagedObjectReference mor) {
                            return new Host(mor.getValue(),
                                    null, null, 20, 0);
                        }
                    }, hMoids);

                    // A later object with the same owner MoId replaces the earlier set.
                    owner2Hosts.put(objMor.getValue(), hMoids);
                } else if (objMor.getType().equals(MoType.HOST.toString())) {
                    // Construct host to ds map. ObjectContent can return the properties in any order, so
                    // loop through the whole propSet array.
                    Set<Datastore> dsMoids = new HashSet<>();
                    String productVersion = null;
                    String hostName = null;
                    // Host properties may arrive in any order, so every entry is matched by name
                    // rather than by position.
                    for (DynamicProperty prop : (List<DynamicProperty>) obj.getPropSet()) {

                        // get the datastore list mounted on this host.
                        if (prop.getName().equals(DATASTORE)) {
                            ArrayOfManagedObjectReference dsArray = (ArrayOfManagedObjectReference) prop.getVal();
                            ManagedObjectReference[] dsRefs = dsArray.getManagedObjectReference().toArray(
                                    new ManagedObjectReference[0]);
                            // Each datastore reference goes through the two-argument Datastore
                            // constructor, which queries vCenter for name and multiple-host access
                            // per datastore. If that throws CPException, the exception is
                            // swallowed and the transformer returns null for that reference.
                            Util.transformObjects(dsRefs, new Util.Transformable<ManagedObjectReference, Datastore>() {

                                @Override
                                public Datastore transform(ManagedObjectReference mor) {
                                    try {
                                        return new Datastore(mor.getValue(), vc);
                                    } catch (CPException e) { // CHECKSTYLE:OFF
                                        return null;
                                    } // CHECKSTYLE:ON
                                }
                            }, dsMoids);
                            // get host product version
                        } else if (prop.getName().equals(HOST_PRODUCT_VERSION)) {
                            productVersion = (String) prop.getVal();
                            // host name
                        } else if (prop.getName().equals(HOST_NAME)) {
                            hostName = (String) prop.getVal();
                            // Unexpected property found, log warning.
                        } else {
                            mLog.warn("Invalid property: " + prop.getName() + " found");
                        }
                    }
                    // Expected property owned by a host is datastore property.
                    assert dsMoids != null : "Required property " + DATASTORE + " is not found.";
                    assert productVersion != null : "Required property " + HOST_PRODUCT_VERSION + " is not found.";
                    assert hostName != null : "Required property " + HOST_NAME + " is not found.";

                    // Keyed by host MoId, so these entries line up with the owner host sets for
                    // isDatastoreAccessible.
                    host2Ds.put(objMor.getValue(), dsMoids);
                    hostVersions.put(objMor.getValue(), productVersion);
                    // If two hosts report the same name, the one processed later overwrites the
                    // earlier MoId.
                    hostName2Moid.put(hostName, objMor.getValue());

                    // For a datastore, construct the datastore to hosts map from its 'host' property.
                    // ObjectContent can return the properties in any order, so loop through the whole propSet array.
                } else if (objMor.getType().equals(MoType.DATASTORE.toString())) {
                    // These defaults stay in effect when a property is missing; the Datastore
                    // constructor asserts on an empty name or browser.
                    String dsPath = "";
                    String dsMoId = "";
                    String browser = "";
                    boolean multipleHostAccess = false;
                    for (DynamicProperty prop : (List<DynamicProperty>) obj.getPropSet()) {
                        if (prop.getName().equals(DATASTORE_NAME)) {
                            dsPath = (String) prop.getVal();
                        } else if (prop.getName().equals("browser")) {
                            browser = ((ManagedObjectReference) prop.getVal()).getValue();
                        } else if (prop.getName().equals("summary.multipleHostAccess")) {
                            // Unboxes the returned Boolean; a null value here would throw
                            // NullPointerException.
                            multipleHostAccess = (boolean) prop.getVal();
                        } else if (prop.getName().equals(HOST)) {
                            Set<Host> hMoids = new HashSet<>();
                            ArrayOfDatastoreHostMount hostMountArray = (ArrayOfDatastoreHostMount) prop.getVal();
                            Util.transformObjects(hostMountArray.getDatastoreHostMount()
                                    .toArray(new DatastoreHostMount[0]),
                                    new Util.Transformable<DatastoreHostMount, Host>() {

                                        @Override
                                        public Host transform(DatastoreHostMount hostMount) {
                                            // The mount key is the host's managed object
                                            // reference, so its value is the host MoId.
                                            return new Host(hostMount.getKey().getValue(), null,
                                                    null, 20, 0);
                                        }
                                    }, hMoids);
                            // Written only when the host property is present, so getHosts returns
                            // null for a datastore without it.
                            ds2Host.put(objMor.getValue(), hMoids);
                        } else {
                            mLog.warn("Invalid property: " + prop.getName() + " found");
                        }
                    }
                    dsMoId = objMor.getValue();
                    // Uses the constructor that makes no getSingleProperty call, since the name,
                    // browser and access flag were already retrieved.
                    Datastore ds = new Datastore(dsMoId, dsPath, browser, multipleHostAccess, vc);
                    datastores.put(ds.getMoId(), ds);
                } else {
                    // With assertions disabled, objects of other types are silently skipped.
                    assert false : "Invalid obj type encountered: " + objMor.getType();
                }
            }

            return new PoolHostDatastoreMap(resPool2Owner, owner2Hosts, host2Ds, ds2Host, datastores,
                    hostVersions, hostName2Moid);
        }

        /**
         * Gets property filter spec to retrieve the pool, host and datastore mapping from vCenter.
         *
         * @param resourcePools list of pool MoId
         * @return property filter spec.
         */
        public static PropertyFilterSpec getPropertyFilterSpec(Collection<String> resourcePools) {

            // Duplicates are removed first, so each pool gets exactly one ObjectSpec.
            assert resourcePools != null && resourcePools.size() > 0;
            Set<String> uniqueResPools = new HashSet<>();
            uniqueResPools.addAll(resourcePools);
            PropertyFilterSpec spec = new PropertyFilterSpec();

            // Create spec
            PropertySpec[] propSpecs = getPropertySpec();
            // One traversal array is built and shared by every pool's ObjectSpec.
            TraversalSpec[] traversalSpecs = getTraversalSpec();

            spec.getPropSet().addAll(Arrays.asList(propSpecs));

            // Add object spec for each resourcepool.
            List<ObjectSpec> objectSpecList = new ArrayList<>();
            for (String resourcePool : uniqueResPools) {
                objectSpecList.add(getResourcePoolObjSpec(resourcePool, traversalSpecs));
            }
            spec.getObjectSet().addAll(objectSpecList);

            return spec;
        }

        /**
         * A missing key and a value absent from the set both give false.
         */
        private static <K, V> boolean hasValue(Map<K, Set<V>> map, K key, V value) {
            Set<V> values = map.get(key);
            if (values != null && values.contains(value)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Holds information regarding the HostSystem specific to a service (e.g. NFC) from VC.
     */
    public static class HostServiceTicket {

        /**
         * Connection details for one host service: service name, host, port, session id and SSL
         * thumbprint, fixed at construction.
         */
        private final String mService;
        private final String mHost;
        private final int mPort;
        private final String mSessionId;
        private final String mSslThumbprint;

        public HostServiceTicket(String service, String host, int port, String sessionId, String sslThumbprint) {
            // The thumbprint is the only value not checked and may be null or empty; port 0 passes
            // the check.
            assert StringUtils.isNotEmpty(service) : "Service cannot be null.";
            assert StringUtils.isNotEmpty(host) : "host cannot be null.";
            assert StringUtils.isNotEmpty(sessionId) : "session id cannot be null.";
            assert port >= 0 : "Port should be a non-negative integer.";

            mService = service;
            mHost = host;
            mPort = port;
            mSessionId = sessionId;
            mSslThumbprint = sslThumbprint;
        }

        public String getService() {
            return mService;
        }

        public String getHost() {
            return mHost;
        }

        public int getPort() {
            return mPort;
        }

        public String getSessionId() {
            return mSessionId;
        }

        public String getSslThumbprint() {
            return mSslThumbprint;
        }
    }

    public static class DiskLayout {
        private final int mKey;
        private final String[] mDiskFile;

        /**
         * The array is stored as given, so getDiskFile returns the same instance and changes to it
         * are visible here.
         */
        public DiskLayout(int key, String[] diskFile) {
            // Keys must be positive and the file array must hold at least one name; both checks
            // run only with assertions enabled.
            assert key > 0 : "Inavlid device key specified.";
            assert diskFile != null && diskFile.length > 0 : "Invalid array of disk files specified.";

            mKey = key;
            this.mDiskFile = diskFile;
        }

        public int getKey() {
            return mKey;
        }

        public String[] getDiskFile() {
            return mDiskFile;
        }
    }

    /**
     * Abstraction for all files reside in datastore for the VM
     */
    public static class VmFileLayout {
        private final String[] mConfigFiles;
        private final DiskLayout[] mDisk;

        /**
         * Takes both arrays without checks or copies, so either may be null.
         */
        public VmFileLayout(String[] configFiles, DiskLayout[] disk) {
            mConfigFiles = configFiles;
            this.mDisk = disk;
        }

        public DiskLayout[] getDisk() {
            return mDisk;
        }

        public String[] getConfigFiles() {
            return mConfigFiles;
        }
    }

    /**
     * Does not override equals or hashCode, so hash sets of Host compare by identity; two Host
     * objects with the same MoId count as distinct entries.
     */
    public static class Host implements Cacheable {
        private final String moId;
        private final String hostName;
        private final String productVersion;
        private final int numCores;
        private final int poweredOnVms;

        /**
         * No arguments are validated; constructPoolMap passes null for name and version.
         */
        public Host(String moId,
                String hostName, String productVer, int cores, int poweredOnVms) {
            this.moId = moId;
            this.hostName = hostName;
            this.productVersion = productVer;
            this.numCores = cores;
            this.poweredOnVms = poweredOnVms;
        }

        public String getMoId() {
            return moId;
        }

        public String getHostName() {
            return hostName;
        }

        public String getProductVersion() {
            return productVersion;
        }

        public int getCores() {
            return numCores;
        }

        public int getPoweredOnVms() {
            return poweredOnVms;
        }
    }

    public static enum FileType {
        File, Directory, VirtualDisk;
    }

    /**
     * Equality and hash code use the MoId alone, so instances built by different constructors for
     * the same datastore are interchangeable as map keys and set members. Browser MoId, volume
     * type and VMFS version are fetched from IVcSubsystem on first use and cached.
     */
    public static class Datastore implements Cacheable {

        // File System volume type names on VC.
        public static final String FILE_SYSTEM_VOL_VMFS_VC_NAME = "vmfs";
        public static final String FILE_SYSTEM_VOL_NFS_VC_NAME = "nfs";
        public static final String FILE_SYSTEM_VOL_VSAN_VC_NAME = "vsan";
        public static final String FILE_SYSTEM_VOL_CIFS_VC_NAME = "cifs";
        public static final String FILE_SYSTEM_VOL_VFAT_VC_NAME = "vfat";

        private final IVcSubsystem mVcSubsystem;
        /**
         * Not final: the first constructor leaves it unset, and getHostDatastoreBrowserMoId fills
         * it on first call.
         */
        private String mHostDatastoreBrowserMoId;
        /**
         * Guards the lazy browser lookup; each instance has its own lock.
         */
        private final Object mHostDatastoreBrowserLock;
        private final String mMoId;
        private final String mPath;
        private final String mName;
        private final float freeSpaceGB;
        private final boolean mMultipleHostAccess;
        /**
         * UNDEFINED here means not yet resolved, so getFileSysVolumeType queries again each time
         * it is still UNDEFINED.
         */
        private FileSystemVolumeType mFileSystemVolumeType;
        /**
         * Null until getVmfsVersion resolves it, and it stays null for datastores that are not
         * VMFS.
         */
        private String mVmfsVersion;

        // Enum allows internal code using volume type in a type safe way.
        public enum FileSystemVolumeType {
            UNDEFINED,
            VMFS,
            NFS,
            VSAN,
            CIFS,
            VFAT;
        };

        public String getMoId() {
            return mMoId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Datastore)) {
                return false;
            }
            return mMoId.equals(((Datastore) o).mMoId);
        }

        @Override
        public int hashCode() {
            return mMoId.hashCode();
        }

        public String getPath() {
            return mPath;
        }

        public String getName() {
            return mName;
        }

        public float getFreeSpaceInGB() {
            return freeSpaceGB;
        }

        /**
         * Makes up to two vCenter calls on first use: the volume type, then, only for VMFS, the
         * info property cast to VmfsDatastoreInfo. Non-VMFS datastores return null and re-check
         * the type each time unless it is already cached.
         */
        public String getVmfsVersion() throws CPException {
            if (mVmfsVersion == null && getFileSysVolumeType() == FileSystemVolumeType.VMFS) {
                VmfsDatastoreInfo info = (VmfsDatastoreInfo) mVcSubsystem
                        .getSingleProperty(mMoId, MoType.DATASTORE, "info", VmfsDatastoreInfo.class);
                mVmfsVersion = info.getVmfs().getVersion();
            }
            return mVmfsVersion;
        }

        public boolean getMultipleHostAccess() {
            return mMultipleHostAccess;
        }

        /**
         * Init related member fields.
         */
        public Datastore(String moId, IVcSubsystem vc) throws CPVcUnexpectedResultException, CPVcSubsystemException,
                CPVcException {
            // Used where only the MoId is known. It makes two vCenter calls, one for the name and
            // one for summary.multipleHostAccess, and leaves the browser for on-demand lookup.
            Assert.that(StringUtils.isNotEmpty(moId), "Must provide datastore MoId.");
            Assert.notNull(vc, "Vc subsystem cannot be null.");

            mVcSubsystem = vc;
            mMoId = moId;
            mName = mVcSubsystem.datastoreMoIdToName(mMoId);
            mPath = VcUtil.makeDsPathFromDsName(mName);
            freeSpaceGB = 500.0f;
            mHostDatastoreBrowserLock = new Object();
            mFileSystemVolumeType = FileSystemVolumeType.UNDEFINED;

            // Unboxing a null result would throw NullPointerException here.
            mMultipleHostAccess = (boolean) mVcSubsystem.getSingleProperty(moId, MoType.DATASTORE,
                    "summary.multipleHostAccess", Boolean.class);

        }

        /**
         * Used when properties were already retrieved in bulk; name and browser must be non-empty,
         * so the browser is never fetched lazily for these instances.
         */
        public Datastore(String moId, String name, String browserMoId, boolean multipleHostAccess, IVcSubsystem vc) {
            Assert.that(StringUtils.isNotEmpty(moId));
            Assert.that(StringUtils.isNotEmpty(name));
            Assert.that(StringUtils.isNotEmpty(browserMoId));
            Assert.notNull(vc, "VC subsystem is null");

            mVcSubsystem = vc;
            mMoId = moId;
            mName = name;
            mPath = VcUtil.makeDsPathFromDsName(mName);
            freeSpaceGB = 500.0f;
            mHostDatastoreBrowserMoId = browserMoId;
            mMultipleHostAccess = multipleHostAccess;
            mHostDatastoreBrowserLock = new Object();
            mFileSystemVolumeType = FileSystemVolumeType.UNDEFINED;
        }

        // Retrieves host datastore browser on demand to reduce VC calls overhead.
        public String getHostDatastoreBrowserMoId() throws CPException {
            // Checks, locks, then checks again, so a thread that waited on the lock does not query
            // vCenter after another thread has filled the field.
            if (StringUtils.isEmpty(mHostDatastoreBrowserMoId)) {
                synchronized (mHostDatastoreBrowserLock) {
                    if (StringUtils.isEmpty(mHostDatastoreBrowserMoId)) {
                        ManagedObjectReference moRef = (ManagedObjectReference) mVcSubsystem.getSingleProperty(getMoId(),
                                MoType.DATASTORE, "browser", ManagedObjectReference.class);
                        assert (moRef != null && StringUtils.isNotEmpty(moRef.getValue())) :
                                "Unable to get datastore browser for moid  " + getMoId();
                        mHostDatastoreBrowserMoId = moRef.getValue();
                    }
                }
            }
            return mHostDatastoreBrowserMoId;
        }

        // Retrieves datastore volume type on demand to reduce VC calls overhead.
        public FileSystemVolumeType getFileSysVolumeType() throws CPException {

            // Only a still-UNDEFINED type triggers a vCenter call. Example: "VMFS" matches "vmfs"
            // case-insensitively and is cached as VMFS; an unknown or null string matches nothing
            // and leaves UNDEFINED, so the next call asks again.
            if (mFileSystemVolumeType == FileSystemVolumeType.UNDEFINED) {

                String fileSystemVolTypeVcName = mVcSubsystem.getSingleProperty(mMoId, MoType.DATASTORE, "summary.type",
                        String.class);
                if (FILE_SYSTEM_VOL_VMFS_VC_NAME.equalsIgnoreCase(fileSystemVolTypeVcName)) {
                    mFileSystemVolumeType = FileSystemVolumeType.VMFS;
                } else if (FILE_SYSTEM_VOL_NFS_VC_NAME.equalsIgnoreCase(fileSystemVolTypeVcName)) {
                    mFileSystemVolumeType = FileSystemVolumeType.NFS;
                } else if (FILE_SYSTEM_VOL_VSAN_VC_NAME.equalsIgnoreCase(fileSystemVolTypeVcName)) {
                    mFileSystemVolumeType = FileSystemVolumeType.VSAN;
                } else if (FILE_SYSTEM_VOL_CIFS_VC_NAME.equalsIgnoreCase(fileSystemVolTypeVcName)) {
                    mFileSystemVolumeType = FileSystemVolumeType.CIFS;
                } else if (FILE_SYSTEM_VOL_VFAT_VC_NAME.equalsIgnoreCase(fileSystemVolTypeVcName)) {
                    mFileSystemVolumeType = FileSystemVolumeType.VFAT;
                }
            }

            return mFileSystemVolumeType;
        }
    }

    /**
     * A file or directory on a datastore, identified by datacenter MoId, datastore and file name.
     */
    public static class DatastoreFile {
        private final String mFileName;
        private final FileType mFileType;
        private final Datastore mDatastore;
        private final String mDatacenterMoId;

        public DatastoreFile(String datacenterMoId, Datastore datastore, String fileName, FileType type) {
            // Datacenter, datastore and name are checked only when assertions are enabled; the
            // file type is never checked and may be null.
            assert StringUtils.isNotEmpty(datacenterMoId) : "datacenter of file cannot be null.";
            assert datastore != null : "Datastore of file cannot be null.";
            assert StringUtils.isNotEmpty(fileName) : "File cannot be null.";
            mDatacenterMoId = datacenterMoId;
            mDatastore = datastore;
            mFileName = fileName;
            mFileType = type;
        }

        public String getFileName() {
            return mFileName;
        }

        public FileType getDatastoreFileType() {
            return mFileType;
        }

        public Datastore getDatastore() {
            return mDatastore;
        }

        public String getDatacenterMoId() {
            return mDatacenterMoId;
        }
    }

    /**
     * Plain MoId and type pair with no validation; both fields may be null.
     */
    public static class MOR {
        private String moId;
        private String type;

        public MOR(String moId, String type) {
            this.moId = moId;
            this.type = type;
        }

        public String getMoId() {
            return this.moId;
        }

        public String getType() {
            return this.type;
        }
    }
}
