/*
 * Enumerates the configuration keys that the resource bundle can set, each paired with the dotted
 * name used in the properties file. The constructor registers every constant in a name-to-constant
 * map, so fromKeyName can turn a bundle key back into a constant. toString returns the dotted
 * name, which is what ConfigManager's logs and error messages print. ConfigManager gives each
 * constant its type, default and validator.
 */
package com.vmware.daas.cloneprep.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys to named configuration properties, which are set by name from the configuration
 * resource bundle.
 */
public enum NamedConfigKey implements ConfigKey {
    /**
     * For example, a bundle line activeDirectory.dns.lookup.retry.count=3 sets
     * AD_DNS_LOOKUP_RETRY_COUNT.
     */
    AD_DNS_PROVIDER_URL("activeDirectory.dns.providerUrl"),
    AD_DNS_LOOKUP_RETRY_COUNT("activeDirectory.dns.lookup.retry.count"),
    AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL("activeDirectory.dns.lookup.retry.initial.interval"),
    AD_LDAP_CONNECTION_POOL_INITIAL_SIZE("activeDirectory.ldap.connectionPool.initialSize"),
    AD_LDAP_CONNECTION_POOL_MAX_SIZE("activeDirectory.ldap.connectionPool.maxSize"),
    AD_LDAP_DEFUNCT_CONTEXT_TTL("activeDirectory.ldap.defunctContext.ttl"),
    AD_LDAP_FOLLOW_REFERRALS("activeDirectory.ldap.followReferrals"),
    AD_LDAP_CONNECT_TIMEOUT("activeDirectory.ldap.connect.timeout"),
    AD_LDAP_RESPONSE_TIMEOUT("activeDirectory.ldap.response.timeout"),

    AD_LDAP_KERBEROS_CONFIG_FILE_PATH("activeDirectory.ldap.kerberos.configFilePath"),
	AD_OPERATION_MAX_RETRY_NUM("activeDirectory.operation.maxRetryNum"),
	AD_OPERATION_RETRY_STEP_SEC("activeDirectory.operation.retryStepSec"),

    CP_PROGRESS_UPDATE_TIMEOUT("cloneprep.progress.timeout"),
    CP_PROGRESS_IDLE_EXPIRATION("cloneprep.progress.idle.expiration"),

    CP_ENABLE_PROFILING("cloneprep.profiling.enable"),

    INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL("cloneprep.backgroundJob.sweepInternalVm.wakeup.initialInterval"),
    INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL("cloneprep.backgroundJob.sweepInternalVm.wakeup.interval"),
    INTERNAL_FOLDER_PROTECT_WAKEUP_RATE("cloneprep.backgroundJob.protectInternalFolder.wakeup.rate"),
    PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL("cloneprep.backgroundJob.recoverParentVm.wakeup.initialInterval"),
    PARENT_RECOVER_WAKEUP_INTERVAL("cloneprep.backgroundJob.recoverParentVm.wakeup.interval"),
    MOVE_INTERNAL_VMS_WAKEUP_INTERVAL("cloneprep.backgroundJob.moveInternalVms.wakeup.rate"),

    WFE_MAX_TASKS("cloneprep.workflowengine.maxConcurrentTasks"),
    WFE_MAX_VC_TASKS("cloneprep.workflowengine.maxVcTasks"),
    WFE_WORK_THREAD_COUNT("cloneprep.workflowengine.workerThreadCount"),

    CACHE_REFRESH_WAKEUP_INTERVAL("cloneprep.cache.cacheRefresh.wakeup.interval"),
    CACHE_BASIC_REFRESH_RATE("cloneprep.cache.basicRefreshRate"),
    CACHE_DATASTORE_REFRESH_RATE("cloneprep.cache.datastoreRefreshRate"),
    CACHE_FULL_REFRESH_RATE("cloneprep.cache.fullRefreshRate"),
    CACHE_REFRESH_DATASTORE_STATS("cloneprep.cache.datastoreRefreshStats"),
    VC_TASK_TIMEOUT("cloneprep.vc.task.timeout"),
    INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT("cloneprep.action.internalTemplateCustomizationTimeout"),
    INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT("cloneprep.action.internalTemplatePowerOffTimeout"),
    PARENT_TEMPLATE_QUIESCING_TIMEOUT("cloneprep.action.parentTemplateQuiescingTimeout"),
    REPLICA_VM_CUSTOMIZATION_TIMEOUT("cloneprep.action.replicaVMCustomizationTimeout"),
    REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT("cloneprep.action.replicaVMSysprepCustomizationTimeout"),
    REPLICA_VM_POWER_OFF_TIMEOUT("cloneprep.action.replicaVMPowerOffTimeout"),
    CLONE_CUSTOMIZATION_TIMEOUT("cloneprep.action.cloneCustomizationTimeout"),

    VAPI_ENABLED("cloneprep.vapi.enabled");

    /**
     * A holder class is needed because an enum constructor may not read the enum's own static
     * fields. This map is initialized when the first constructor touches KeyNameToKey, so it
     * exists before any put.
     */
    private static class KeyNameToKey {
        private static final Map<String, NamedConfigKey> keyName2Key =
                new HashMap<String, NamedConfigKey>();
    }

    private final String keyName;

    NamedConfigKey(String keyName) {
        this.keyName = keyName;
        // Two constants sharing a name would overwrite each other here, and fromKeyName would
        // return the later one.
        KeyNameToKey.keyName2Key.put(keyName, this);
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * A NamedConfigKey printed by ConfigManager therefore shows the dotted bundle name rather than
     * the constant name.
     */
    @Override
    public String toString() {
        return getKeyName();
    }

    /**
     * Exact, case-sensitive lookup that returns null for an unknown name, which ConfigManager logs
     * and skips.
     */
    static NamedConfigKey fromKeyName(String keyName) {
        return KeyNameToKey.keyName2Key.get(keyName);
    }
}
