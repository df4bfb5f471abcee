/*
 * Models a vCenter managed object type as a type string plus the property that holds an object's
 * display name, and offers a fixed set of shared constants. getMoRef builds a
 * ManagedObjectReference of the type for a given id. The nested MoTypeIdPair does the reverse,
 * matching a reference's type string against the constants. Equality and hashing go by the type
 * string alone, so two instances with the same string are interchangeable in maps and comparisons.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ManagedObjectReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a managed object type
 *
 */
public class MoType {

   /**
    * Returned by translation of ManagedObjectReference.
    *
    */
   public static class MoTypeIdPair {
      private final MoType moType;
      private final String moId;

      /**
       * Compares the reference's type string against each of the twenty constants in turn; for
       * example, type StoragePod with value p-1 yields DATASTORE_CLUSTER and p-1. An unmatched
       * type is logged at info level and gives null, so callers must check the result. The
       * assertions first reject a null reference, type or value.
       */
      public static MoTypeIdPair fromMoRef(ManagedObjectReference mor) {
         Assert.notNull(mor, "ManagedObjectReference cannot be null");
         Assert.notNull(mor.getType(), "ManagedObjectReference must have a type");
         Assert.notNull(mor.getValue(), "ManagedObjectReference must have a value");
         String id = mor.getValue();
         String morType = mor.getType();

         MoType type = null;
         // StringUtils.equals is case-sensitive, so a type that differs only in case falls through
         // to the null return.
         if (StringUtils.equals(morType, COMPUTE_RESOURCE.toString())) {
            type = COMPUTE_RESOURCE;
         } else if (StringUtils.equals(morType, DATACENTER.toString())) {
            type = DATACENTER;
         } else if (StringUtils.equals(morType, DATASTORE.toString())) {
            type = DATASTORE;
         } else if (StringUtils.equals(morType, DATASTORE_CLUSTER.toString())) {
            type = DATASTORE_CLUSTER;
         } else if (StringUtils.equals(morType, FOLDER.toString())) {
            type = FOLDER;
         } else if (StringUtils.equals(morType, DATASTORE_BROWSER.toString())) {
            type = DATASTORE_BROWSER;
         } else if (StringUtils.equals(morType, MANAGED_ENTITY.toString())) {
            type = MANAGED_ENTITY;
         } else if (StringUtils.equals(morType, RESOURCE_POOL.toString())) {
            type = RESOURCE_POOL;
         } else if (StringUtils.equals(morType, SNAPSHOT.toString())) {
            type = SNAPSHOT;
         } else if (StringUtils.equals(morType, SESSION_MGR.toString())) {
            type = SESSION_MGR;
         } else if (StringUtils.equals(morType, TASK.toString())) {
            type = TASK;
         } else if (StringUtils.equals(morType, VIRTUAL_MACHINE.toString())) {
            type = VIRTUAL_MACHINE;
         } else if (StringUtils.equals(morType, HOST.toString())) {
            type = HOST;
         } else if (StringUtils.equals(morType, ENVIRONMENT_BROWSER.toString())) {
            type = ENVIRONMENT_BROWSER;
         } else if (StringUtils.equals(morType, CLUSTER_COMPUTE_RESOURCE.toString())) {
            type = CLUSTER_COMPUTE_RESOURCE;
         } else if (StringUtils.equals(morType, LIST_VIEW.toString())) {
            type = LIST_VIEW;
         } else if (StringUtils.equals(morType, DVS_PORT_GROUP.toString())) {
            type = DVS_PORT_GROUP;
         } else if (StringUtils.equals(morType, DVS.toString())) {
            type = DVS;
         } else if (StringUtils.equals(morType, OPAQUE_NETWORK.toString())) {
            type = OPAQUE_NETWORK;
         } else if (StringUtils.equals(morType, ALARM.toString())) {
            type = ALARM;
         } else {
            logger.info("Ignoring unsupported Mor Type: " + morType);
            return null;
         }
         return new MoTypeIdPair(type, id);
      }

