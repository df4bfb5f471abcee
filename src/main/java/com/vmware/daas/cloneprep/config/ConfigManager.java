/*
 * Builds and holds the process-wide set of typed configuration properties. Each initialize call
 * creates a fresh manager and registers every key with a default value and a validator. It then
 * overlays values from a properties resource bundle (named keys) and from the caller's map (public
 * keys), and finally checks that no property is left null. Problems are gathered in the manager's
 * ErrorCollector instead of being thrown, then reported together as one CPConfigurationException,
 * and only a manager that finished with no errors is published as the static instance. getProperty
 * reads from that instance, so initialize must run first, and after clear the instance assertion
 * in getInstance fails.
 */
package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPConfigurationException;
import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.validators.BooleanValidator;
import com.vmware.daas.cloneprep.config.validators.IntegerValidator;
import com.vmware.daas.cloneprep.config.validators.ListValidator;
import com.vmware.daas.cloneprep.config.validators.StringValidator;
import com.vmware.daas.cloneprep.config.validators.TimeSpanValidator;
import com.vmware.vdi.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

import static com.vmware.daas.cloneprep.config.NamedConfigKey.*;
import static com.vmware.daas.cloneprep.config.PublicConfigKey.*;

/**
 * This class is a singleton which manages configuration properties. It supplies methods to
 * initialize the subsystem and gather configured values from a configuration file
 */
public class ConfigManager {

    private static Logger logger = Logger.getLogger(ConfigManager.class);

    /**
     * Names the system property whose value, when set, is a file path to a .properties file read
     * instead of the default bundle on the classpath; the path must end with the suffix below.
     */
    public static final String SYSTEM_PROPERTY_CLONEPREP_CONFIG_BUNDLE_PATH = "cloneprep.config.properties";

    public static final String PROPERTIES_BACKED_RESOURCE_BUNDLE_FILE_NAME_SUFFIX = ".properties";
    /**
     * Base name looked up on this class's own class loader when no custom path is given, so it
     * resolves to cloneprep.properties or a locale variant of it.
     */
    private static final String DEFAULT_CLONEPREP_CONFIG_BUNDLE_NAME = "cloneprep";

    public static final int WFE_MAX_TASKS_DEFAULT_VALUE = -1;
    public static final int WFE_MAX_VC_TASKS_DEFAULT_VALUE = 50;

    public static final int WFE_WORK_THREAD_COUNT_DEFAULT_VALUE = 20;

    private static ConfigManager INSTANCE = null;
    /**
     * Filled once by createProperties and afterwards only updated in place; HashMap iteration
     * order makes the order of verification errors unspecified.
     */
    private final Map<ConfigKey, ConfigProperty<?>> allProperties =
            new HashMap<ConfigKey, ConfigProperty<?>>();

    /**
     * Each manager has its own collector, so errors from a failed initialize do not carry over to
     * the next attempt.
     */
    private final ErrorCollector errorCollector = new ErrorCollector();

    /**
     * Accumulates failures so that one pass reports every bad default, bundle entry and map entry
     * together instead of stopping at the first.
     */
    private static class ErrorCollector {
        private final List<Throwable> causes = new ArrayList<Throwable>();
        private void addCause(Throwable e) {
            causes.add(e);
        }
        private void throwIfNotEmpty() throws CPConfigurationException {
            if (causes.size() > 0) {
                throw new CPConfigurationException(causes);
            }
        }
    }

