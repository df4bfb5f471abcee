/*
 * Caches opaque networks by moid, fetching the summary and vm properties plus the core name and
 * parent. A lookup by moid falls back to a basic refresh on a miss. Lookups by network id or
 * datacenter, and the full listing, copy the cache under the read lock and then work on the copy.
 * handleObject does get-or-create under the write lock, then writes the fetched properties onto
 * the object's basic and core parts outside the lock.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NetworkSummary;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OpaqueNetworkSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OpaqueNetworkStore extends ObjectStore {

	private static final Logger logger = Logger.getLogger(OpaqueNetworkStore.class);

   /**
    * Maps each fetched property path to its ON_PROPS entry; its key set is also the basic property
    * list handed to the base constructor.
    */
   private static final Map<String, ON_PROPS> BASIC_PROPS_MAP = new HashMap<String, ON_PROPS>();
   
   private enum ON_PROPS {
       NETWORK_ID("summary", String.class, "networkId", new Util.Transformable<Object, String>() {
          @Override
          public String transform(Object param) {
      			// The summary value is cast to NetworkSummary, and only the opaque subtype carries
      			// a network id. Any other summary yields null, which setAttribute accepts and
      			// writes, leaving networkId null.
      			NetworkSummary networkSummary = (NetworkSummary) param;
      			// If param is not instance of OpaqueNetworkSummary, then it will return null.
      			if (networkSummary instanceof OpaqueNetworkSummary) {
      				OpaqueNetworkSummary opaqueNetworkSummary = (OpaqueNetworkSummary) param;
      				return opaqueNetworkSummary.getOpaqueNetworkId();
      			}
      			// Generic Network Summary/Distributed Virtual Port Group Summary
      			return null;
          }
       }),
       /**
        * The vm property is turned into a Set through Util.MOR_SET_TRANSFORM and stored as vms.
        */
       VMS("vm", Set.class, "vms", Util.MOR_SET_TRANSFORM);
       
       private String val;
       private Class<?> clazz;
       private String propName;
       private Util.Transformable<Object, ?> trans;

       private ON_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
          this.val = val;
          this.clazz = clazz;
          this.propName = propName;
          this.trans = tr;
       }
    }

   static {
     for (final ON_PROPS prop : ON_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
     }
   }

	private final Map<String, CPOpaqueNetwork> moidCache = new HashMap<String, CPOpaqueNetwork>();

	public OpaqueNetworkStore(CacheManager cm) {
		super(cm);
	}

	@Override
    protected Collection<String> getBasicPropsList() {
       return BASIC_PROPS_MAP.keySet();
    }

	public CPOpaqueNetwork getOpaqueNetwork(String onMoid)
			throws CPVcSubsystemException, CPVcException {
		// A miss triggers a basic refresh, which inserts the new object into moidCache through
		// handleObject.
		CPOpaqueNetwork onCO = moidCache.get(onMoid);
		if (onCO == null) {
			onCO = (CPOpaqueNetwork) refreshObject(onMoid, false);
		}
		return onCO;
	}

	/**
	 * Returns the cached opaque network that matches the given network id.
	 * 
	 * @param networkId The network id to match.
	 * @return A cached opaque network or null.
	 */
	public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) {
		Assert.that(StringUtils.isNotEmpty(networkId), "networkId cannot be null.");
		List<CPOpaqueNetwork> ons;
		storeReadLock.lock();
		try {
			// Copying under the read lock lets the scan below run without the lock while
			// handleObject may add entries.
			ons = new ArrayList<CPOpaqueNetwork>(moidCache.values());
		} finally {
			storeReadLock.unlock();
		}
		// Linear scan: the first network whose id matches is returned, and null when none does.
		for (CPOpaqueNetwork on : ons) {
			if (on.getNetworkId().equals(networkId)) {
				return on;
			}
		}
		return null;
	}

	@Override
	protected String getType() {
		return MoType.OPAQUE_NETWORK.toString();
	}

	@Override
	protected CachedObject handleObject(ObjectContent obj) {
		ManagedObjectReference mor = obj.getObj();
		CPOpaqueNetwork onCO = null;

      // Get-or-create runs under the write lock so that two concurrent refreshes of the same moid
      // share one instance. The attribute writes that follow happen after the lock is released.
      storeWriteLock.lock();
      try {
			onCO = moidCache.get(mor.getValue());
			if (onCO == null) {
				onCO = new CPOpaqueNetwork(this, mor.getValue());
				moidCache.put(onCO.getMoid(), onCO);
			}
		} finally {
         storeWriteLock.unlock();
      }
		for (final DynamicProperty dProp : obj.getPropSet()) {
         // Summary and vm go to the basic part; every other property, such as name or parent, goes
         // to the core handling in the base class.
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            ON_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(onCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(onCO, dProp);
         }
      }
		return onCO;
	}

	@Override
    public CachedObject refreshObject(String moid, boolean extended)
			throws CPVcSubsystemException, CPVcException {
		CPOpaqueNetwork on = (CPOpaqueNetwork) refreshObject(MoType.OPAQUE_NETWORK
				.getMoRef(moid), extended);
		// Logs the refreshed network's name and used port count on every refresh.
		logger.info("After Cache refresh for OpaqueNetwork " + on.getName() + ", total of used ports = " +
				on.getNumUsedPorts());
		return on;
	}

	public Set<CPOpaqueNetwork> getAllOpaqueNetworks() {
		storeReadLock.lock();
		try {
			// The returned set is a copy, so callers can iterate it without holding the lock.
			Set<CPOpaqueNetwork> ret = new HashSet<CPOpaqueNetwork>();
			Collection<CPOpaqueNetwork> ons = moidCache.values();
			for (final CPOpaqueNetwork on : ons) {
				ret.add(on);
			}
			return ret;
		} finally {
			storeReadLock.unlock();
		}
	}

	public List<CPOpaqueNetwork> getOpaqueNetworkByDatacenter(String dcMoid)
			throws CPVcSubsystemException, CPVcException {
		List<CPOpaqueNetwork> ret = new ArrayList<CPOpaqueNetwork>();
		List<CPOpaqueNetwork> ons;
		storeReadLock.lock();
		try {
			ons = new ArrayList<CPOpaqueNetwork>(moidCache.values());
		} finally {
			storeReadLock.unlock();
		}
		for (CPOpaqueNetwork on : ons) {
			// StringUtils.equals is null-safe, so a null dcMoid matches networks whose datacenter
			// moid is also null.
			if (StringUtils.equals(dcMoid, on.getDataCenterMoid())) {
				ret.add(on);
			}
		}
		return ret;
	}
}
