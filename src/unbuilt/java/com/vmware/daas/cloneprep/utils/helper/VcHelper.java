package com.vmware.daas.cloneprep.utils.helper;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InternalVimPortType;
import com.vmware.vim25.InternalVimServiceLocator;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds one login session at a time. Every server call needs a prior connect.
 */
public class VcHelper {

	static Logger log = Logger.getLogger(VcHelper.class);
	
	/**
	 * Used as the ObjectSpec skip flag: false returns the root object itself.
	 */
	public static final boolean INCLUDE_ROOT_OBJECT = false;
	/**
	 * True returns only the objects reached by traversal, not the root.
	 */
	private static final boolean SKIP_ROOT_OBJECT = true;
	
	private InternalVimPortType service;
	private ServiceContent serviceContent;
	private final ManagedObjectReference serviceMor;
	private UserSession session;
	private ManagedObjectReference propCollector;
	private ManagedObjectReference viewManager;
	private ManagedObjectReference rootFolderMor;
	private ManagedObjectReference perfManager;
	private ManagedObjectReference optionManager;
	private List<SnapshotInfo> snapshots = null;
	private ManagedObjectReference taskManager;
	
    public class SnapshotInfo {
    	
    	private String snapshotName;
    	boolean isQuiesced;
    	
    	/**
		 * @return the snapshotName
		 */
		public String getSnapshotName() {
			return snapshotName;
		}

		/**
		 * @param snapshotName the snapshotName to set
		 */
		public void setSnapshotName(String snapshotName) {
			this.snapshotName = snapshotName;
		}

		/**
		 * @return the isQuiesced
		 */
		
		public boolean isQuiesced() {
			return isQuiesced;
		}
		
		/**
		 * @param isQuiesced the isQuiesced to set
		 */
		
		public void setQuiesced(boolean isQuiesced) {
			this.isQuiesced = isQuiesced;
		}
	}
	
	// Sets up the ServiceInstance reference needed to retrieve the service content.
	public VcHelper() {
		// The value is set to the type name, so both fields of the ServiceInstance reference hold
		// the same string.
		this.serviceMor = new ManagedObjectReference();
        this.serviceMor.setType(VcConstants.MO_ServiceInstance.TYPE);
        this.serviceMor.set_value(VcConstants.MO_ServiceInstance.TYPE);
	}
	
	public void connect(String url, String userName, String password) throws Exception {
		// Reconnecting logs out the previous session first. If that logout fails, connect stops.
		if (this.isConnected()) {
			this.disconnect();
		}
        // The socket factory property is JVM-wide and applies to every Axis client in the process.
        this.ignoreCert();
        InternalVimServiceLocator serviceLocator = null;
        // A failed construction is retried once; a second failure propagates.
        try {
            serviceLocator = new InternalVimServiceLocator();
        } catch(Exception e){
        	e.printStackTrace();
            serviceLocator = new InternalVimServiceLocator();
        }
        // Keeps the session cookie, so calls after login stay authenticated.
        serviceLocator.setMaintainSession(true);
        this.service = (InternalVimPortType) serviceLocator.getInternalVimPort(new URL(url));

        // Most VMOMI access goes through the service content.
        this.serviceContent = this.service.retrieveServiceContent(serviceMor);

        // Get the User Session flag so we know when we're authenticated successfully
        this.session = this.service.login(this.serviceContent.getSessionManager(), 
                                          userName, 
                                          password, 
                                          null);
        
        // Most of the time the PropertyCollector is the only one needed, but it doesn't
        // hurt to retrieve other common Managed Object references.
        this.propCollector = this.serviceContent.getPropertyCollector();
        // These references are cached only after a successful login.
        this.viewManager = this.serviceContent.getViewManager();
        this.rootFolderMor = this.serviceContent.getRootFolder();
        this.perfManager = this.serviceContent.getPerfManager();
        this.optionManager = this.serviceContent.getSetting();
        this.taskManager = this.serviceContent.getTaskManager();
	}

    // Uses the standard JSSE socket factory, which checks server certificates against the platform trust store.
    private void ignoreCert(){
    	System.setProperty("org.apache.axis.components.net.SecureSocketFactory",  
    			                "org.apache.axis.components.net.JSSESocketFactory");
    }

    /**
     * True from the moment connect creates the port until disconnect. Session validity is not
     * checked.
     */
    public boolean isConnected() {
    	return this.service != null;
    }
    
    public static ManagedObjectReference buildMor(String type, String moid) {
        ManagedObjectReference retval = new ManagedObjectReference(); 
        retval.setType(type);
        retval.set_value(moid);
        return retval;
    }
	
