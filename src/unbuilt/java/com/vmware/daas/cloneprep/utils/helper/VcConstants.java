/*
 * Names vSphere managed-object types and their property names as string constants, grouped in
 * nested static classes. MO_ classes pair a type name (TYPE) with property names of that type, and
 * DO_ classes hold property names of data objects reached through those properties. CannedValues
 * and ExtraConfig classes hold fixed values, not property names. At class initialization,
 * nestedProperty joins MO_ and DO_ names with dots into the NESTED_PROP_ paths at the end, such as
 * "runtime.powerState", which can be passed wherever a property path is expected.
 */
package com.vmware.daas.cloneprep.utils.helper;

import com.vmware.vim25.DistributedVirtualPortgroupPortgroupType;

public class VcConstants {
	
	/**
	 * VcHelper.enableMethods passes this as the source identifier of its enableMethods call, next
	 * to the entities and method names it is given.
	 */
	public static final String DISABLE_METHODS_SOURCE_ID = "horizon.daas";
	
	/**
	 * TYPE goes in a ManagedObjectReference or PropertySpec type, while the other fields are path
	 * entries for a PropertySpec path set on that type, as VcHelper.getPropSpec builds.
	 */
	public static class MO_ComputeResource {
		public static final String TYPE = "ComputeResource";
		public static final String resourcePool = "resourcePool";
	}
	
	public static class MO_ClusterComputeResource {
		public static final String TYPE = "ClusterComputeResource";
		/**
		 * VcHelper's cluster2Hosts traversal spec uses this with TYPE to step from a cluster to
		 * its hosts.
		 */
		public static final String host = "host";
	}

	public static class MO_ContainerView {
		public static final String TYPE = "ContainerView";
	}
	
	public static class MO_Datacenter {
		public static final String TYPE = "Datacenter";
		public static final String datastoreFolder = "datastoreFolder";
		public static final String hostFolder = "hostFolder";
		public static final String networkFolder = "networkFolder";
		public static final String vmFolder = "vmFolder";
	}
	
	public static class MO_Datastore {
		public static final String TYPE = "Datastore";
		public static final String browser = "browser";
		public static final String host = "host";
		public static final String summary = "summary";
		public static final String vm = "vm";
	}
	
	public static class MO_EnvironmentBrowser {
		public static final String TYPE = "EnvironmentBrowser";
	}
	
	public static class MO_Folder {
		public static final String TYPE = "Folder";
		public static final String disabledMethod = "disabledMethod";
		public static final String childEntity = "childEntity";
	}

	public static class MO_HostDatastoreBrowser {
		public static final String TYPE = "HostDatastoreBrowser";
	}
	
	public static class MO_HostSystem {
		public static final String TYPE = "HostSystem";
		public static final String config = "config";
		public static final String configManager = "configManager";
		public static final String datastore = "datastore";
		public static final String hardware = "hardware";
		public static final String availableField = "availableField";
		public static final String customValue = "customValue";
		public static final String vm = "vm";
	}

	public static class MO_ListView {
		public static final String TYPE = "ListView";
	}
	
	/**
	 * VcHelper.getCommonPropSpec asks for name and parent on this type, so getInventory without a
	 * PropertySpec returns only these two properties per object.
	 */
	public static class MO_ManagedEntity {
		public static final String TYPE = "ManagedEntity";
		public static final String value = "value";
		public static final String name = "name";
		public static final String parent = "parent";
		public static final String disabledMethod = "disabledMethod";
		public static final String customValue = "customValue";
	}
	
	public static class MO_ManagedObjectView {
		public static final String TYPE = "ManagedObjectView";
		/**
		 * VcHelper's container-view traversal spec follows this path from a ContainerView, which
		 * is how getInventory reaches the objects the view holds.
		 */
		public static final String view = "view";
	}

	public static class MO_Network {
		public static final String TYPE = "Network";
	}
	
	public static class MO_PropertyCollector {
		public static final String TYPE = "PropertyCollector";
	}
	
	public static class MO_ResourcePool {
		public static final String TYPE = "ResourcePool";
		public static final String owner = "owner";
		public static final String resourcePool = "resourcePool";
		public static final String vm = "vm";
	}

