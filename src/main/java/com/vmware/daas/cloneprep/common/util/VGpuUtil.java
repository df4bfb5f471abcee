package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class VGpuUtil {

   private static final Logger logger = Logger.getLogger(VGpuUtil.class);

   public enum VGPU_SELECTION_ALGORITHM {
      MAX_DENSITY, MAX_PERFORMANCE, SIMPLIFIED_MAX_PERFORMANCE;
   }

   /** Map of vm gpu profile Id and corresponding max number of VMs that can be supported for GPU.*/
   private static Map<String, Integer> vGPU_PROFILE_MAP = new HashMap<String, Integer>();

   /**
    * The system property named by GRAPHIC_VGPU_PROFILE_PROPERTY_PATH points to an external
    * properties file; without it the bundle graphic-profiles is used.
    */
   private static final String 
      GRAPHIC_PROFILES_CONF_NAME = "graphic-profiles",
      GRAPHIC_VGPU_PROFILE_PROPERTY_PATH = "graphic.profiles.properties";

   /**
    * Populate the profile map from a resource bundle.
    */
   private static void populateProfileMap(ResourceBundle resource) {

      Assert.notNull(resource, "Resouce bundle should not be null.");

      // Entries whose value is not an integer are skipped with a warning. The map is never
      // cleared, so each load adds or overwrites keys but removes none.
      Enumeration<String> profileIds = resource.getKeys();
      while (profileIds.hasMoreElements()) {
         String profileId = profileIds.nextElement();
         String value = resource.getString(profileId);
         // The initial 0 is never stored; a parse failure continues to the next key.
         Integer maxNumOfVmPerGpu = 0;
         try {
            maxNumOfVmPerGpu = Integer.valueOf(value);
         }
         catch (NumberFormatException e) {
            logger.warn("The entry " + profileId + " with value " + value + " has offending number format. Skip loading this pair.");
            continue;
         }

         vGPU_PROFILE_MAP.put(profileId, maxNumOfVmPerGpu);

      }
   }

   /**
    * Populate the profile map from properties.
    */
   private static void populateProfileMap(Properties props) {
      Assert.notNull(props, "Properties should not be null.");
      // Same rules as the bundle overload: non-integer values are skipped and existing keys
      // overwritten.
      Enumeration<String> profiles = (Enumeration<String>) props.propertyNames();

      while (profiles.hasMoreElements()) {
         String profileEntry = profiles.nextElement();
         String value = props.getProperty(profileEntry);
         Integer maxNumOfVmPerGpu = 0;
         try {
            maxNumOfVmPerGpu = Integer.valueOf(value);
         }
         catch (NumberFormatException e) {
            logger.warn("The entry " + profileEntry + " with value " + value + " has offending number format. Skip loading this pair.");
            continue;
         }
         vGPU_PROFILE_MAP.put(profileEntry, maxNumOfVmPerGpu);
      }
   }

   /**
    * Get the maximum number of VMs supported by a given vGPU profile
    * @param vGpuProfileId
    * @return maximum number of Vms supported
    */
   public static int getMaxVmsPerGpu(String vGpuProfileId) {
      Assert.notNull(vGpuProfileId, "Profile Id should not be null.");
      // An unknown profile makes get return null, and unboxing it to int throws
      // NullPointerException, as does any lookup after a failed load; check isKnownProfile first.
      return vGPU_PROFILE_MAP.get(vGpuProfileId);
   }

   /**
    * Checks if the given profileId is a loaded vGPU profile
    * @param profileId
    * @return true if the profileId is a known profile
    */
   public static boolean isKnownProfile(String profileId) {
      // Case-sensitive match against the loaded ids.
      return vGPU_PROFILE_MAP.containsKey(profileId);
   }

   /**
    * Calculates the the algorithm which will be used for finding host for the vgpu vm.
    * This method takes into account the value of maxPerformance tasklet parameter
    * @param maxPerformance
    * @param firstPolicy
    * @param secondPolicy
    * @return algorithm
    */
   public static VGPU_SELECTION_ALGORITHM calculateHostSelectionAlgorithm(
         Boolean maxPerformance,
         CPHost.GPU_ASSIGNMENT_POLICY firstPolicy,
         CPHost.GPU_ASSIGNMENT_POLICY secondPolicy)
   {
      Assert.notNull(firstPolicy, "GPU assignment policy should not be null");
      Assert.notNull(secondPolicy, "GPU assignment policy should not be null");

      // Used when the two GPU policies differ
      VGPU_SELECTION_ALGORITHM result = VGPU_SELECTION_ALGORITHM.SIMPLIFIED_MAX_PERFORMANCE;

      // If both GPU policies are 'PERFORMANCE' or 'DENSITY', work with them
      if (firstPolicy == secondPolicy)
      {
         // Null means no explicit parameter, so the shared policy decides.
         if (maxPerformance != null)
         {
            // an explicit maxPerformance parameter overrides the policy
            result = maxPerformance
                  ? VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE
                  : VGPU_SELECTION_ALGORITHM.MAX_DENSITY;
         }
         else
         {
            // Any policy other than PERFORMANCE maps to MAX_DENSITY.
            result = firstPolicy == CPHost.GPU_ASSIGNMENT_POLICY.PERFORMANCE
                  ? VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE
                  : VGPU_SELECTION_ALGORITHM.MAX_DENSITY;
         }
      }
      return result;
   }

   /**
    * This method calculates bit encoding for agent customization flags extraConfig param.
    *
    * @param requestVgpuProfileId
    * @param masterVmVgpuProfileId
    * @param cloneName
    * @return The value to be set for the agent customization flags extraConfig key.
    */
   public static int calculateAgentCustomizationFlags(String requestVgpuProfileId, String masterVmVgpuProfileId,
                                                      String cloneName)
   {
      // Null, empty or whitespace-only profile ids set no flags.
      if (StringUtils.isBlank(requestVgpuProfileId))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("vGpuProfileId is either null or no effect for clone: " + cloneName +
                               ". Hence setting " + VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS + " to 0");
         }
         return 0;
      }
      // Bit value 1 marks vGPU enabled and is always set past this point; value 8 requests an
      // extra reboot, so the result is 1 or 9.
      int vgpuEnabledBit = 1;
      int additionalRebootRequiredBit = 0;
      // Compared ignoring case; a null master id counts as different, giving 9.
      if (!StringUtils.equalsIgnoreCase(requestVgpuProfileId, masterVmVgpuProfileId))
      {
         additionalRebootRequiredBit = 8;
         if (logger.isDebugEnabled())
         {
            logger.debug("vGpuProfileId for clone: " + cloneName + " is " + requestVgpuProfileId +
                               " but masterVM vGpu profile id is " + masterVmVgpuProfileId +
                               ". Hence turn on additionalRebootRequiredBit: " + additionalRebootRequiredBit);
         }
      }
      else
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("vGpuProfileId for clone: " + cloneName + " is " + requestVgpuProfileId +
                               " and it is the same with masterVM vGpu profile id. Hence turn off additionalRebootRequiredBit: " +
                               additionalRebootRequiredBit);
         }
      }

      int effectiveAgentCustomizationFlag = vgpuEnabledBit | additionalRebootRequiredBit;

      if (logger.isDebugEnabled())
      {
         logger.debug("Effective value for " + VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS +
                            " is " + effectiveAgentCustomizationFlag);
      }

      return effectiveAgentCustomizationFlag;
   }

   /**
    * Load the vgpu vm profiles from the resource bundle into a map as profile id's as keys
    * and maximum number of vms supported by the profile as value
    */
   public static void loadVgpuProfilesFromResourceBundle() {
      try {
         // An unset property, an empty value or a nonexistent path falls back to the bundled
         // resources.
         String externalBasePath = System.getProperty(GRAPHIC_VGPU_PROFILE_PROPERTY_PATH, null);

         if (!StringUtils.isEmpty(externalBasePath) && new File(externalBasePath).exists())
         {

            if (logger.isDebugEnabled())
            {
               logger.debug("Loading graphic profiles from: " + externalBasePath);
            }

            Properties props = null;
            // try-with-resources closes the file before the map is filled. A missing or unreadable
            // file returns without changing the map.
            try (InputStream inputStream = new FileInputStream(externalBasePath))
            {
               props = new Properties();
               props.load(inputStream);
            }
            catch (FileNotFoundException e)
            {
               logger.error("ERROR while loading graphic profiles from " + externalBasePath + ". File not exist or access denied.");
               return;
            }
            populateProfileMap(props);
         }
         else
         {
            if (logger.isDebugEnabled())
            {
               logger.debug("Loading graphic profiles from cloneprep resources.");
            }

            // getBundle throws MissingResourceException when no bundle is found; the outer catch
            // only logs it.
            ResourceBundle resource = ResourceBundle
                  .getBundle(GRAPHIC_PROFILES_CONF_NAME);

            populateProfileMap(resource);
         }
      } catch (Exception e) {
         // Every failure, including IOException from load, ends here and is only logged; callers
         // cannot tell the map was not loaded.
         logger.error("ERROR while loading the graphic profiles.");
      }
   }
}