	/**
	 * Does nothing when not connected. If logout throws, every field keeps its value.
	 */
	public void disconnect() throws Exception {
		if (this.service != null) {
            this.service.logout(this.serviceContent.getSessionManager());
            this.service = null;
            this.serviceContent = null;
            this.session = null;
            this.propCollector = null;
            this.viewManager = null;
		}
	}
	
	/**
	 * @param mor  Managed Object in question
	 * @param customFieldName  Custom Field
	 * @param fieldValue  New value
	 * @throws RuntimeFault
	 * @throws RemoteException
	 */
	public void setCustomValue(ManagedObjectReference mor, 
			                   String customFieldName,
			                   String fieldValue) throws RuntimeFault, RemoteException {
		// Requires a connected helper.
		this.service.setCustomValue(mor, customFieldName, fieldValue);
	}

	private ManagedObjectReference createContainerView(ManagedObjectReference containerMor, 
                                            String[] includeObjectTypes)
            throws RuntimeFault, RemoteException {
        // The view holds matching objects at any depth under the container, not only its direct
        // children.
        boolean recursive = true;
        ManagedObjectReference viewMor = this.service.createContainerView(this.viewManager,
                containerMor,
                includeObjectTypes,
                recursive);
        return viewMor;
    }
    
    /**
     * Reads only name and parent, declared on ManagedEntity.
     */
    public PropertySpec getCommonPropSpec() {
        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(false);
        propSpec.setType(VcConstants.MO_ManagedEntity.TYPE);
        propSpec.setPathSet(new String[] {VcConstants.MO_ManagedEntity.name,
                                          VcConstants.MO_ManagedEntity.parent});
        return propSpec;
    }

    /**
     * Goes from the ContainerView through its view property to the member objects. skip is false,
     * so the members themselves are returned.
     */
    private TraversalSpec getContainerViewTraversalSpec() {
        TraversalSpec spec = new TraversalSpec();
        spec.setName("traverseEntitiesInView");
        spec.setType(VcConstants.MO_ContainerView.TYPE);
        spec.setPath(VcConstants.MO_ManagedObjectView.view);
        spec.setSkip(false);
        return spec;
    }

    private TraversalSpec getCluster2HostsTraversalSpec() {
        TraversalSpec spec = new TraversalSpec();
        spec.setName("cluster2Hosts");
        spec.setType(VcConstants.MO_ClusterComputeResource.TYPE);
        spec.setPath(VcConstants.MO_ClusterComputeResource.host);
        spec.setSkip(Boolean.FALSE);
        return spec;
    }
    
    private ObjectContent[] retrieveObjectContent(ManagedObjectReference rootObject,
    										     boolean skipRootObject,
    		                                     PropertySpec propSpec,
    		                                     SelectionSpec... selSpec)
        throws Exception {
    	return this.retrieveObjectContent(new ManagedObjectReference[]{rootObject}, 
                skipRootObject, 
                new PropertySpec[] {propSpec}, 
                selSpec);
    }

     /**
     * Retrieve property specs of an object based off the traversal specs,
     * property specs, for the given root objects. 
     * 
     * rootObjects (an array of ManagedObjectReference) starting points
     * propSpec (an array of PropertySpec)
     * selSpec (an array of SelectionSpec)
     * return (an array of ObjectContent) object
     */
    public ObjectContent[] retrieveObjectContent(ManagedObjectReference[] rootObjects,
    										     boolean skipRootObject,
    		                                     PropertySpec[] propSpec,
    		                                     SelectionSpec... selSpec)
            throws Exception {
        PropertyFilterSpec spec = new PropertyFilterSpec();
        List<ObjectSpec> objectSpecs = new ArrayList<ObjectSpec>();
        // Every root gets the same skip flag and selection specs. An empty array gives a filter
        // with no object specs.
        for (ManagedObjectReference rootObject : rootObjects) {
        	ObjectSpec objectSpec = new ObjectSpec();
        	objectSpec.setObj(rootObject);
        	objectSpec.setSkip(skipRootObject);
        	objectSpec.setSelectSet(selSpec);
        	objectSpecs.add(objectSpec);
        }
        spec.setPropSet(propSpec);
        spec.setObjectSet(objectSpecs.toArray(new ObjectSpec[objectSpecs.size()]));
        ObjectContent[] objects = this.service.retrieveProperties(this.propCollector, new PropertyFilterSpec[]{spec});
        return objects;
    }