	public static class MO_PropertyFilter {
		public static final String TYPE = "PropertyFilter";
	}

	public static class MO_ServiceInstance {
		public static final String TYPE = "ServiceInstance";
	}
	
	public static class MO_SessionManager {
		public static final String TYPE = "SessionManager";
	}
	
	public static class MO_Task {
		public static final String TYPE = "Task";
		public static final String info = "info";
	}
	
	public static class MO_ViewManager {
		public static final String TYPE = "ViewManager";
	}
	
	/**
	 * Names such as config, datastore and vm repeat across classes with the same string value.
	 * Each copy stands for the property of its own type, so pick the one matching the object
	 * queried.
	 */
	public static class MO_VirtualMachine {
		public static final String TYPE = "VirtualMachine";
		public static final String config = "config";
		public static final String datastore = "datastore";
		public static final String environmentBrowser = "environmentBrowser";
		public static final String layout = "layout";
		public static final String resourcePool = "resourcePool";
		public static final String rootSnapshot = "rootSnapshot";
		public static final String runtime = "runtime";
		public static final String snapshot = "snapshot";
		public static final String disabledMethod = "disabledMethod";
		public static final String extraConfig = "extraConfig";
	}
	
	public static class MO_VirtualMachineSnapshot {
		public static final String TYPE = "VirtualMachineSnapshot";
		public static final String config = "config";
	}

	public static class MO_DistributedVirtualPortgroup {
		public static final String TYPE = "DistributedVirtualPortgroup";
		public static final String config = "config";
	}
	
	public static class DO_AboutInfo {
		/**
		 * These are fixed values, not property names, so CannedValues.version ("6.0.0") differs
		 * from the property name version just below.
		 */
		public static class CannedValues {
			public static final String apiVersion = "6.0";
			public static final String productLineId = "vpx";
			public static final String version = "6.0.0";
		}
		public static final String version = "version";
	}
	
	public static class DO_DatastoreSummary {
		public static final String multipleHostAccess = "multipleHostAccess";
		public static final String name = "name";
	}

	public static class DO_Description {
		public static class CannedValues {
			public static final String label_for_system_disk = "Hard disk 1";
		}
	}

	public static class DO_HostConfigInfo {
		public static final String product = "product";
	}
	
	public static class DO_HostCpuInfo {
		public static final String numCpuCores = "numCpuCores";
	}
	
	public static class DO_HostHardwareInfo {
		public static final String cpuInfo = "cpuInfo";
	}

	public static class DO_TaskInfo {
		public static final String error = "error";
		public static final String result = "result";
		public static final String state = "state";
	}
	
	public static class DO_VirtualDevice {
		public static class CannedValues {
			/**
			 * controllerKey is a boxed Integer while key is a primitive int, so code unboxing
			 * controllerKey gets the shown value, not null.
			 */
			public static final Integer controllerKey = 1000;
			public static final int key = 2000;
		}
	}
	
	public static class DO_VirtualDiskFlatVer2BackingInfo {
		public static class CannedValues {
			public static final Boolean thinProvisioned_for_system_disk = Boolean.FALSE;
		}
	}
	
	public static class DO_VirtualHardware {
		public static final String device = "device";
	}
	
	public static class DO_VirtualMachineConfigInfo {
		public static class CannedValues {
			public static final String guestId = "windows7Guest";
			public static final String version = "VM-VERSION";
		}
		/**
		 * The property name guestId lives beside CannedValues.guestId, which holds a value, so the
		 * two must be written out in full to tell them apart.
		 */
		public static final String guestId = "guestId";
		public static final String hardware = "hardware";
	}

	public static class DO_VirtualMachineConfigOption {
		/**
		 * Keys and a value for a VM's extraConfig entries. VcHelper.getVmExtraConfig returns
		 * extraConfig as a key-to-value map in which these keys can be looked up and compared with
		 * value_on.
		 */
		public static class ExtraConfig {
			public static final String key_internalTemplate = "guestinfo.it";
			public static final String key_parentTemplate = "guestinfo.ngaFork";
			public static final String value_on = "1";
		}
		public static class CannedValues {
			public static final String version = "VM-VERSION";
		}
	}
	