    /**
     * Initialize the subsystem. This method loads default values of all configuration properties and
     * merges it with values from a resource bundle and a Map, where the latter takes precedence. The
     * method takes optional a map of public properties (backed by enum PublicConfigKey), which is a
     * more structured way to initialize some public configuration properties.
     *
     * Error handling: This method does not require to call {@link ConfigManager#clear()} on
     * error. It's safe to call {@link ConfigManager#initialize(Map)} again after clean up the
     * configurations.
     *
     * @param publicConfigurations The properties map to be loaded.
     *
     * @throws CPConfigurationException. The method collects all parsing errors and throws this
     *             exception with all of them as causes. No assumption about the order of processing
     *             the configurations.
     */
    public static synchronized void initialize(Map<String, String> publicConfigurations)
            throws CPConfigurationException {
        // Re-initializing is allowed: this only logs, then builds a new manager that replaces the
        // current one if it succeeds.
        if (initialized()) {
            logger.info("Service has already been initialized.");
        }

        ConfigManager configManager = new ConfigManager();
        try {
            configManager.createProperties();
            configManager.loadProperties(publicConfigurations);
        } finally {
            // Runs even when an exception escapes the try; if errors were collected, the
            // CPConfigurationException thrown here replaces that exception and skips the
            // assignment below.
            configManager.errorCollector.throwIfNotEmpty();
        }

        // Reached only with no collected errors, so a failed call leaves any previously published
        // instance unchanged.
        INSTANCE = configManager;
    }

    /**
     * Reset the subsystem
     */
    public static synchronized void clear() {
        INSTANCE = null;
    }

    /**
     * Returns true if the subsystem has been initialized
     */
    public static boolean initialized() {
        return INSTANCE != null;
    }

