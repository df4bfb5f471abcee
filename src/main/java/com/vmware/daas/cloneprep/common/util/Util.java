/*
 * Static helpers for clone preparation. Converters turn managed-object reference lists, string
 * arrays and string flags into moids, sets, booleans and integers. Generic loops transform or
 * search arrays and lists, and one helper waits between retries. Other helpers copy provisioning
 * or resync specs into a ResourcePrimingSpec and map advanced-config entries onto extra-config
 * keys, split into replica and non-replica keys. Machine passwords become AES/CFB cipher text plus
 * a SHA-256 checksum; the Cipher and MessageDigest are lazily created singletons shared by all
 * callers, so every use locks on the instance. Recursive helpers collect datacenter moids under a
 * folder tree and flatten snapshot trees.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CachedObject;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcBaseObject;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Util {
    /**
     * Class-wide logger, used by waitBetweenRetries and generateChecksum; the nested password
     * class keeps its own.
     */
    private static final Logger log = Logger.getLogger(Util.class);

    /**
     * Converts one input into an output type; the shared constants below are stateless, so one
     * instance of each can serve every caller.
     */
    public interface Transformable<T, S> {
        S transform(T input);
    }

    /**
     * Identity conversion that hands back the very same reference it receives.
     */
    private static class NoTransform<T> implements Transformable<T, T> {
        @Override
        public T transform(T param) {
            return param;
        }
    }

    /**
     * The param must be a ManagedObjectReference, or the cast throws ClassCastException; only its
     * value (the moid) is kept and the type is dropped.
     */
    private static class MoidTransform implements Transformable<Object, String> {
        @Override
        public String transform(Object param) {
            ManagedObjectReference mor = (ManagedObjectReference) param;
            return mor.getValue();
        }
    }

    /**
     * Only the text "1" gives true; null, "0", "true" or anything else gives false, and a
     * non-String param throws ClassCastException at the cast.
     */
    private static class BooleanTransform implements Transformable<Object, Boolean> {
        @Override
        public Boolean transform(Object param) {
            String value = (String) param;
            return value != null && value.equalsIgnoreCase("1");
        }
    }

    /**
     * Never throws. Every unusable input maps to null instead of a number.
     */
    private static class IntegerTransform implements Transformable<Object, Integer> {

        @Override
        public Integer transform(Object obj) {
            if (obj == null) {
                return null;
            }

            // Non-String objects, such as an Integer already parsed, are not converted and also
            // yield null.
            if (!(obj instanceof String)) {
                return null;
            }

            String val = (String) obj;
            if (StringUtils.isBlank(val)) {
                return null;
            }
            // Integer.valueOf does not trim, so " 42" fails here and returns null, while "42"
            // gives 42 and "-7" gives -7.
            try {
                return Integer.valueOf(val);
            } catch (NumberFormatException e) {
                return null;
            }

        }

    }

    /**
     * Unlike MorArrayTransform, an empty reference list yields an empty array rather than null;
     * only a null inner list yields null.
     */
    private static class MorTypeIdPairArrayTransform implements Transformable<Object, MoType.MoTypeIdPair[]> {
        @Override
        public MoType.MoTypeIdPair[] transform(Object param) {
            // The param must be a non-null ArrayOfManagedObjectReference, since its list is read
            // right away.
            ArrayOfManagedObjectReference arrayOfMors = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            if (morArray == null) {
                return null;
            }

            int i = 0;
            // The array is sized from the list, and i advances once per element, so every slot is
            // filled in list order.
            MoType.MoTypeIdPair[] moTypeIdPairs = new MoType.MoTypeIdPair[morArray.size()];
            for (ManagedObjectReference mor : morArray) {
                moTypeIdPairs[i++] = MoType.MoTypeIdPair.fromMoRef(mor);
            }
            return moTypeIdPairs;
        }
    }

    /**
     * Both a null and an empty reference list give null, so callers must null-check before using
     * the length.
     */
    private static class MorArrayTransform implements Transformable<Object, String[]> {
        @Override
        public String[] transform(Object param) {
            ArrayOfManagedObjectReference arrayOfMors = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            if (morArray == null || morArray.isEmpty()) {
                return null;
            }
            int i = 0;
            String[] moids = new String[morArray.size()];
            for (ManagedObjectReference mor : morArray) {
                moids[i++] = mor.getValue();
            }
            return moids;
        }
    }

    /**
     * Keeps only the first reference's moid. For a list holding moids "a" then "b" the result is
     * "a", and any later entries are ignored.
     */
    private static class MorArrayStringTransform implements Transformable<Object, String> {
        @Override
        public String transform(Object param) {
            ArrayOfManagedObjectReference arrayOfMors = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();

            if (morArray == null || morArray.isEmpty()) {
                return null;
            }

            return morArray.get(0).getValue();
        }
    }

    /**
     * Duplicate moids collapse into one set entry and list order is lost; an empty list gives an
     * empty set, a null list gives null.
     */
    private static class MorSetTransform implements Transformable<Object, Set<String>> {
        @Override
        public Set<String> transform(Object param) {
            ArrayOfManagedObjectReference arrayOfMors = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();

            if (morArray == null) {
                return null;
            }
            Set<String> moids = morArray.stream().map(item -> item.getValue()).collect(Collectors.toSet());
            return moids;
        }
    }

    /**
     * This is the only array converter that accepts a null param, returning null for it; otherwise
     * the strings are copied into a new array in list order.
     */
    private static class StringArrayTransform implements Transformable<Object, String[]> {
        @Override
        public String[] transform(Object param) {
            ArrayOfString arrayOfStr = (ArrayOfString) param;
            if (arrayOfStr == null) {
                return null;
            }
            return arrayOfStr.getString().toArray(new String[0]);
        }
    }

    /**
     * Typed on Object, so it fits any transformObjects call whose source and target element types
     * are Object.
     */
    public static final NoTransform<Object> NO_TRANSFORM = new NoTransform<>();
    public static final MoidTransform MOID_TRANSFORM = new MoidTransform();
    public static final BooleanTransform BOOLEAN_TRANSFORM = new BooleanTransform();
    public static final IntegerTransform INTEGER_TRANSFORM = new IntegerTransform();
    public static final MorArrayTransform MOR_ARRAY_TRANSFORM = new MorArrayTransform();
    public static final MorArrayStringTransform MOR_ARRAY_STRING_TRANSFORM = new MorArrayStringTransform();
    public static final MorSetTransform MOR_SET_TRANSFORM = new MorSetTransform();
    public static final MorTypeIdPairArrayTransform MOR_TYPE_ID_ARRAY_TRANSFORM = new MorTypeIdPairArrayTransform();
    public static final StringArrayTransform STRING_ARRAY_TRANSFORM = new StringArrayTransform();

    /**
     * Predicate used by findMatching; criterion is the value each element is tested against.
     */
    public interface Finder<T, S> {
        boolean find(T param, S criterion);
    }

    /**
     * Appends exactly one result per element, in array order, and null results are added too;
     * params must be non-null.
     */
    public static <T, S> void transformObjects(T[] params, Transformable<T, S> transformable,
                                               Collection<S> transformed) {
        for (T param : params) {
            transformed.add(transformable.transform(param));
        }
    }

    /**
     * Writes result i into slot i, so transformed must be at least params.length long or an
     * ArrayIndexOutOfBoundsException is thrown partway through.
     */
    public static <T, S> void transformObjects(T[] params, Transformable<T, S> transformable,
                                               S[] transformed) {
        for (int i = 0; i < params.length; ++i) {
            transformed[i] = transformable.transform(params[i]);
        }
    }

    /**
     * Returns the first element, in list order, for which finder returns true; null means either
     * no match or that the matching element was itself null.
     */
    public static <T, S> T findMatching(List<T> params, S s, Finder<T, S> finder) {
        for (T param : params) {
            if (finder.find(param, s)) {
                return param;
            }
        }
        return null;
    }

    /**
     * Array form of the search above, with the same first-match and null rules.
     */
    public static <T, S> T findMatching(T[] params, S s, Finder<T, S> finder) {
        for (T param : params) {
            if (finder.find(param, s)) {
                return param;
            }
        }
        return null;
    }

    /**
     * @param currentTry   Integer starting from 1. currentTry = 3 means this is the 3rd retry.
     * @param fixedDelay   if true, always wait one second
     * @param increaseStep seconds the delay grows by with each retry
     */
    public static void waitBetweenRetries(int currentTry, boolean fixedDelay, int increaseStep) {
        // The delay grows linearly from zero. With increaseStep 2, try 1 waits 0 seconds, try 3
        // waits 4 and try 5 waits 8.
        int delay = (currentTry - 1) * increaseStep;
        // A fixed delay overrides the computed value, so the wait is one second whatever
        // currentTry is.
        if (fixedDelay) {
            delay = 1;
        }
        if (log.isDebugEnabled()) {
            log.debug("Delay step is " + increaseStep + " seconds. Will retry after " + delay +
                    " seconds. The retry number is " + currentTry + ".");
        }
        // Try 1 with a linear delay, or a zero or negative result, skips sleeping entirely.
        if (delay > 0) {
            try {
                TimeUnit.SECONDS.sleep(delay);
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("waitBetweenRetries interrupted. Continuiing");
                }
                // Restores the interrupt flag after the sleep is cut short, so the caller's thread
                // can still see the interruption; the method then returns without waiting the
                // rest.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Linear-delay form; the increaseStep is in seconds.
     */
    public static void waitBetweenRetries(int currentTry, int increaseStep) {
        waitBetweenRetries(currentTry, false, increaseStep);
    }

    /**
     * Every missing piece (spec, map or key) counts as not Linux.
     */
    public static boolean isLinuxVm(AdvancedConfigurationSpec advSpec) {
        if (advSpec == null) {
            return false;
        }
        if (advSpec.configMap == null) {
            return false;
        }
        if (!advSpec.configMap.containsKey("cloneprep.os.linux")) {
            return false;
        }
        // The stored value must be a String or the cast fails; Boolean.valueOf gives true only for
        // "true" in any case, so "yes" or "1" mean not Linux.
        return Boolean.valueOf((String) advSpec.configMap.get("cloneprep.os.linux"));
    }

    /**
     * @return very large number which represents abundent CPU
     */
    public static int getInitialSharesForDynamicTask() {
        return 1000000;
    }

    /**
     * @return total share value for a set of actions
     */
    public static int getTotalShares(Action[] actions) {
        // A null array sums to 0, and null entries are skipped rather than counted.
        if (actions == null) {
            return 0;
        }
        int total = 0;
        for (Action action : actions) {
            if (action != null) {
                total += action.getShares();
            }
        }
        return total;
    }

    /**
     * @return total share value for all set of actions all the tasks.
     */
    public static int getTotalShares(Task[] tasks) throws CPException {
        // Sums each task's own total; getTotalShares on a task may throw CPException, which is
        // passed on unchanged.
        if (tasks == null) {
            return 0;
        }
        int total = 0;
        for (Task task : tasks) {
            if (task != null) {
                total += task.getTotalShares();
            }
        }
        return total;
    }

    public static String getInternalTemplateFolderName() {
        return "ClonePrepInternalTemplateFolder";
    }

    public static String getReplicaVmFolderName() {
        return "ClonePrepReplicaVmFolder";
    }

    public static String getParentVmFolderName() {
        return "ClonePrepParentVmFolder";
    }

    public static String getResyncVmFolderName() {
        return "ClonePrepResyncVmFolder";
    }

    public static String getInternalTemplatePrefix() {
        return "cp-template-";
    }

    /**
     * Gives a distinct name on each call: the fixed template prefix followed by a random
     * 36-character UUID string.
     */
    public static String generateInternalTemplateName() {
        return getInternalTemplatePrefix() + UUID.randomUUID();
    }

    public static String getReplicaVmPrefix() {
        return "cp-replica-";
    }

    /**
     * Looks up the resync folder by its fixed name under the resource pool rpMoid, and returns
     * null when the pool has no such folder.
     */
    public static String getResyncFolderMoId(IVcSubsystem vcSubsystem, String rpMoid) throws CPException {
        String resyncFolderName = Util.getResyncVmFolderName();
        CPFolder resyncFolder = vcSubsystem.getFolderForRPByName(resyncFolderName, rpMoid);

        return resyncFolder == null ? null : resyncFolder.getMoid();
    }

    /**
     * Any prefix, including null, is concatenated as text before a random UUID; null becomes
     * "null".
     */
    public static String generateNameByPrefix(String prefix) {
        return prefix + UUID.randomUUID().toString();
    }

    public static String getParentVmPrefix() {
        return "cp-parent-";
    }

    /**
     * Maps the spec-level format onto the disk-level enum: RedoLog to redoLogFormat, SeSparse to
     * seSparseFormat, Native to nativeFormat. A null diskInfo gives null, and any other enum value
     * throws CPException.
     */
    public static VirtualDisk.DeltaDiskFormat getDeltaDiskFormat(DiskInfo.DeltaDiskFormatInfo diskInfo)
            throws CPException {
        VirtualDisk.DeltaDiskFormat diskFormat = null;
        if (diskInfo != null) {
            switch (diskInfo.deltaDiskFormat) {
                case RedoLog:
                    diskFormat = VirtualDisk.DeltaDiskFormat.redoLogFormat;
                    break;
                case SeSparse:
                    diskFormat = VirtualDisk.DeltaDiskFormat.seSparseFormat;
                    break;
                case Native:
                    diskFormat = VirtualDisk.DeltaDiskFormat.nativeFormat;
                    break;
                default:
                    throw new CPException("Unsupported delta disk format: " + diskInfo.deltaDiskFormat);
            }
        }

        return diskFormat;
    }

    /**
     * Returns the format info of the first OS_PERSISTENT spec as stored, which may itself be null;
     * if no spec has that type, CPException is thrown.
     */
    public static DiskInfo.DeltaDiskFormatInfo getOsDeltaDiskFormatInfo(ProvisioningDiskSpec[] diskSpecs)
            throws CPException {
        Assert.notNull(diskSpecs, "ProvisioningDiskSpec array is null");
        for (ProvisioningDiskSpec spec : diskSpecs) {
            if (spec.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
                return spec.deltaDiskFormat;
            }
        }

        throw new CPException("OS disk spec not found");
    }

    /**
     * Same search as above, but converts the found info through getDeltaDiskFormat, so a null
     * format info on the OS disk yields a null format.
     */
    public static VirtualDisk.DeltaDiskFormat getOsDeltaDiskFormat(ProvisioningDiskSpec[] diskSpecs) throws CPException {
        Assert.notNull(diskSpecs, "ProvisioningDiskSpec array is null");
        for (ProvisioningDiskSpec spec : diskSpecs) {
            if (spec.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
                return getDeltaDiskFormat(spec.deltaDiskFormat);
            }
        }

        throw new CPException("OS disk spec not found");
    }

    public static boolean isSeSparse(DiskInfo.DeltaDiskFormatInfo diskFormatInfo) {
        if (diskFormatInfo == null) {
            // Many APIs do not set the deltaDiskFormat, so a missing one is treated as SeSparse.
            return true;
        }
        return (diskFormatInfo.deltaDiskFormat
                == DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat.SeSparse);
    }

    /**
     * Field assignments share references, so arrays and sub-specs are shared with cloneSpec and
     * later changes to one show in the other.
     */
    public static ResourcePrimingSpec toPrimingSpec(CloneProvisioningSpec cloneSpec) {
        Assert.notNull(cloneSpec, "Cannot convert to ResourcePrimingSpec as the input CloneProvisioningSpec is null");
        ResourcePrimingSpec primeSpec = new ResourcePrimingSpec();
        // Copy over the common spec
        primeSpec.advancedConfig = cloneSpec.advancedConfig;
        primeSpec.cloneDiskSpecs = cloneSpec.cloneDiskSpecs;
        primeSpec.cloneProfileId = cloneSpec.cloneProfileId;
        primeSpec.computeSpec = cloneSpec.computeSpec;
        primeSpec.masterVmSpec = cloneSpec.masterVmSpec;
        primeSpec.replicaProfileId = cloneSpec.replicaProfileId;
        primeSpec.storageSpec = cloneSpec.storageSpec;
        primeSpec.vcConnSpec = cloneSpec.vcConnSpec;
        primeSpec.adConnSpec = cloneSpec.adConnSpec;

        // convert individual pieces
        primeSpec.computeOrideSpecs = cloneSpec.computeOrideSpec == null ? null :
                new ComputeOverrideSpec[]{cloneSpec.computeOrideSpec};
        primeSpec.parentDjoinInfo = cloneSpec.parentDjoinInfo;
        primeSpec.itMachineName = cloneSpec.itMachineName;
        primeSpec.networkSpecs = cloneSpec.networkSpecs;

        return primeSpec;
    }

    /**
     * Resync field names differ from the priming ones: diskSpecs feeds cloneDiskSpecs and
     * newMasterVmSpec feeds masterVmSpec; all values are shared references as above.
     */
    public static ResourcePrimingSpec toPrimingSpec(CloneResyncSpec cloneResyncSpec) {
        Assert.notNull(cloneResyncSpec, "Cannot convert to ResourcePrimingSpec as the input CloneResyncSpec is null");
        ResourcePrimingSpec primeSpec = new ResourcePrimingSpec();

        // Copy common info
        primeSpec.advancedConfig = cloneResyncSpec.advancedConfig;
        primeSpec.cloneDiskSpecs =  cloneResyncSpec.diskSpecs;
        primeSpec.cloneProfileId = cloneResyncSpec.cloneProfileId;
        primeSpec.computeSpec = cloneResyncSpec.computeSpec;
        primeSpec.masterVmSpec = cloneResyncSpec.newMasterVmSpec;
        primeSpec.replicaProfileId = cloneResyncSpec.replicaProfileId;
        primeSpec.storageSpec = cloneResyncSpec.storageSpec;
        primeSpec.vcConnSpec = cloneResyncSpec.vcConnSpec;
        primeSpec.adConnSpec = cloneResyncSpec.adConnSpec;
        // convert individual pieces
        primeSpec.computeOrideSpecs = cloneResyncSpec.computeOrideSpec == null ? null :
                new ComputeOverrideSpec[]{cloneResyncSpec.computeOrideSpec};
        primeSpec.parentDjoinInfo = cloneResyncSpec.parentDjoinInfo;
        primeSpec.itMachineName = cloneResyncSpec.itMachineName;
        primeSpec.networkSpecs = cloneResyncSpec.networkSpecs;

        return primeSpec;
    }

    /**
     * True only if "devices.hotplug" is present and equals "true" ignoring case. A missing, empty
     * or other value gives false.
     */
    public static boolean isHotplugFlipped(Map<String, String> advConfig) {
        if (advConfig == null || advConfig.isEmpty()) {
            return false;
        }
        String hotplug = advConfig.get("devices.hotplug");
        if (StringUtils.isNotEmpty(hotplug)) {
            return Boolean.valueOf(hotplug);
        }
        return false;
    }

    /**
     * Always returns a new, mutable map and never null; it holds at most the one MACHINE_ID entry,
     * read from advConfig under that key's toString form.
     */
    public static Map<VcConstants.ExtraConfigKey, String> getMachineIdXConfig(Map<String, String> advConfig) {
        Map<VcConstants.ExtraConfigKey, String> xconfigs = new HashMap<>();
        if (advConfig == null || advConfig.isEmpty()) {
            return xconfigs;
        }
        String machineId = advConfig.get(VcConstants.ExtraConfigKey.MACHINE_ID.toString());
        if (StringUtils.isNotEmpty(machineId)) {
            xconfigs.put(VcConstants.ExtraConfigKey.MACHINE_ID, machineId);
        }
        return xconfigs;
    }

    /**
     * The merge is done in place: override entries are put into base itself, replacing equal keys.
     * If only oride is given, that same map is returned rather than a copy.
     */
    public static Map<String, String> mergeMaps(Map<String, String> base, Map<String, String> oride) {
        if (base == null && oride == null) {
            return null;
        }
        if (base == null && oride != null) {
            return oride;
        }
        if (base != null && oride != null) {
            base.putAll(oride);
        }
        return base;
    }

    /**
     * Every ExtraConfigKey lands in exactly one of these two maps, keyed by its toString value;
     * both are filled once in the static block below and used for lookups by name.
     */
    public static final Map<String, VcConstants.ExtraConfigKey> nonReplicaXConfigKeyMap;
    public static final Map<String, VcConstants.ExtraConfigKey> replicaXConfigKeyMap;
    static {
        nonReplicaXConfigKeyMap = new HashMap<>();
        replicaXConfigKeyMap = new HashMap<>();
        VcConstants.ExtraConfigKey[] keys = VcConstants.ExtraConfigKey.values();
        for (VcConstants.ExtraConfigKey key : keys) {
            // The split depends on isReplicaProp alone, so a key moves between the maps only if
            // that flag changes.
            if (key.isReplicaProp()) {
                replicaXConfigKeyMap.put(key.toString(), key);
            } else {
                nonReplicaXConfigKeyMap.put(key.toString(), key);
            }
        }
    }

    /**
     * Convert map to xconfigs without replica properties. Replica properties are only needed
     * in xconfig when creating a replica.
     */
    public static Map<VcConstants.ExtraConfigKey, String> toExtraConfigs(Map<String, String> map) {
        Map<VcConstants.ExtraConfigKey, String> xconfigs = new HashMap<>();
        if (map == null || map.isEmpty()) {
            return xconfigs;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Names that are not non-replica keys, including every replica key, are silently
            // dropped. For example, an entry whose name matches no key contributes nothing.
            VcConstants.ExtraConfigKey key = nonReplicaXConfigKeyMap.get(entry.getKey());
            if (key != null) {
                // A null value is stored as the empty string, so each recognised key always maps
                // to a non-null value.
                xconfigs.put(key, (entry.getValue() ==  null) ? "" : entry.getValue());
            }
        }
        return xconfigs;
    }

    /**
     * For replica creation, we will need xconfig for replica properties.
     */
    public static Map<VcConstants.ExtraConfigKey, String> toExtraConfigsForReplica(Map<String, String> map) {
        Map<VcConstants.ExtraConfigKey, String> xconfigs = new HashMap<>();
        if (map == null || map.isEmpty()) {
            return xconfigs;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Same conversion as toExtraConfigs, but only names of replica keys are kept, so the
            // two results never share a key.
            VcConstants.ExtraConfigKey key = replicaXConfigKeyMap.get(entry.getKey());
            if (key != null) {
                xconfigs.put(key, (entry.getValue() ==  null) ? "" : entry.getValue());
            }
        }
        return xconfigs;
    }

    /**
     * Lazily built and shared by all threads; volatile plus the double check below means it is
     * created once and seen fully built by every reader.
     */
    private static volatile Cipher passwordCipher = null;
    private static Object cipherLock = new Object();
    /**
     * The returned Cipher is the single shared instance, so callers must hold its monitor across
     * init and doFinal, as the password code does.
     */
    private static Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (passwordCipher != null) {
            return passwordCipher;
        }

        synchronized (cipherLock) {
            if (passwordCipher == null) {
                passwordCipher = Cipher.getInstance("AES/CFB128/NoPadding");
            }
        }
        return passwordCipher;
    }

    /**
     * Shared SHA-256 digester, built lazily in the same way as the cipher; users lock on it
     * because updates, digest and reset change its state.
     */
    private static volatile MessageDigest passwordDigester = null;
    private static Object digestLock = new Object();
    private static MessageDigest getDigestInstance() throws NoSuchAlgorithmException {
        if (passwordDigester != null) {
            return passwordDigester;
        }
        synchronized (digestLock) {
            if (passwordDigester == null) {
                passwordDigester = MessageDigest.getInstance("SHA-256");
            }
        }
        return passwordDigester;
    }

    // NOTE: DO NOT change the next constant in any way unless you've explicitly added a
    // transparent value update routine AND you have tested upgrade/downgrade functionality
    private static final String MY_CHARSET = "UTF-8";

    /**
     * Obfuscate machine password.
     */
    private static class MachinePasswordObfuscater {
        private static final Logger logger = Logger.getLogger(MachinePasswordObfuscater.class);
        /**
         * Seeds are hashed in order seed1 then seed2, and both key and IV come from that single
         * digest, so swapping the seeds changes both.
         */
        private final String seed1;
        private final String seed2;

        private MachinePasswordObfuscater(String seed1, String seed2) {
            this.seed1 = seed1;
            this.seed2 = seed2;
        }

        /**
         * With a 32-byte SHA-256 digest, size is 16, so the key is bytes 0 to 15, an AES-128 key.
         */
        private SecretKeySpec getKey(byte[] digest) throws Exception {
            int size = digest.length / 2;
            byte[] lowerHalf = new byte[size];
            System.arraycopy(digest, 0, lowerHalf, 0, size);
            SecretKeySpec key = new SecretKeySpec(lowerHalf, "AES");
            return key;
        }

        /**
         * Takes bytes 16 to 31 of the same digest as the 16-byte IV, which matches the AES block
         * size that CFB needs.
         */
        private IvParameterSpec getIvSpec(byte[] digest) throws Exception {
            int size = digest.length / 2;
            byte[] upperHalf = new byte[size];
            // Get the upper half
            System.arraycopy(digest, size, upperHalf, 0, size);
            IvParameterSpec ivSpec = new IvParameterSpec(upperHalf);
            return ivSpec;
        }

        /**
         * Each char becomes one byte. Any char at 128 or above, such as 'é' (233), throws
         * CPException instead of being truncated.
         */
        private byte[] asciiCharsToByteArray(char[] input) throws CPException {
            if (input == null) {
                return null;
            }
            byte[] ba = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                int checkChar = (int)input[i];
                if (checkChar >= 128) {
                    throw new CPException("Invalid char to convert to byte. " +
                                            "Only ASCII characters are supported.");
                }
                ba[i] = (byte)input[i];
            }
            return ba;
        }

        /**
         * Flow: ASCII check, seed digest under the digest lock, key and IV split, encryption under
         * the cipher lock, then Base64 text.
         */
        private String obfuscate(char[] inputText) throws CPException {
            if (inputText == null) {
                throw new CPException("Input text to be obfuscated is null.");
            }
            byte[] plainText = asciiCharsToByteArray(inputText);

            try {
                // use SHA-256 to generate a 32 bytes digest based on the 2 input seeds
                // 16 bytes out of this digest will be used for secret key spec
                // 16 bytes out of this digest will be used for IV spec
                MessageDigest md = getDigestInstance();
                // The stopwatch times both how long the lock wait took and how long the work took;
                // the results are only logged at debug level.
                StopWatch sw = new StopWatch();
                byte[] digest;
                if (logger.isDebugEnabled()) {
                    logger.debug("obfuscate about to accquire digest lock");
                }
                sw.start();
                synchronized (md) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate digest lock accquired. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                    sw.reset();
                    sw.start();
                    md.update(seed1.getBytes(MY_CHARSET));
                    digest = md.digest(seed2.getBytes(MY_CHARSET));
                    // Resetting before releasing the lock leaves the shared digester clean for the
                    // next caller, even though digest already resets it.
                    md.reset();
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate digest completed. Took " + sw.getElapsedMillis() +
                             " milliseconds");
                    }
                }
                // use AES with CFB mode with 128 bit NoPadding as the cipher instance.
                Cipher cipher = getCipherInstance();
                SecretKeySpec key = getKey(digest);
                IvParameterSpec ivSpec = getIvSpec(digest);
                byte[] obfuscatedText = null;
                sw.reset();
                if (logger.isDebugEnabled()) {
                    logger.debug("obfuscate about to accquire cipher lock");
                }
                sw.start();
                // init and doFinal must run under one lock, or another thread could re-init the
                // shared cipher between them.
                synchronized (cipher) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate cipher lock accquired. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                    sw.reset();
                    sw.start();
                    cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                    // CFB with no padding gives cipher text the same length as the plain text. A
                    // 10-char password gives 10 bytes before Base64.
                    obfuscatedText = cipher.doFinal(plainText);
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate cipher completed. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                }
                // Encoded bytes are turned to text with MY_CHARSET; any failure from digest,
                // cipher or charset is wrapped in CPException.
                return new String(Base64.encode(obfuscatedText), MY_CHARSET);
            } catch (Exception e) {
                throw new CPException(e);
            }
        }

        private char[] unobfuscate(String inputText) throws CPException {
            if (inputText == null) {
                throw new CPException("Input text to be unobfuscated is null.");
            }
            try {
                byte[] b64Text = inputText.getBytes(MY_CHARSET);
                byte[] obfuscatedText = Base64.decode(b64Text);
                // use SHA-256 to generate a 32 bytes digest based on the 2 input seeds
                // 16 bytes out of this digest will be used for secret key spec
                // 16 bytes out of this digest will be used for IV spec
                MessageDigest md = getDigestInstance();
                StopWatch sw = new StopWatch();
                byte[] digest;
                if (logger.isDebugEnabled()) {
                    logger.debug("unobfuscate about to accquire digest lock");
                }
                sw.start();
                synchronized (md) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate digest lock accquired. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                    sw.reset();
                    sw.start();
                    md.update(seed1.getBytes(MY_CHARSET));
                    digest = md.digest(seed2.getBytes(MY_CHARSET));
                    md.reset();
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate digest completed. Took " + sw.getElapsedMillis() +
                             " milliseconds");
                    }
                }
                // use AES with CFB mode with 128 bit NoPadding as the cipher instance.
                Cipher cipher = getCipherInstance();
                SecretKeySpec key = getKey(digest);
                IvParameterSpec ivSpec = getIvSpec(digest);
                byte[] plainText = null;
                sw.reset();
                if (logger.isDebugEnabled()) {
                    logger.debug("unobfuscate about to accquire cipher lock");
                }
                sw.start();
                synchronized (cipher) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate cipher lock accquired. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                    sw.reset();
                    sw.start();
                    // Decryption reuses the shared cipher under its lock, just as encryption does,
                    // because init changes its state.
                    cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                    plainText = cipher.doFinal(obfuscatedText);
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate cipher completed. Took " + sw.getElapsedMillis() +
                                " milliseconds");
                    }
                }
                char[] output = new char[plainText.length];
                for (int i = 0; i < plainText.length; i++) {
                    // Masking with 0xff maps each byte to a char from 0 to 255, so negative Java
                    // bytes do not become large chars; for ASCII input this gives back the
                    // original characters.
                    output[i] = (char)(0x000000ff & plainText[i]);
                }
                return output;
            } catch (Exception e) {
                throw new CPException(e);
            }
        }
    }

    public static void constructMachinePassword(String machinePassword, String seed1, String seed2,
                                    Map<VcConstants.ExtraConfigKey, String> xconfig) throws CPException {
        Assert.notNullOrEmpty(machinePassword, "Machine Password must be supplied for non surrogate clone.");
        Assert.notNullOrEmpty(seed1, "seed1 should not be null.");
        Assert.notNullOrEmpty(seed2, "seed2 should not be null.");
        Assert.notNull(xconfig, "Config map should not be null.");
        String obfuscatedPassword = null;
        String passwordChecksum = null;
        if (machinePassword != null) {
            char[] plainTextPw = machinePassword.toCharArray();
            obfuscatedPassword = Util.obfuscateMachinePassword(plainTextPw, seed1, seed2);
            passwordChecksum = Util.generateChecksum(machinePassword);
        }
        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW, obfuscatedPassword);
        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM, passwordChecksum);
    }

    /**
     * keySeed is passed as seed1 and ivSeed as seed2; both go into the one digest from which key
     * and IV are both taken.
     */
    public static String obfuscateMachinePassword(char[] machinePassword, String keySeed, String ivSeed)
            throws CPException {
        if (machinePassword == null || keySeed == null || ivSeed == null) {
            throw new CPException("Failed to encrypt machine password, machine password, " +
                                    "key, and IV must be passed.");
        }
        // A new helper object is built per call just to hold the seeds, while the cipher and
        // digester it uses are the shared singletons.
        MachinePasswordObfuscater obfuscater = new MachinePasswordObfuscater(keySeed, ivSeed);
        return obfuscater.obfuscate(machinePassword);
    }

    /**
     * Needs the same two seeds, in the same order, that were used to produce cipherText.
     */
    public static char[] unobfuscateMachinePassword(String cipherText, String keySeed, String ivSeed)
            throws CPException {
        if (cipherText == null || keySeed == null || ivSeed == null) {
            throw new CPException("Failed to decrypt machine password, machine password, " +
                                    "key, and IV must be passed.");
        }
        MachinePasswordObfuscater obfuscater = new MachinePasswordObfuscater(keySeed, ivSeed);
        return obfuscater.unobfuscate(cipherText);
    }

    /**
     * Hashes the UTF-16LE bytes of input, not MY_CHARSET bytes, so it does not match a UTF-8 hash
     * of the same text. The 32-byte digest becomes 44 Base64 characters.
     */
    public static String generateChecksum(String input) throws CPException {
        try {
            // use SHA-256 to generate a 32 bytes digest based on the input password
            MessageDigest md = getDigestInstance();
            // Locks the shared digester so the digest and reset happen together; a null input
            // fails here and is logged and wrapped as CPException by the catch.
            synchronized (md) {
                byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_16LE));
                String checksum = new String(Base64.encode(digest), StandardCharsets.US_ASCII);
                md.reset();
                return checksum;
            }
        } catch (Exception e) {
            log.error("Failed to generate checksum.", e);
            throw new CPException(e);
        }
    }

    /**
     *  This function recursively goes over the folder and returns a list of Data centers
     *  under that folder/subfolder
     *
     *  @param vcSubsystem    VC subsystem used to look up subfolders
     *  @param folder         root folder under which the DcS are to be found. Can be null
     *  @param dcList         all dc are added to this List
     *  @return               filled in dcList
     */
    public static List<String> getDataCentersUnderFolder(IVcSubsystem vcSubsystem, CPFolder folder, List<String> dcList)
            throws CPException {

        // if a null folder is passed, return as is
        if (folder == null) {
            // A null folder returns dcList unchanged, before the asserts, so even a null dcList
            // passes through here.
            return dcList;
        }
        Assert.notNull(dcList, "Passed in dcList cannot be null");
        Assert.notNull(vcSubsystem, "Passed in vcSubsystem cannot be null");
        // Depth-first walk over child entities in the folder's own order: datacenters are
        // collected, subfolders are resolved by moid and searched recursively, and all other types
        // are skipped.
        MoType.MoTypeIdPair[] typeIdPairs = folder.getChildEntity();
        if (typeIdPairs != null && typeIdPairs.length > 0) {
            for (MoType.MoTypeIdPair pair : typeIdPairs) {
                // check if it is a folder type
                MoType moType = pair.getMoType();
                // get the moid and add it to a local list
                if (moType == MoType.DATACENTER) {
                    dcList.add(pair.getMoId());
                } else if (moType == MoType.FOLDER) {
                    // A subfolder that the lookup cannot resolve comes back null and ends that
                    // branch through the null check above.
                    CPFolder subFolder = vcSubsystem.getFolderByMoid(pair.getMoId());
                    dcList = getDataCentersUnderFolder(vcSubsystem, subFolder, dcList);
                } // anything else then we ignore
            }
        }
        return dcList;
    }

    /**
     * Preorder walk: each node is added before its children. A root A with children B (which has
     * child C) and D gives A, B, C, D.
     */
    public static List<VcSnapshot> flattenSnapshotTree(SnapshotTree ssTree, List<VcSnapshot> flattenedList) {
        Assert.notNull(flattenedList, "Passed in flatternList cannot be null");
        if (ssTree == null) {
            return flattenedList;
        }
        // The list stores the converted VcSnapshot from transform, not the tree node, so parent
        // and child links are not kept in the result.
        flattenedList.add(ssTree.transform());
        List<SnapshotTree> children = ssTree.getChildren();
        if (children != null) {
            for (SnapshotTree sst : children) {
                flattenedList = flattenSnapshotTree(sst, flattenedList);
            }
        }
        return flattenedList;
    }

    /**
     * Copies parent type, parent moid, moid and name into exObj and returns that same object. If
     * either argument is null, null is returned and exObj is left unchanged.
     */
    public static VcBaseObject populateExternalCore(CachedObject cpObj, VcBaseObject exObj) {
        if (cpObj == null || exObj == null) {
            return null;
        }
        exObj.parentType = cpObj.getParentType();
        exObj.parentMoid = cpObj.getParent();
        exObj.moid = cpObj.getMoid();
        exObj.name = cpObj.getName();
        return exObj;
    }
}