	public static class DO_VirtualMachineFileLayout {
		public static final String configFile = "configFile";
	}
	
	public static class DO_VirtualMachineRuntimeInfo {
		public static final String host = "host";
		public static final String powerState = "powerState";
		public static final String quiescedForkParent = "quiescedForkParent";
	}

	public static class DO_DvPortGroup {
		/**
		 * These come from the vim25 enum's toString at initialization of DO_DvPortGroup, so unlike
		 * the other fields they are not compile-time constants. They cannot be switch case labels
		 * and are not inlined into calling classes.
		 */
		public static final String earlyBinding = DistributedVirtualPortgroupPortgroupType.earlyBinding.toString();
		public static final String ephemeral = DistributedVirtualPortgroupPortgroupType.ephemeral.toString();
	}

	/**
	 * Joins the given names in order, each separated by one dot, with none before the first or
	 * after the last. For ("config", "hardware", "device") this gives "config.hardware.device",
	 * and a single name comes back unchanged. No element is checked, so a null one is appended as
	 * the text "null".
	 */
	private static String nestedProperty(String...properties) {
		StringBuilder sb = new StringBuilder();
		for (int c=0; c<properties.length; c++) {
			if (c>0) {
				sb.append(".");
			}
			sb.append(properties[c]);
		}
		return sb.toString();
	}

	/**
	 * Built once when VcConstants is initialized. Every input is a compile-time constant of a
	 * nested class, so the result here is "config.guestId".
	 */
	public static final String NESTED_PROP_config_guestId = nestedProperty(MO_VirtualMachine.config, DO_VirtualMachineConfigInfo.guestId);
	public static final String NESTED_PROP_config_hardware_device = nestedProperty(MO_VirtualMachine.config,
			                                                    DO_VirtualMachineConfigInfo.hardware, DO_VirtualHardware.device);
	/**
	 * Uses the property name DO_AboutInfo.version, not CannedValues.version, giving
	 * "config.product.version" on a HostSystem.
	 */
	public static final String NESTED_PROP_config_product_version = nestedProperty(MO_HostSystem.config, DO_HostConfigInfo.product, DO_AboutInfo.version);
	public static final String NESTED_PROP_hardware_cpuInfo_numCpuCores = nestedProperty(MO_HostSystem.hardware, DO_HostHardwareInfo.cpuInfo, DO_HostCpuInfo.numCpuCores);
	/**
	 * The three Task paths give "info.error", "info.result" and "info.state", which read single
	 * fields of the task's info without fetching the whole TaskInfo.
	 */
	public static final String NESTED_PROP_info_error = nestedProperty(MO_Task.info, DO_TaskInfo.error);
	public static final String NESTED_PROP_info_result = nestedProperty(MO_Task.info, DO_TaskInfo.result);
	public static final String NESTED_PROP_info_state = nestedProperty(MO_Task.info, DO_TaskInfo.state);
	public static final String NESTED_PROP_layout_configFile = nestedProperty(MO_VirtualMachine.layout, DO_VirtualMachineFileLayout.configFile);
	public static final String NESTED_PROP_runtime_host = nestedProperty(MO_VirtualMachine.runtime, DO_VirtualMachineRuntimeInfo.host);
	public static final String NESTED_PROP_runtime_powerState = nestedProperty(MO_VirtualMachine.runtime, DO_VirtualMachineRuntimeInfo.powerState);
	public static final String NESTED_PROP_runtime_quiescedForkParent = nestedProperty(MO_VirtualMachine.runtime, DO_VirtualMachineRuntimeInfo.quiescedForkParent);
	/**
	 * Datastore paths: "summary.multipleHostAccess" and, on the next line, "summary.name".
	 */
	public static final String NESTED_PROP_summary_multipleHostAccess = nestedProperty(MO_Datastore.summary, DO_DatastoreSummary.multipleHostAccess);
	public static final String NESTED_PROP_summary_name = nestedProperty(MO_Datastore.summary, DO_DatastoreSummary.name);
	
}