    /**
     * Returns the value for a given configuration property.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProperty(ConfigKey key) {
        // The cast to T is unchecked, so a type mismatch shows up as ClassCastException at the
        // caller; for example, AD_DNS_LOOKUP_RETRY_COUNT holds Integer 5 by default and cannot be
        // assigned to a TimeSpan.
        ConfigProperty<?> property = getInstance().allProperties.get(key);
        Assert.notNull(property, "property " + key.toString() + " is null");

        return (T) property.getValue();
    }

    private static ConfigManager getInstance() {
        Assert.notNull(INSTANCE, "ConfigManager has not been initialized");

        return INSTANCE;
    }

    /**
     * Create all configuration properties used by CLP
     */
    private void createProperties() {
        // Every constant of NamedConfigKey and PublicConfigKey is registered here; a key left out
        // would have no ConfigProperty, and setting it from a source would hit the assertion in
        // setValueFromString. The Java type of each default picks the createProperty overload and,
        // with it, the default validator.
        createProperty(AD_LDAP_CONNECTION_POOL_INITIAL_SIZE, 1);
        createProperty(AD_LDAP_CONNECTION_POOL_MAX_SIZE, 20);
        createProperty(AD_LDAP_DEFUNCT_CONTEXT_TTL, TimeSpan.valueOf("10s"));

        createProperty(AD_LDAP_FOLLOW_REFERRALS, false);

        // The default is validated against this range when it is set, so a default outside 0s to
        // 30s would be recorded as an error and the key left unregistered.
        createProperty(AD_LDAP_CONNECT_TIMEOUT,
                TimeSpan.valueOf("10s"),
                new TimeSpanValidator().setMin("0s").setMax("30s"));

        createProperty(AD_LDAP_RESPONSE_TIMEOUT,
                TimeSpan.valueOf("10s"),
                new TimeSpanValidator().setMin("0s").setMax("30s"));

        createProperty(AD_LDAP_KERBEROS_CONFIG_FILE_PATH, "krb5.conf");
        createProperty(AD_DNS_PROVIDER_URL,
                "dns:");
        createProperty(AD_DNS_LOOKUP_RETRY_COUNT, 5, new IntegerValidator().setMin(0).setMax(10));
        createProperty(AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL,
                TimeSpan.valueOf("2s"), new TimeSpanValidator().setMin("1s").setMax("4s"));
	createProperty(AD_OPERATION_MAX_RETRY_NUM, 5);
	createProperty(AD_OPERATION_RETRY_STEP_SEC, 5);
        createProperty(CP_PROGRESS_UPDATE_TIMEOUT, TimeSpan.valueOf("60s"));
        createProperty(CP_PROGRESS_IDLE_EXPIRATION, TimeSpan.valueOf("3600s"));

        createProperty(CP_ENABLE_PROFILING, new Boolean(true));

        createProperty(INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL, TimeSpan.valueOf("15m"));
        createProperty(INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL, TimeSpan.valueOf("60m"));

        // These int literals box to Integer and select the two-argument Integer overload.
        // MOVE_INTERNAL_VMS_WAKEUP_INTERVAL is an Integer here, unlike the TimeSpan intervals
        // around it, so its bundle value goes through IntegerValidator.
        createProperty(INTERNAL_FOLDER_PROTECT_WAKEUP_RATE, 10);
        createProperty(MOVE_INTERNAL_VMS_WAKEUP_INTERVAL, 10);
        createProperty(PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL, TimeSpan.valueOf("15m"));
        createProperty(PARENT_RECOVER_WAKEUP_INTERVAL, TimeSpan.valueOf("30m"));

        createProperty(CACHE_REFRESH_WAKEUP_INTERVAL, TimeSpan.valueOf("1m"));
        createProperty(CACHE_BASIC_REFRESH_RATE, 3);
        createProperty(CACHE_DATASTORE_REFRESH_RATE, 15);
        createProperty(CACHE_FULL_REFRESH_RATE, 30);
        createProperty(CACHE_REFRESH_DATASTORE_STATS, Boolean.FALSE);

        createProperty(VC_TASK_TIMEOUT, TimeSpan.valueOf("1d"));

        createProperty(INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT, TimeSpan.valueOf("10m"));
        createProperty(INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT, TimeSpan.valueOf("5m"));
        createProperty(PARENT_TEMPLATE_QUIESCING_TIMEOUT, TimeSpan.valueOf("2m"));
        createProperty(REPLICA_VM_POWER_OFF_TIMEOUT, TimeSpan.valueOf("10m"));
        createProperty(REPLICA_VM_CUSTOMIZATION_TIMEOUT, TimeSpan.valueOf("10m"));
        createProperty(REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT, TimeSpan.valueOf("5m"));
        createProperty(CLONE_CUSTOMIZATION_TIMEOUT, TimeSpan.valueOf("10m"));

        // AD_AUTO_GENERATE_KRB5_CONF, AD_REORDER_ON_FAILOVER, KRB5_DISABLE_REFERRALS and
        // TEARDOWN_ON_LAST_VC come from PublicConfigKey and are set from the caller's map, not the
        // bundle.
        createProperty(AD_AUTO_GENERATE_KRB5_CONF, true);
        createProperty(AD_REORDER_ON_FAILOVER, false);
        createProperty(KRB5_DISABLE_REFERRALS, false);

        createProperty(TEARDOWN_ON_LAST_VC, true);

        // WFE_MAX_TASKS_DEFAULT_VALUE is also passed to the validator together with
        // Integer.MAX_VALUE, and 0 is marked invalid, so changing the constant changes what
        // validates as well as the default.
        createProperty(WFE_MAX_TASKS,
                WFE_MAX_TASKS_DEFAULT_VALUE,
                new IntegerValidator(
                        WFE_MAX_TASKS_DEFAULT_VALUE,
                        Integer.MAX_VALUE)
                        .addInvalidValue(0));

        // Same shape, but with a literal -1 as the first argument, so the default of 50 and its
        // validator change independently; 0 is again marked invalid.
        createProperty(WFE_MAX_VC_TASKS,
                WFE_MAX_VC_TASKS_DEFAULT_VALUE,
                new IntegerValidator(
                        -1,
                        Integer.MAX_VALUE)
                        .addInvalidValue(0));

        createProperty(WFE_WORK_THREAD_COUNT,
                WFE_WORK_THREAD_COUNT_DEFAULT_VALUE,
                new IntegerValidator(
                        1,
                        Integer.MAX_VALUE));

        createProperty(VAPI_ENABLED, false);
    }

    /**
     * A second registration of the same key is recorded as an error and the first property is
     * kept.
     */
    private void addProperty(ConfigKey key, ConfigProperty<?> property) {
        if (allProperties.containsKey(key)) {
            errorCollector.addCause(new CPInvalidConfigPropertyException(key.toString(),
                    property,
                    "Property for key " + key.toString() + " is already added"));
        } else {
            allProperties.put(key, property);
        }
    }