	/** 
     * Convert results from ObjectContent into a HashMap
     */
    public static Map<String, Object> getObjectContentProps(ObjectContent oc) {
    	// A property the server leaves unset is absent from the map. A repeated name keeps the
    	// last value.
    	Map<String, Object> retval = new HashMap<String, Object>();
    	for (DynamicProperty dprop : oc.getPropSet()) {
    		retval.put(dprop.getName(), dprop.getVal());
    	}
    	return retval;
    }
    
    /**
     * Return a PropertySpec object for the specified Managed Object.
     * 
     * @param moType Managed Object Type
     * @param propertyNames properties required for the managed object
     * @return PropertySpec object
     */
    public PropertySpec getPropSpec(String moType, String[] propertyNames) {
        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(false);
        propSpec.setType(moType);
        propSpec.setPathSet(propertyNames);
        return propSpec;
    }
    
    /**
     * Retrieve content for all the managed objects, of specified type, in
     * a container.
     * 
     * @param startFolder         container e.g. rootFolder
     * @param includeObjectTypes  types of MOR e.g. VirtualMachine
     * @param propSpec            properties to collect for each MO e.g. ["name"]
     * @return An array of ObjectContent objects containing properties for
     *         each MO in the container. The MOR is in the "obj" field of ObjectContent
     * @throws Exception
     */
    public ObjectContent[] getInventory(ManagedObjectReference startFolder, String[] includeObjectTypes, 
    		                            PropertySpec propSpec)
        throws Exception {
        // A new view is created on every call. includeObjectTypes limits its members.
        ManagedObjectReference viewMor = this.createContainerView(startFolder, includeObjectTypes);
        // The view itself is skipped, so only its members come back.
        ObjectContent[] objects = this.retrieveObjectContent(viewMor, SKIP_ROOT_OBJECT, propSpec, this.getContainerViewTraversalSpec());
        return objects;
    }
    
    public ObjectContent[] getInventory(ManagedObjectReference startFolder, String[] includeObjectTypes)
            throws Exception {
         return this.getInventory(startFolder, includeObjectTypes, this.getCommonPropSpec());
     }
    
    public ObjectContent retrieveSingleObject(ManagedObjectReference object, 
    		                                  String[] propertyNames) throws Exception {
	    // The root is included and no traversal runs, so only the given object is read, with
	    // properties of its own type.
	    ObjectContent[] objects = this.retrieveObjectContent(object, 
	    		                                             INCLUDE_ROOT_OBJECT, 
	    		                                             this.getPropSpec(object.getType(), propertyNames), 
	    		                                             (SelectionSpec[])null);
	    // A null or empty result becomes an exception instead of a null return.
	    if (objects != null && objects.length > 0) {
	    	return objects[0];
	    }
	    throw new Exception("No objects returned");
    }

    /**
     * Reads the current service content, so it requires a connection.
     */
    public ManagedObjectReference getRootFolder() {
    	return this.serviceContent.getRootFolder();
    }
    
    public void enableMethods(ManagedObjectReference[] entities, String[] methods) throws Exception {
    	// Null or empty input only logs, and nothing is sent to the server.
    	if (entities == null || entities.length == 0 || methods == null || methods.length == 0) {
    		log.info("Null/blank arguments found");
    		return;
    	}
    	// The source id must be the one used when the methods were disabled.
    	this.service.enableMethods(this.getAuthorizationManager(), entities, methods, VcConstants.DISABLE_METHODS_SOURCE_ID);
    }

	public VirtualMachineConfigInfo getVmConfig(String moid) throws Exception {
		ObjectContent obj = this.retrieveSingleObject(VcHelper.buildMor(VcConstants.MO_VirtualMachine.TYPE, moid), new String[] {VcConstants.MO_VirtualMachine.config});
		obj.getObj();
		Map vmProps = VcHelper.getObjectContentProps(obj);
		// Null if the VM reports no config.
		return ((VirtualMachineConfigInfo)vmProps.get(VcConstants.MO_VirtualMachine.config));
	}
	
	public Map<String, String> getVmExtraConfig(String moid) throws Exception {
		Map retval = new HashMap<String, String>();
		VirtualMachineConfigInfo config = this.getVmConfig(moid);
		// A VM without extraConfig yields an empty map. A duplicate key keeps the last value.
		OptionValue[] extraConfig = config.getExtraConfig() != null ? config.getExtraConfig() : new OptionValue[0];
		for (OptionValue attrib: extraConfig) {
			retval.put(attrib.getKey(), attrib.getValue());
		}
		return retval;
	}
	
	public ManagedObjectReference getAuthorizationManager() throws Exception {
		return this.serviceContent.getAuthorizationManager();
	}
	
}