      /**
       * Private, so pairs are created only by fromMoRef, which always supplies a non-null type.
       */
      private MoTypeIdPair(MoType type, String id) {
         moType = type;
         moId = id;
      }

      public MoType getMoType() {
         return moType;
      }

      public String getMoId() {
         return moId;
      }
   }

   private static final Logger logger = Logger.getLogger(MoType.class);

   /**
    * Each string is the managed object type name carried in references, and it must match what
    * vCenter returns exactly for fromMoRef to recognise it.
    */
   public static final MoType COMPUTE_RESOURCE = new MoType("ComputeResource");
   public static final MoType DATACENTER = new MoType("Datacenter");
   /**
    * Datastore, Task and OpaqueNetwork use the two-argument constructor because their display name
    * lives in a nested property; all other constants read name.
    */
   public static final MoType DATASTORE = new MoType("Datastore", "summary.name");
   public static final MoType DATASTORE_CLUSTER = new MoType("StoragePod");
   public static final MoType FOLDER = new MoType("Folder");
   public static final MoType DATASTORE_BROWSER = new MoType("HostDatastoreBrowser");
   public static final MoType MANAGED_ENTITY = new MoType("ManagedEntity");
   public static final MoType RESOURCE_POOL = new MoType("ResourcePool");
   public static final MoType SNAPSHOT = new MoType("VirtualMachineSnapshot");
   public static final MoType SESSION_MGR = new MoType("SessionManager");
   public static final MoType TASK = new MoType("Task", "info.name");
   public static final MoType VIRTUAL_MACHINE = new MoType("VirtualMachine");
   public static final MoType HOST = new MoType("HostSystem");
   public static final MoType ENVIRONMENT_BROWSER = new MoType("EnvironmentBrowser");
   public static final MoType CLUSTER_COMPUTE_RESOURCE = new MoType("ClusterComputeResource");
   public static final MoType LIST_VIEW = new MoType("ListView");
   public static final MoType DVS_PORT_GROUP = new MoType("DistributedVirtualPortgroup");
   public static final MoType DVS = new MoType("VmwareDistributedVirtualSwitch");
   public static final MoType OPAQUE_NETWORK = new MoType("OpaqueNetwork", "summary.name");
   public static final MoType ALARM = new MoType("Alarm");

   private final String mType; // Mo Type

   /*
    * Most entities has a name. But some have to retrieve from summary. like
    * Task's name is info.name, etc.
    */
   private final String mNameProperty;

   /**
    * Constructor.
    * @param type Managed object type
    */
   private MoType(final String type) {
      mType = type;
      // Default display-name property, used by most types.
      mNameProperty = "name";
   }

   /**
    * Constructor.
    * @param type Managed object type
    * @param nameProperty The property that contains the human-friendly name of the object
    */
   private MoType(final String type, final String nameProperty) {
      mType = type;
      mNameProperty = nameProperty;
   }

   public String getNameProperty() {
      return mNameProperty;
   }

   /**
    * Method gets the ManagedObjectReference for type and moId
    *
    * @param value the managed object reference id of the object
    * @return a managed object reference containing the value and type
    */
   public ManagedObjectReference getMoRef(final String value) {
      // This check runs only when JVM assertions are enabled; otherwise an empty or null id is
      // stored as given.
      assert StringUtils.isNotEmpty(value) : "The MoId should not be null.";

      // A new reference is built on every call, so callers may modify it without affecting the
      // constant.
      final ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(mType);
      mor.setValue(value);
      return mor;
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Returns the raw type string, which fromMoRef and the task constructors compare against a
      // reference's type.
      return mType;
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object obj) {
      boolean ret = false;
      assert mType != null : "Type string cannot be null.";

      if (obj instanceof MoType) {
         final MoType type = (MoType) obj;
         // Equality depends only on the type string; the name property is not compared.
         ret = mType.equals(type.mType);
      }
      return ret;
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      assert mType != null : "Type string cannot be null.";

      // Hashes the same string that equals compares, which keeps the two consistent for map keys.
      return mType.hashCode();
   }
}