    private void createProperty(ConfigKey key, String defaultValue) {
        createProperty(key, defaultValue, null);
    }

    /**
     * A null validator falls back to the type's default validator. The validator is attached
     * before the default, so setValue checks the default; if that throws, addProperty is never
     * reached and the key stays out of allProperties.
     */
    private void createProperty(ConfigKey key, String defaultValue,
            ConfigPropertyValidator<String> validator) {
        try {
            addProperty(key,
                    new ConfigProperty<String>(key)
                            .setValidator(validator == null ? new StringValidator() : validator)
                            .setValue(defaultValue));
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    /**
     * Takes NamedConfigKey, so a PublicConfigKey with an Integer default would need the
     * three-argument form.
     */
    private void createProperty(NamedConfigKey key, Integer defaultValue) {
        createProperty(key, defaultValue, null);
    }

    private void createProperty(ConfigKey key, Integer defaultValue,
            ConfigPropertyValidator<Integer> validator) {
        try {
            addProperty(
                    key,
                    new ConfigProperty<Integer>(key)
                            .setValidator(validator == null ? new IntegerValidator() : validator)
                            .setValue(defaultValue));
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    private void createProperty(ConfigKey key, Boolean defaultValue) {
        createProperty(key, defaultValue, null);
    }

    private void createProperty(ConfigKey key, Boolean defaultValue,
            ConfigPropertyValidator<Boolean> validator) {
        try {
            addProperty(
                    key,
                    new ConfigProperty<Boolean>(key)
                            .setValidator(validator == null ? new BooleanValidator() : validator)
                            .setValue(defaultValue));
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    private void createProperty(ConfigKey key, TimeSpan defaultValue) {
        createProperty(key, defaultValue, null);
    }

    private void createProperty(ConfigKey key, List<String> defaultValule) {
        try {
            addProperty(key,
                    new ConfigProperty<List<String>>(key)
                            .setValidator(new ListValidator())
                            .setValue(defaultValule));
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    private void createProperty(ConfigKey key, TimeSpan defaultValue,
            ConfigPropertyValidator<TimeSpan> validator) {
        try {
            addProperty(
                    key,
                    new ConfigProperty<TimeSpan>(key)
                            .setValidator(validator == null ? new TimeSpanValidator() : validator)
                            .setValue(defaultValue));
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    /**
     * Load configuration properties from a resource bundle and a properties map.
     */
    private void loadProperties(Map<String, String> properties) {
        // The bundle can only set NamedConfigKey entries and the map only PublicConfigKey entries,
        // so neither source overrides the other. A null map is simply skipped. Verification runs
        // last so it sees both defaults and loaded values.
        loadPropertiesFromResourceBundle();
        if (properties != null) {
            loadPublicProperties(properties);
        }
        verifyAllPropertiesAreSet();
    }

    private void loadPropertiesFromResourceBundle() {
        ResourceBundle properties = null;
        String bundleName = null;
        ClassLoader classLoader = null;
        String customConfigBundle = System.getProperty(SYSTEM_PROPERTY_CLONEPREP_CONFIG_BUNDLE_PATH);
        if (customConfigBundle != null) {
            try {
                // For example, conf/custom.properties resolves against the working directory: its
                // parent directory becomes the class loader root and custom becomes the bundle
                // name.
                Path bundlePath = Paths.get(customConfigBundle);
                Path path = bundlePath.toAbsolutePath().getParent();
                String fileName = bundlePath.getFileName().toString();

                // With any other suffix no bundle is read, but loadProperties still applies the
                // caller's map afterwards.
                if (!fileName.endsWith(ConfigManager.PROPERTIES_BACKED_RESOURCE_BUNDLE_FILE_NAME_SUFFIX)) {
                    errorCollector.addCause(new CPConfigurationException("config bundle path must end with \""
                            + ConfigManager.PROPERTIES_BACKED_RESOURCE_BUNDLE_FILE_NAME_SUFFIX + "\""));
                    return;
                }

                bundleName = fileName.substring(0, fileName.lastIndexOf(".properties"));
                path.toUri().toURL();
                // The null parent limits the lookup to that directory plus the bootstrap loader,
                // so a bundle of the same name on the application classpath is not picked up.
                classLoader = new URLClassLoader (
                        new URL[]{path.toUri().toURL()},
                           null);
            } catch (MalformedURLException e) {
                errorCollector.addCause(e);
                return;
            }
        } else {
            bundleName = DEFAULT_CLONEPREP_CONFIG_BUNDLE_NAME;
            classLoader = ConfigManager.class.getClassLoader();
        }
        // TTL_DONT_CACHE keeps the loaded bundle out of ResourceBundle's cache, so each initialize
        // rereads the file and sees edits made since the last call.
        try {
            properties =
                    ResourceBundle.getBundle(bundleName,
                            Locale.getDefault(),
                            classLoader,
                            new ResourceBundle.Control() {
                                @Override
                                public long getTimeToLive(String baseName, Locale locale)
                                {
                                    return ResourceBundle.Control.TTL_DONT_CACHE;
                                }
                            });

        } catch (MissingResourceException e) {
            // A missing bundle is an error, so initialize fails when neither the custom file nor
            // the default bundle can be found.
            errorCollector.addCause(e);
            return;
        }

        Enumeration<String> bundleKeys = properties.getKeys();
        while (bundleKeys.hasMoreElements()) {
            String keyString = bundleKeys.nextElement();
            String value = properties.getString(keyString);
            // Names must match the dotted names in NamedConfigKey exactly; an unknown name only
            // produces a warning, unlike an empty value, which setValueFromString records as an
            // error.
            NamedConfigKey key = NamedConfigKey.fromKeyName(keyString);
            if (key == null) {
                logger.warn("Invalid configuration key '" + keyString + "' ignored");
                continue;
            }
            setValueFromString(key, value);
        }
    }

    private void loadPublicProperties(Map<String, String> properties) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            ConfigKey key = null;
            try {
                // Keys must be exact enum constant names such as TEARDOWN_ON_LAST_VC; an unknown
                // name is recorded and that entry skipped while the loop continues.
                key = PublicConfigKey.fromString(property.getKey());
            } catch (CPInvalidConfigPropertyException e) {
                errorCollector.addCause(e);
            }

            if (key != null) {
                String value = property.getValue();
                setValueFromString(key, value);
            }
        }
    }

    private void setValueFromString(ConfigKey key, String value) {
        // StringUtils.isEmpty is true for both null and the empty string, so such values are
        // errors and leave the default in place; a value made only of spaces still reaches the
        // parser.
        if (StringUtils.isEmpty(value)) {
            errorCollector.addCause(new CPInvalidConfigPropertyException(key.toString(),
                    value,
                    "Value for config property " + key
                    + " is null or empty", null));
            return;
        }

        ConfigProperty<?> property = allProperties.get(key);
        // Holds for every enum key whose default registered without error in createProperties.
        Assert.notNull(property, "ConfigProperty object for " + key.toString() + " does not exist");

        logger.debug("Setting config property " + key.toString() + " to " + value);
        try {
            // On a parse or validation failure the exception is recorded and the property keeps
            // its earlier value, because ConfigProperty assigns only after validation passes.
            property.setValueFromString(value);
        } catch (CPInvalidConfigPropertyException e) {
            errorCollector.addCause(e);
        }
    }

    /**
     * Catches any property whose value is still null after loading; each one becomes a separate
     * error.
     */
    private void verifyAllPropertiesAreSet() {
        for (Map.Entry<ConfigKey, ConfigProperty<?>> entry : allProperties.entrySet()) {
            ConfigProperty<?> property = entry.getValue();
            if (property.getValue() == null) {
                errorCollector.addCause(new CPInvalidConfigPropertyException(entry.getKey().toString(),
                        null,
                        "Value for config property "
                                + entry.getKey().toString() + " is not set", null));
            }

        }
    }
}
