/*
 * Process-wide registry mapping each VimClientConfig to an IVapiSubsystem, with padLock guarding
 * the map on every lookup, registration and removal. getVapiSubsystem returns the subsystem
 * already registered for a config. Failing that, it reuses one registered under a config that
 * canVcConnectionBeShared accepts, and otherwise it creates a new VapiSubsystem, which logs in.
 * Unregistering removes the entry but shuts the subsystem down only when just one registered key
 * passes the sharing check. The factory's constructor sets the static profiling info, and
 * getVapiSubsystem asserts it is set.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcProfilingInfo;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class VapiSubsystemFactory {
	private static final Object padLock = new Object();

	/**
	 * Several keys can map to the same subsystem instance when their connections can be shared.
	 */
	private static final Map<VimClientConfig, IVapiSubsystem> vapiSubsystemMap = new HashMap<>();

	private static final Logger log = Logger.getLogger(VapiSubsystemFactory.class);

	private static volatile VapiSubsystemFactory singleton;

	private static VcProfilingInfo profilingInfo;

	/**
	 * Read from ConfigManager once when the class loads; the setter replaces it for every caller.
	 */
	private static TimeSpan vcTaskTimeout = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.VC_TASK_TIMEOUT);

	public VapiSubsystemFactory() {
		// Sets static state from the constructor, so building the factory, for example through
		// getInstance, must happen before getVapiSubsystem or its profiling assertion fails.
		Boolean enableProfiling = (Boolean) ConfigManager.getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
		setProfilingInfo(new VcProfilingInfo(enableProfiling));
	}

	public static VapiSubsystemFactory getInstance() throws CPVapiException {
		// Double-checked locking: the volatile field lets this fast path see a fully constructed
		// instance, and the second check under the lock stops two threads from both creating one.
		if (singleton != null) {
			return singleton;
		}

		synchronized (padLock) {
			if (singleton == null) {
				try {
					// Any failure creating the instance is logged as fatal and rethrown wrapped in
					// CPVapiException.
					singleton = (VapiSubsystemFactory) ClassLoadingUtil.createInstance(VapiSubsystemFactory.class);
				} catch (Exception e) {
					log.fatal("Failed to get VapiSubsystemFactory instance", e);
					throw new CPVapiException(e);
				}
			}
		}

		return singleton;
	}

	public static VcProfilingInfo getProfilingInfo() {
		return profilingInfo;
	}

	public static void setProfilingInfo(VcProfilingInfo value) {
		profilingInfo = value;
	}

	public static TimeSpan getVcTaskTimeout() {
		return vcTaskTimeout;
	}

	public static void setVcTaskTimeout(TimeSpan value) {
		vcTaskTimeout = value;
	}

	static public Collection<IVapiSubsystem> getAllVapiSubsystems() {
		synchronized (padLock) {
			// Copies under the lock so callers get a snapshot; a subsystem shared by several
			// configs appears once per config.
			return Collections.unmodifiableCollection(new ArrayList<>(vapiSubsystemMap.values()));
		}
	}

	public static void unregisterVapiClient(VimClientConfig vimClientConfig) {
		synchronized (padLock) {
			unregisterVapiClientNoLock(vimClientConfig);
		}
	}

	static public void shutdown() {
		synchronized (padLock) {

			// iterate over a copy, since unregistering removes entries from the map
			for (VimClientConfig key : new HashSet<>(vapiSubsystemMap.keySet())) {
				try {
					unregisterVapiClientNoLock(key);
				} catch (Exception ex) {
					log.warn("Unable to shutdown VAPI subsystem: " + vapiSubsystemMap.get(key) + ". Error: "
							+ ex.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("Unable to shutdown VAPI subsystem: " + vapiSubsystemMap.get(key), ex);
					}
				}
			}

			// Clears entries left behind when unregistering threw, for example on the id
			// assertion, before reaching remove.
			vapiSubsystemMap.clear();
		}
	}

	private static void unregisterVapiClientNoLock(VimClientConfig vimClientConfig) {
		// Inside shutdown a failed assertion here is caught and logged, and the loop moves on to
		// the next key.
		Assert.that(StringUtils.isNotEmpty(vimClientConfig.getId()), "VC client Id is null.");

		// An unregistered config is a no-op.
		if (vapiSubsystemMap.containsKey(vimClientConfig)) {
			// Matching keys are counted before this entry is removed, so a count of one means no
			// other registered config shares the connection.
			Set<VimClientConfig> matchingKeys = vapiSubsystemMap.entrySet().stream().map(Map.Entry::getKey)
					.filter(vimClientConfig::canVcConnectionBeShared).collect(Collectors.toSet());

			// if only one entry matches, it implies only one vCenter connection
			// represents the current entry
			if (matchingKeys.size() == 1) {
				// With two or more sharing keys, the subsystem stays running for the others and
				// only this mapping is removed.
				vapiSubsystemMap.get(vimClientConfig).shutdown();
			}

			vapiSubsystemMap.remove(vimClientConfig);
		}
	}

	public IVapiSubsystem getVapiSubsystem(VimClientConfig vimClientConfig) throws CPVapiException {
		// Checked outside the lock; the lookup itself runs under padLock.
		Assert.notNull(getProfilingInfo(), "Profiling element should be set before using VAPI subsystem.");
		synchronized (padLock) {
			return getVapiSubsystemNoLock(vimClientConfig);
		}
	}

	/**
	 * Returns the subsystem registered for the given config, reusing an
	 * existing one whose connection can be shared, or creating a new one.
	 *
	 * @param vimClientConfig
	 * @return the VAPI subsystem for the config
	 * @throws CPVapiException
	 */
	private IVapiSubsystem getVapiSubsystemNoLock(VimClientConfig vimClientConfig) throws CPVapiException {
		Assert.that(StringUtils.isNotEmpty(vimClientConfig.getServiceUrl()), "VC service URL is null.");
		Assert.that(StringUtils.isNotEmpty(vimClientConfig.getUsername()), "Username is null or empty.");
		Assert.that(StringUtils.isNotEmpty(vimClientConfig.getEncryptedPassword()),
				"EncryptedPassword is null or empty.");

		if (!vapiSubsystemMap.containsKey(vimClientConfig)) {

			// When several registered configs can share the connection, findFirst over the HashMap
			// picks whichever comes first in iteration order.
			Optional<IVapiSubsystem> existing = vapiSubsystemMap.entrySet().stream()
					.filter(me -> vimClientConfig.canVcConnectionBeShared(me.getKey())).map(me -> me.getValue())
					.findFirst();

			if (existing.isPresent()) {
				IVapiSubsystem existingVapiSubsystem = existing.get();
				vapiSubsystemMap.put(vimClientConfig, existingVapiSubsystem);
			} else {
				// Constructing a new subsystem logs in while padLock is held, so every other
				// factory call waits for that login.
				IVapiSubsystem vapiSubsystem = new VapiSubsystem(vimClientConfig);
				vapiSubsystemMap.put(vimClientConfig, vapiSubsystem);
			}
		}

		Assert.that(vapiSubsystemMap.containsKey(vimClientConfig));
		IVapiSubsystem vapiSubsystem = vapiSubsystemMap.get(vimClientConfig);
		return vapiSubsystem;
	}
}
