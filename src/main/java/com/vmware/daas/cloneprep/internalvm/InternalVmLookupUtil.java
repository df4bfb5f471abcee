/*
 * Builds, flattens, parses and compares metadata strings that record what an internal VM was made
 * from: master VM, snapshot, domain, disks, CBRC, compute sizes and infrastructure. The static
 * from*Spec methods copy the relevant fields of a priming, provisioning or resync spec into an
 * InternalVmLookupSpec. The getMasterVm* methods turn that lookup spec into a MasterVmProperties,
 * whose basic, extended and infra maps each accept a key once and flatten to sorted key=value
 * pairs joined by '&', optionally URL-encoded. MasterVmProperties.compareTo checks a
 * CPVirtualMachine's stored metadata and actual CPU, memory and cores against those strings.
 * parseMasterVmCoreProperties reads the core fields back out of an encoded string, and
 * workNeededForPriming judges from a finished lookup task whether priming has anything to do.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.InternalVmLookupTask;
import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InternalVmLookupUtil {

  private static final Logger log = Logger.getLogger(InternalVmLookupUtil.class);

  /**
   * Meta data properties of a master VM. Comparable to a CPVirtualMachine, so that an internal VM
   * can be checked against the master VM/snapshot it is expected to be in sync with.
   */
  public static class MasterVmProperties implements Comparable<CPVirtualMachine> {

    /**
     * The key string is what appears in flattened output, and isImageProp marks the three keys
     * (master.uuid, ss.creation-time, ss.id) that flattenImage keeps.
     */
    private enum BasicProperty {
      PROP_MASTER_VM_UUID("master.uuid", true),
      PROP_SS_CREATION_TIME("ss.creation-time", true),
      PROP_SS_ID("ss.id", true),
      PROP_DOMAIN_FQDN("domain.fqdn"),
      PROP_CBRC("cbrc"),
      PROP_SPEC_NAME("spec"),
      PROP_DISKS("disks"),
      PROP_DISK_TYPE("disk.type"),
      PROP_DISK_SIZE("disk.size"),
      PROP_DISK_FORMAT("disk.format"),
      PROP_DISK_GRAIN_SIZE("disk.grain");

      /**
       * Used by toString, so it is both the name written into every flattened basic string and the
       * name parseMasterVmCoreProperties looks up; changing it changes both.
       */
      private final String key;
      // isImageProp: Check if the property is part of image or not.
      // Only the metadata using which the image is generated is the Image's identifier.
      private final boolean isImageProp;

      /**
       * Properties made through this constructor are not image properties, so flattenImage drops
       * them.
       */
      private BasicProperty(String key) {
        this(key, false);
      }

      private BasicProperty(String key, boolean isImageProp) {
        this.key = key;
        this.isImageProp = isImageProp;
      }

      public boolean isImageProp() {
        return isImageProp;
      }

      @Override
      public String toString() {
        return key;
      }
    }

    /**
     * Flattened under name(), so the sorted order is PROP_CORES_PERSOCKET, PROP_CPU,
     * PROP_RAM_IN_MB.
     */
    public enum ExtendedProperty {
      PROP_CPU, PROP_RAM_IN_MB, PROP_CORES_PERSOCKET
    }

    /**
     * Flattened under the enum's default toString, which is its name, giving the sorted order
     * CLONE_DS, RESOURCE_POOL, TIERING_DS.
     */
    public enum InfraProperty {
      RESOURCE_POOL, CLONE_DS, TIERING_DS
    }

    /** Basic, extended and infra meta data properties. */
    private Map<BasicProperty, String> basicProps = new HashMap<BasicProperty, String>();
    /**
     * HashMap iteration order is undefined, which is why each flatten method sorts the key strings
     * before writing them out.
     */
    private Map<ExtendedProperty, String> extProps = new HashMap<ExtendedProperty, String>();
    private Map<InfraProperty, String> infraProps = new HashMap<InfraProperty, String>();

    /**
     * REALM_SEP is used only by flattenAll to join the basic, extended and infra parts; SEP and EQ
     * join entries inside one part; DISK_SEP joins disks inside the bracketed disks value.
     */
    private static final String REALM_SEP = ";";
    private static final String SEP = "&";
    private static final String EQ = "=";
    private static final String DISK_SEP = ",";
    private static final String DISK_PROPS_START = "[";
    private static final String DISK_PROPS_END = "]";
    public static final String DISK_PREFIX = "disk.";

    /**
     * Writes one entry per attachable disk, each a nested basic flattening of disk.* keys, joined
     * by commas in array order and wrapped in brackets under the disks key. For example, one
     * attachable disk with a new size of 20 gives disks=[disk.size=20&disk.type=<type name>]. With
     * no attachable disks the value is [], so the key is present either way.
     */
    private void addAttachableDiskProperties(ProvisioningDiskSpec[] specs, InternalVmType type) {
      Assert.notNull(specs, "DiskSpec cannot be null");
      StringBuilder strb = new StringBuilder();
      int i = 0;
      for (ProvisioningDiskSpec spec : specs) {
        // Disks that are not attachable add nothing, so they never affect metadata matching.
        if (spec.diskType.isAttachable) {
          MasterVmProperties helper = new MasterVmProperties();
          helper.addBasicProperty(BasicProperty.PROP_DISK_TYPE, spec.diskType.name());
          // The size is written only when the spec describes a new disk; otherwise the entry
          // carries just the type.
          if (spec.attachableDiskInfo != null && spec.attachableDiskInfo.newDiskInfo != null) {
            helper.addBasicProperty(BasicProperty.PROP_DISK_SIZE,
                String.valueOf(spec.attachableDiskInfo.newDiskInfo.diskSize));
          }

          // For parent, also store the delta disk format
          if (type == InternalVmType.PARENT && spec.deltaDiskFormat != null
              && spec.deltaDiskFormat.deltaDiskFormat != null) {
            // Format and grain size go in only for PARENT, so the same disk spec flattens
            // differently for parent and other internal VM types.
            helper.addBasicProperty(BasicProperty.PROP_DISK_FORMAT,
                spec.deltaDiskFormat.deltaDiskFormat.name());
            helper.addBasicProperty(BasicProperty.PROP_DISK_GRAIN_SIZE,
                String.valueOf(spec.deltaDiskFormat.grainSize));
          }

          // The post-increment puts a comma before every entry except the first.
          if (i++ > 0) {
            strb.append(DISK_SEP);
          }
          // Unencoded on purpose: flattenBasic encodes the whole basic string later, so encoding
          // here would encode this part twice.
          strb.append(helper.flattenBasic(false));
        }
      }

      addBasicProperty(BasicProperty.PROP_DISKS, DISK_PROPS_START + strb.toString() + DISK_PROPS_END);
    }

    /**
     * Each key may be set once; a second add of the same key trips Assert.that, so callers must
     * not add a key their helper already added.
     */
    private void addBasicProperty(BasicProperty key, String value) {
      Assert.that(!basicProps.containsKey(key), "Property Key: " + key + " was already added.");

      basicProps.put(key, value);
    }

    private void addExtendedProperty(ExtendedProperty key, String value) {
      Assert.that(!extProps.containsKey(key), "Property Key: " + key + " was already added.");

      extProps.put(key, value);
    }

    private void addInfraProperty(InfraProperty key, String value) {
      Assert.that(!infraProps.containsKey(key), "Property Key: " + key + " was already added.");

      infraProps.put(key, value);
    }

    /**
     * Constructs flattened string representation of ALL properties. Format of the output string:
     * Order properties in alphabetical order, flatten them out with '=' between key & prop and '&'
     * between two entries.
     */
    public String flattenAll() {
      // Never URL-encodes, and realms with no entries still leave their separator, so basic
      // entries a=1 with no extended or infra properties flatten to a=1;;.
      boolean encode = false;
      return flattenBasicInternal(encode, false) + REALM_SEP + flattenExtended(encode, null)
          + REALM_SEP + flattenInfra(encode);
    }

    public String flattenBasic() {
      // This encoded form is what compareTo compares with the VM's stored master metadata.
      return flattenBasicInternal(true, false);
    }

    public String flattenBasic(boolean encode) {
      return flattenBasicInternal(encode, false);
    }

    /**
     * Returns: Master Vm's instance UUID.
     */
    public String getMasterUuid() {
      // Null when the UUID was not added.
      return basicProps.get(BasicProperty.PROP_MASTER_VM_UUID);
    }

    /**
     * Returns: Snapshot id.
     */
    public String getSnapshotId() {
      // Null when the properties were built from a snapshot creation time instead of a snapshot
      // id.
      return basicProps.get(BasicProperty.PROP_SS_ID);
    }

    /**
     * Returns: A flattened string representation of image related properties only.<br>
     * The order and values of these properties determines a particular image.
     */
    public String flattenImage() {
      // Only image keys, unencoded, e.g. master.uuid=U&ss.id=S when the snapshot id was used.
      return flattenBasicInternal(false, true);
    }

    /**
     * Constructs flattened string representation of basic properties & disks info. Format of the
     * output string: Order properties in alphabetical order, flatten them out with '=' between key
     * & prop and '&' between two entries.
     */
    private String flattenBasicInternal(boolean encode, boolean isImageOnly) {
      // Keys are sorted as strings, not in enum order, so basic keys come out as cbrc, disks,
      // domain.fqdn, master.uuid, spec, ss.creation-time, ss.id, whichever of them are present.
      List<String> sortedKeyList = new ArrayList<String>();
      // Maps each sorted string back to its enum constant so the value can be read from
      // basicProps.
      Map<String, BasicProperty> rawKeyMap = new HashMap<String, BasicProperty>();

      for (BasicProperty key : basicProps.keySet()) {
        if (isImageOnly && !key.isImageProp()) {
          continue;
        }
        sortedKeyList.add(key.toString());
        rawKeyMap.put(key.toString(), key);
      }

      // Sorting makes equal property sets always produce the same string regardless of HashMap
      // order, which string comparison in compareTo depends on.
      Collections.sort(sortedKeyList);
      StringBuilder strb = new StringBuilder();
      int i = 0;
      for (String rawKey : sortedKeyList) {
        if (i++ > 0) {
          strb.append(SEP);
        }

        // StringBuilder appends a null value as the text null.
        strb.append(rawKey).append(EQ).append(basicProps.get(rawKeyMap.get(rawKey)));
      }

      // URLEncoder also encodes '&', '=' and the disk brackets, so the encoded result is one
      // token; the Java platform always supports UTF-8, so the wrapped exception is not expected
      // in practice.
      if (encode) {
        try {
          return URLEncoder.encode(strb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new CPRuntimeException(e);
        }
      } else {
        return strb.toString();
      }
    }

    /**
     * Constructs flattened string representation of extended properties. Format of the output
     * string: Order properties in alphabetical order, flatten them out with '=' between key & prop
     * and '&' between two entries.
     */
    public String flattenExtended() {
      // Encoded and with every extended key present.
      return flattenExtended(true, null);
    }

    /**
     * Encoded and with one key left out, which lets compareTo compare everything except cores per
     * socket.
     */
    public String flattenExtendedWithout(ExtendedProperty removeKey) {
      return flattenExtended(true, removeKey);
    }

    /**
     * A null removeKey matches no key, so nothing is left out. With CPU 2, RAM 4096 and cores 2
     * the unencoded result is PROP_CORES_PERSOCKET=2&PROP_CPU=2&PROP_RAM_IN_MB=4096; an empty map
     * gives an empty string.
     */
    public String flattenExtended(boolean encode, ExtendedProperty removeKey) {
      List<String> sortedKeyList = new ArrayList<String>();
      Map<String, ExtendedProperty> rawKeyMap = new HashMap<String, ExtendedProperty>();

      for (ExtendedProperty key : extProps.keySet()) {
        if (key == removeKey) {
          continue;
        }
        sortedKeyList.add(key.name());
        rawKeyMap.put(key.name(), key);
      }

      Collections.sort(sortedKeyList);
      StringBuilder strb = new StringBuilder();
      int i = 0;
      for (String rawKey : sortedKeyList) {
        if (i++ > 0) {
          strb.append(SEP);
        }

        strb.append(rawKey).append(EQ).append(extProps.get(rawKeyMap.get(rawKey)));
      }

      if (encode) {
        try {
          return URLEncoder.encode(strb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new CPRuntimeException(e);
        }
      } else {
        return strb.toString();
      }
    }

    /**
     * Constructs flattened string representation of internal infra properties. Format of the output
     * string: Order properties in alphabetical order, flatten them out with '=' between key & prop
     * and '&' between two entries.
     */
    private String flattenInfra(boolean encode) {
      // Same sorting and joining as the other realms; flattenAll calls it with encode false.
      List<String> sortedKeyList = new ArrayList<String>();
      Map<String, InfraProperty> rawKeyMap = new HashMap<String, InfraProperty>();

      for (InfraProperty key : infraProps.keySet()) {
        sortedKeyList.add(key.toString());
        rawKeyMap.put(key.toString(), key);
      }

      Collections.sort(sortedKeyList);
      StringBuilder strb = new StringBuilder();
      int i = 0;
      for (String rawKey : sortedKeyList) {
        if (i++ > 0) {
          strb.append(SEP);
        }

        strb.append(rawKey).append(EQ).append(infraProps.get(rawKeyMap.get(rawKey)));
      }

      if (encode) {
        try {
          return URLEncoder.encode(strb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new CPRuntimeException(e);
        }
      } else {
        return strb.toString();
      }
    }

    /**
     * Creates MasterVmProperties.ExtendedProperties from CPVM & return the flattened by calling the
     * <code>flattenExtended</code> method.
     */
    private static String flattenExtendedPropertiesFromVm(CPVirtualMachine vm,
        ExtendedProperty removeKey) {
      // Builds the actual compute values of the VM in the same encoded format as flattenExtended
      // so the two strings can be compared directly. A null cores value from the VM becomes the
      // text null, so it never matches an expected string that has no cores key or has one; the
      // cores fallback in compareTo handles that case.
      Assert.notNull(vm, "CPVirtualMachine is null");
      MasterVmProperties p = new MasterVmProperties();

      if (ExtendedProperty.PROP_CPU != removeKey) {
        p.addExtendedProperty(ExtendedProperty.PROP_CPU, "" + vm.getNumOfCpu());
      }

      if (ExtendedProperty.PROP_RAM_IN_MB != removeKey) {
        p.addExtendedProperty(ExtendedProperty.PROP_RAM_IN_MB, "" + vm.getMemorySizeInMB());
      }

      if (ExtendedProperty.PROP_CORES_PERSOCKET != removeKey) {
        p.addExtendedProperty(ExtendedProperty.PROP_CORES_PERSOCKET, "" + vm.getCoresPerSocket());
      }

      return p.flattenExtended();
    }

    /**
     * Returns only 0, meaning the VM matches these properties, or -1 for a null VM, unreadable or
     * different basic metadata, or different compute values.
     */
    @Override
    public int compareTo(CPVirtualMachine vm) {

      if (vm == null) {
        return -1;
      }

      String vmFlattenedMetaData = null;
      try {
        // A failure to read the stored metadata is logged and treated as a mismatch instead of
        // being rethrown.
        vmFlattenedMetaData = vm.getMasterMetaData();
      } catch (CPException e) {
        InternalVmLookupUtil.log
            .error("Failed to get flattened meta data from vm: " + vm.getName()
                + ", assume not meta data not equal", e);
        return -1;
      }
      // StringUtils.equals is null-safe, so a VM with no stored metadata simply fails to match.
      if (!StringUtils.equals(flattenBasic(), vmFlattenedMetaData)) {
        return -1;
      }

      /* If meta-data is matching then check for extended properties */
      if (!extProps.isEmpty()) {
        // Extended values are checked only when the expected properties carry some; properties
        // without a compute override match on basic metadata alone.
        if (StringUtils.equals(flattenExtended(),
            flattenExtendedPropertiesFromVm(vm, null))) {
          return 0;
        }

        // Cores per socket differs: still equal if all other extended properties match and both
        // the supplied and the retrieved cores per socket are either unset or 1.
        if (!StringUtils.equals(flattenExtendedWithout(ExtendedProperty.PROP_CORES_PERSOCKET),
            flattenExtendedPropertiesFromVm(vm, ExtendedProperty.PROP_CORES_PERSOCKET))) {
          // CPU or memory differs, so the cores tolerance below does not apply.
          return -1;
        }

        // Only cores per socket differs here, which still counts as a match when both sides mean
        // one core per socket. For example, an override with coresPerSocket 0 leaves the key out,
        // so supplied is null; a VM reporting 1 then returns 0, while a VM reporting 2 returns -1.
        String coresPerSocketSupplied = extProps.get(ExtendedProperty.PROP_CORES_PERSOCKET);
        // Null means the expected properties omitted cores because the override's value was not
        // positive.
        if ((coresPerSocketSupplied != null) && !("1".equals(coresPerSocketSupplied))) {
          return -1;
        }

        Integer coresPerSocketRetrieved = vm.getCoresPerSocket();
        // A null from the VM means it reported no value, which is accepted like 1.
        if ((coresPerSocketRetrieved != null) && (coresPerSocketRetrieved != 1)) {
          return -1;
        }
      }

      // It means the two entities are equal, and hence return 0
      return 0;
    }

    /**
     * Parses the specified metadata
     *
     * @param metaData
     * @return Map of metadata<PropertyName, PropertyValue>
     */
    private static Map<String, String> parseMetaData(String metaData) {
      // Expects an already decoded string. Entries split on the first '=' only, so a value
      // containing '=' stays whole; an entry without '=' is dropped, and a repeated key keeps its
      // last value.
      Map<String, String> propMap = new HashMap<String, String>();

      String[] props = metaData.split(SEP);

      for (String prop : props) {
        String[] entry = prop.split(EQ, 2);
        if (entry.length == 2) {
          propMap.put(entry[0], entry[1]);
        }
      }

      return propMap;
    }

  }

  // Get internal VM lookup spec from ResourcePriming spec
  public static InternalVmLookupSpec fromPrimingSpec(ResourcePrimingSpec primeSpec) {
    // Without a compute override, getMasterVmProperties adds no extended properties for this
    // lookup spec.
    return fromPrimingSpec(primeSpec, null);
  }

  public static InternalVmLookupSpec fromPrimingSpec(
      ResourcePrimingSpec primeSpec, ComputeOverrideSpec computeOrrideSpec) {
    // The domain fqdn is taken from the AD connection id when present, else from the parent
    // domain-join info, else left as the new lookup spec has it.
    Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

    InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();

    lookupSpec.masterVmSpec = primeSpec.masterVmSpec;
    lookupSpec.datastores = primeSpec.storageSpec;
    lookupSpec.resourcePool = primeSpec.computeSpec;
    lookupSpec.cloneDiskSpecs = primeSpec.cloneDiskSpecs;
    lookupSpec.advancedConfig = primeSpec.advancedConfig;
    lookupSpec.computeOrrideSpec = computeOrrideSpec;

    if ((primeSpec.adConnSpec != null) && (primeSpec.adConnSpec.adConnId != null)) {
      lookupSpec.fqdn = primeSpec.adConnSpec.adConnId.fqdn;
    } else if (primeSpec.parentDjoinInfo != null) {
      lookupSpec.fqdn = primeSpec.parentDjoinInfo.fqdn;
    }

    return lookupSpec;
  }

  public static InternalVmLookupSpec fromProvisionSpec(CloneProvisioningSpec provSpec) {
    // Same field mapping as the priming variant, except that the compute override comes from the
    // provisioning spec itself.
    Assert.notNull(provSpec, "CloneProvisioningSpec is null");
    InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();

    lookupSpec.masterVmSpec = provSpec.masterVmSpec;
    lookupSpec.datastores = provSpec.storageSpec;
    lookupSpec.resourcePool = provSpec.computeSpec;
    lookupSpec.cloneDiskSpecs = provSpec.cloneDiskSpecs;
    lookupSpec.computeOrrideSpec = provSpec.computeOrideSpec;
    lookupSpec.advancedConfig = provSpec.advancedConfig;

    if ((provSpec.adConnSpec != null) && (provSpec.adConnSpec.adConnId != null)) {
      lookupSpec.fqdn = provSpec.adConnSpec.adConnId.fqdn;
    } else if (provSpec.parentDjoinInfo != null) {
      lookupSpec.fqdn = provSpec.parentDjoinInfo.fqdn;
    }

    return lookupSpec;
  }

  public static InternalVmLookupSpec fromResyncSpec(CloneResyncSpec resyncSpec) {
    // Uses the resync spec's new master VM spec and its disk specs, so the lookup describes the
    // target image rather than the current one.
    Assert.notNull(resyncSpec, "CloneResyncSpec is null");
    InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();

    lookupSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
    lookupSpec.datastores = resyncSpec.storageSpec;
    lookupSpec.resourcePool = resyncSpec.computeSpec;
    lookupSpec.cloneDiskSpecs = resyncSpec.diskSpecs;
    lookupSpec.computeOrrideSpec = resyncSpec.computeOrideSpec;
    lookupSpec.advancedConfig = resyncSpec.advancedConfig;

    if ((resyncSpec.adConnSpec != null) && (resyncSpec.adConnSpec.adConnId != null)) {
      lookupSpec.fqdn = resyncSpec.adConnSpec.adConnId.fqdn;
    } else if (resyncSpec.parentDjoinInfo != null) {
      lookupSpec.fqdn = resyncSpec.parentDjoinInfo.fqdn;
    }

    return lookupSpec;
  }

  /**
   * Generate meta data properties for master Vm.
   */
  public static MasterVmProperties getMasterVmProperties(IVcSubsystem vcSubsystem,
      InternalVmLookupSpec lookupSpec, InternalVmType type) throws CPException {
    // The instance UUID comes from the spec if set, else from the VM found by managed object id; a
    // missing VM throws CPException before any properties are built.
    CPVirtualMachine masterVm = null;
    String masterInstanceUuid = lookupSpec.masterVmSpec.vmInstanceUuid;

    if (StringUtils.isBlank(masterInstanceUuid)) {
      masterVm = vcSubsystem.getVirtualMachineByMoid(lookupSpec.masterVmSpec.vmMoId);
      if (masterVm == null) {
        throw new CPException(
            "LookupSpec does not contain vmInstanceUuid,and failed to retrieve master VM with moid: "
                + lookupSpec.masterVmSpec.vmMoId);
      }
      masterInstanceUuid = masterVm.getInstanceUuid();
    }

    MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();
    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID,
        masterInstanceUuid);

    // Only one of snapshot id and creation time is added, with the id preferred, so metadata built
    // one way never equals metadata built the other way.
    String snapshotId = lookupSpec.masterVmSpec.snapshotId;
    // If snapshot id is blank we should use snapshot creation time as part of the metadata. Else
    // we should use snapshot-id as part of it.
    if (StringUtils.isBlank(snapshotId)) {
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME,
          "" + lookupSpec.masterVmSpec.snapshotCreateTime);
    } else {
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID, snapshotId);
    }

    // Lowercasing keeps case differences in the domain name from changing the metadata, and a null
    // fqdn still writes domain.fqdn with an empty value.
    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN,
        (lookupSpec.fqdn == null) ? "" : lookupSpec.fqdn.toLowerCase());

    // The customization spec name is recorded only for sysprep, compared case-insensitively; other
    // customization types omit the spec key.
    if ("sysprep".equalsIgnoreCase(lookupSpec.masterVmSpec.customizationType)) {
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SPEC_NAME,
          lookupSpec.masterVmSpec.customizationSpecName);
    }

    // CBRC
    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CBRC,
        "" + lookupSpec.resourcePool.enableCBRC);

    // Disks
    masterVmMetaDataProperties.addAttachableDiskProperties(lookupSpec.cloneDiskSpecs, type);

    // For parent and replica vms, we add vcpu & ram info
    if ((type == InternalVmType.PARENT || type == InternalVmType.REPLICA)
        && (lookupSpec.computeOrrideSpec != null)) {
      // Only PARENT and REPLICA carry CPU and memory, so compareTo checks compute sizes only for
      // those types and only when an override is given.
      masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CPU,
          "" + lookupSpec.computeOrrideSpec.numCPU);
      masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB,
          "" + lookupSpec.computeOrrideSpec.memoryInMB);
      // A cores value of zero or less leaves the key out, which compareTo treats the same as one
      // core per socket.
      if (lookupSpec.computeOrrideSpec.coresPerSocket > 0) {
        masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, ""
            + lookupSpec.computeOrrideSpec.coresPerSocket);
      }
    }

    return masterVmMetaDataProperties;
  }

  /**
   * Starts from the core properties (UUID, snapshot, fqdn) and adds CBRC, compute override values
   * and infrastructure placement, but no disks or spec name, giving the full set that flattenAll
   * writes out. CBRC is added here because the core helper does not set it, so no key is added
   * twice.
   */
  public static MasterVmProperties getMasterVmAllDeploymentProperties(IVcSubsystem vcSubsystem,
      InternalVmLookupSpec lookupSpec) throws CPException {
    MasterVmProperties masterVmMetaDataProperties = getMasterVmCoreProperties(
        vcSubsystem, lookupSpec);

    // CBRC Status
    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CBRC,
        "" + lookupSpec.resourcePool.enableCBRC);

    // Unlike getMasterVmProperties, compute values are added for any lookup, not just parent or
    // replica types.
    if (lookupSpec.computeOrrideSpec != null) {
      masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CPU,
          "" + lookupSpec.computeOrrideSpec.numCPU);
      masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB,
          "" + lookupSpec.computeOrrideSpec.memoryInMB);
      if (lookupSpec.computeOrrideSpec.coresPerSocket > 0) {
        masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, ""
            + lookupSpec.computeOrrideSpec.coresPerSocket);
      }
    }

    masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.RESOURCE_POOL,
        lookupSpec.resourcePool.resourcePoolMoId);

    // Arrays.toString writes the ids in array order as [first, second], so the same datastores in
    // a different order flatten differently; a null array gives null.
    masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.CLONE_DS,
        Arrays.toString(lookupSpec.datastores.cloneDatastoreMoIds));

    // The tiering datastore is optional
    if (StringUtils.isNotBlank(lookupSpec.datastores.tieringDatastoreMoId)) {
      // A blank tiering datastore leaves the key out entirely rather than writing an empty value.
      masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.TIERING_DS,
          lookupSpec.datastores.tieringDatastoreMoId);
    }

    return masterVmMetaDataProperties;
  }

  /**
   * Resolves the UUID like getMasterVmProperties, but when the cached VM has a blank instance UUID
   * it re-adds the VM to the cache synchronously and reads the UUID from the returned object. Only
   * master UUID, snapshot id or creation time, and domain fqdn are set.
   */
  public static MasterVmProperties getMasterVmCoreProperties(IVcSubsystem vcSubsystem,
      InternalVmLookupSpec lookupSpec) throws CPException {
    CPVirtualMachine masterVm = null;
    String masterInstanceUuid = lookupSpec.masterVmSpec.vmInstanceUuid;

    if (StringUtils.isBlank(masterInstanceUuid)) {
      masterVm = vcSubsystem.getVirtualMachineByMoid(lookupSpec.masterVmSpec.vmMoId);
      if (masterVm == null) {
        throw new CPException(
            "LookupSpec does not contain vmInstanceUuid,and failed to retrieve master VM with moid: "
                + lookupSpec.masterVmSpec.vmMoId);
      }
      if (StringUtils.isBlank(masterVm.getInstanceUuid())) {
        // Refresh the master vm in the cache when its instance uuid is missing
        masterVm = vcSubsystem.addVmsToCacheSync(lookupSpec.masterVmSpec.vmMoId);
      }
      masterInstanceUuid = masterVm.getInstanceUuid();
    }

    MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();
    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID,
        masterInstanceUuid);

    String snapshotId = lookupSpec.masterVmSpec.snapshotId;
    // If snapshot id is blank we should use snapshot creation time as part of the metadata. Else
    // we should use snapshot-id as part of it.
    if (StringUtils.isBlank(snapshotId)) {
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME,
          "" + lookupSpec.masterVmSpec.snapshotCreateTime);
    } else {
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID, snapshotId);
    }

    masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN,
        (lookupSpec.fqdn == null) ? "" : lookupSpec.fqdn.toLowerCase());

    return masterVmMetaDataProperties;
  }

  /**
   * Parse the given masterMetaData to retrieve vm uuid, snapshot create time or snapshot id and
   * domain fqdn.
   *
   * @param masterMetaData URL encoded master meta data
   * @throws CPException if the meta data cannot be decoded or parsed
   */
  public static MasterVmProperties parseMasterVmCoreProperties(String masterMetaData)
      throws CPException {
    String decodedMetaData;
    try {
      // Reverses the URL encoding applied by flattenBasic, so the input must be the encoded form;
      // URLDecoder also turns '+' into a space.
      decodedMetaData = URLDecoder.decode(masterMetaData, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      InternalVmLookupUtil.log.error("Corrupted master metadata");
      throw new CPException("Cannot decode masterMetaData " + masterMetaData, e);
    }

    // After decoding, the '&' and '=' separators are visible again and can be split into a
    // key-to-value map.
    Map<String, String> propMap = MasterVmProperties.parseMetaData(decodedMetaData);

    String masterVmUuid = propMap.get(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID.toString());
    String masterVmSSCreateTime = propMap.get(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME.toString());
    String masterVmSnapshotId = propMap.get(MasterVmProperties.BasicProperty.PROP_SS_ID.toString());
    String domainFqdn = propMap.get(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN.toString());

    // A UUID plus at least one of creation time or snapshot id is required; both snapshot fields
    // are kept when both are present, and domain.fqdn is added whether or not it was found, so a
    // missing entry leaves a null value.
    if ((masterVmUuid != null) && ((masterVmSSCreateTime != null) || (masterVmSnapshotId != null))) {
      MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID,
          masterVmUuid);
      if (masterVmSSCreateTime != null) {
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME,
            masterVmSSCreateTime);
      }
      if (masterVmSnapshotId != null) {
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID,
            masterVmSnapshotId);
      }
      masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN,
          domainFqdn);

      return masterVmMetaDataProperties;
    } else {
      InternalVmLookupUtil.log
          .error("Corrupted master metadata. Unable to parse master vms uuid/snapshot creation time or id.");
      throw new CPException("Unable to parse master vms uuid/snapshot createtime or id from "
          + decodedMetaData);
    }
  }

  public static boolean workNeededForPriming(InternalVmLookupTask postExecuteTask,
      boolean isCheckNeedForDebugState) {
    // Defaults createParents to true.
    return workNeededForPriming(postExecuteTask, isCheckNeedForDebugState, true);
  }

  /**
   * Intelligently infer if priming work is needed.
   *
   * @param postExecuteTask
   *          : InternalVmLookupTask
   * @param isCheckNeedForDebugState
   *          : A boolean flag that is just used for guarding against cases where priming work is
   *          not needed but we can double-check for debug purposes.
   * @return boolean
   */
  public static boolean workNeededForPriming(InternalVmLookupTask postExecuteTask,
      boolean isCheckNeedForDebugState, boolean createParents) {
    Assert.notNull(postExecuteTask, "InternalVmLookupTask must be passed in.");

    // The debug flag forces a true result before the task is inspected at all.
    if (isCheckNeedForDebugState) {
      if (InternalVmLookupUtil.log.isDebugEnabled()) {
        InternalVmLookupUtil.log
            .debug("workNeededForPriming is true since isCheckNeedForDebugState is set");
      }
      return true;
    }

    CPVirtualMachine getExistingInternalTemplate = postExecuteTask.getExistingInternalTemplate();
    // With no existing internal template there is nothing to reuse, so priming must run.
    if (getExistingInternalTemplate == null) {
      if (InternalVmLookupUtil.log.isDebugEnabled()) {
        InternalVmLookupUtil.log
            .debug("workNeededForPriming is true since internal template VM does not exist.");
      }
      return true;
    }

    InternalVmViewGenerator.ProposedInternalVmView proposedView = postExecuteTask.getProposedView();
    List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmLink> proposedLinks =
        proposedView.getProposedLinks();
    // Returns true at the first proposed link that reports work for the given createParents flag;
    // later links are not checked, and an empty link list falls through to false.
    for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmLink proposedLink : proposedLinks) {
      if (proposedLink.workNeeded(createParents)) {
        if (InternalVmLookupUtil.log.isDebugEnabled()) {
          InternalVmLookupUtil.log.debug("workNeededForPriming is true for "
              + postExecuteTask.getLogString() + " ProposedView:" + proposedView);
        }
        return true;
      }
    }

    return false;
  }

}
