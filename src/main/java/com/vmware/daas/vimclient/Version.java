/*
 * Parses version strings such as 5.5, 5.0u2 or 6.5.1 into major, minor and update numbers, keeping
 * a product version and an API version whose update is marked not-applicable. Construction parses
 * both strings and substitutes one for the other when only one fails to parse. It then derives a
 * compatibility level once, from the product version alone. Input that fails to parse on both
 * sides becomes a development marker that ranks at the newest level. Every compatibility query
 * reads the stored level, and support means reaching the 7.0 level.
 */
package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;

import org.apache.commons.lang3.StringUtils;

public class Version {

   /**
    * Immutable triple: an update of NOT_APPLICABLE is left out of toString, and DEV_VERSION_STR in
    * every slot marks an unparsable development version.
    */
   private static class VersionComponents {
      private final int major;
      private final int minor;
      private final int update;

      private static final VersionComponents
         VERSION_COMPONENT_6_0_0 = new VersionComponents(6, 0, 0);
      private static final VersionComponents
         VERSION_COMPONENT_6_5_0 = new VersionComponents(6, 5, 0);
      private static final VersionComponents
         VERSION_COMPONENT_6_6_0 = new VersionComponents(6, 6, 0);
      private static final VersionComponents
         VERSION_COMPONENT_7_0_0 = new VersionComponents(7, 0, 0);
      private static final VersionComponents
         DEV_VERSION = new VersionComponents(DEV_VERSION_STR,
                                             DEV_VERSION_STR,
                                             DEV_VERSION_STR);

      VersionComponents(int major, int minor, int update) {
         this.major = major;
         this.minor = minor;
         this.update = update;
      }

      @Override
      public String toString() {
         return major + "." + minor + (update == NOT_APPLICABLE ? "" : "." + update);
      }
   }

   public enum COMPAT {
      NONE(0),
      VC60(1),
      VC65(2),
      VC66(3),
      VC70(4);

      int val;
      COMPAT(int val) {
         this.val = val;
      }
   };

   private static final CPLogger mLog = new CPLogger(Version.class);

   protected final VersionComponents version;
   protected final VersionComponents apiVersion;
   /**
    * Computed once in each constructor; every isCompatible* check compares against this level,
    * never against the raw components.
    */
   private final COMPAT compatVersion;

   private static final int NOT_APPLICABLE = -1;
   private static final int DEV_VERSION_STR = -2;

   public static final Version VERSION_6_0_0 = new Version("6.0.0");
   public static final Version VERSION_6_5_0 = new Version("6.5.0");
   public static final Version VERSION_7_0_0 = new Version("7.0.0");
   /**
    * This is the threshold named in unsupported-version exceptions, while isSupported checks the
    * VC70 level on its own, so the two must be changed together.
    */
   public static final Version MIN_VERSION = VERSION_7_0_0;

   public Version(String inputVersion) {
      // The same string serves as both versions; API parsing drops the update, so "7.0.1" yields
      // version 7.0.1 and API version 7.0.
      this(inputVersion, inputVersion);
   }

   public Version(String inputVersion, String inputApiVersion) {
      VersionComponents parsedVersion = parseVersion(inputVersion, false);
      VersionComponents parsedApiVersion = parseVersion(inputApiVersion, true);

      // The side that fails to parse is replaced by the other: ("abc", "6.5") gives 6.5 for both,
      // carrying the API's not-applicable update. If both fail, both stay DEV_VERSION.
      if (parsedVersion.major != DEV_VERSION_STR &&
          parsedApiVersion.major != DEV_VERSION_STR) {
         this.version = parsedVersion;
         this.apiVersion = parsedApiVersion;
      } else if (parsedApiVersion.major == DEV_VERSION_STR) {
         // Ignore invalid apiVersion
         this.version = parsedVersion;
         this.apiVersion = parsedVersion;
      } else {
         this.version = parsedApiVersion;
         this.apiVersion = parsedApiVersion;
      }

      this.compatVersion = initVersionCompatibility();
   }

   public Version(int major, int minor, int update) {
      assert (major >= 0) : "Major is negative.";
      assert (minor >= 0) : "Minor is negative.";
      assert (update >= 0) : "Update is negative.";

      this.version = new VersionComponents(major, minor, update);
      this.apiVersion = new VersionComponents(major, minor, NOT_APPLICABLE);

      this.compatVersion = initVersionCompatibility();
   }

   private COMPAT initVersionCompatibility() {
      // Dev versions are treated as compatible with the newest version.
      COMPAT compatV = COMPAT.NONE;
      // Only the product version is compared, and the highest threshold reached below 7.0 is
      // chosen: "6.7" gives VC66, "6.5u1" gives VC65 and "5.5" gives NONE.
      if (!(isDevVersion()) && compare(VersionComponents.VERSION_COMPONENT_7_0_0) < 0) {

         if (compare(VersionComponents.VERSION_COMPONENT_6_6_0) >= 0) {
            compatV = COMPAT.VC66;
         } else if (compare(VersionComponents.VERSION_COMPONENT_6_5_0) >= 0) {
            compatV = COMPAT.VC65;
         } else if (compare(VersionComponents.VERSION_COMPONENT_6_0_0) >= 0) {
            compatV = COMPAT.VC60;
         }

      } else {
         compatV = COMPAT.VC70;
      }
      return compatV;
   }

   /**
    * True only at the VC70 level, that is, for a product version of 7.0.0 or later or for a
    * development version.
    */
   public boolean isSupported() {
      return isCompatibleWith_7_0_0();
   }

   public boolean isCompatibleWith_6_0_0() {
      return compatVersion.val >= COMPAT.VC60.val;
   }

   public boolean isCompatibleWith_6_5_0() {
      return compatVersion.val >= COMPAT.VC65.val;
   }

   public boolean isCompatibleWith_6_6_0() {
      return compatVersion.val >= COMPAT.VC66.val;
   }

   public boolean isCompatibleWith_7_0_0() {
      return compatVersion.val >= COMPAT.VC70.val;
   }

   public boolean isGen3() {
      return isCompatibleWith_6_6_0();
   }

   public boolean isVmForkSupported() {
      return isCompatibleWith_6_0_0();
   }

   public COMPAT getMaxCompatVersion() {
      return compatVersion;
   }

   public boolean isCompatible(COMPAT compat) {
      return compatVersion.val >= compat.val;
   }

   public boolean isZero() {
      // Checks only the product version; empty or null input, or four or more dot-separated parts,
      // leaves all three numbers at zero.
      return version.major == 0 && version.minor == 0 && version.update == 0;
   }

   public void validateVersionSupport()
      throws CPUnsupportedVersionException
   {
      if (!isSupported()) {
         throw new CPUnsupportedVersionException(MIN_VERSION, this);
      }
   }

   @Override
   public String toString() {
      return "Version: " + this.version.toString() + ", API Version: " + this.apiVersion.toString();
   }

   private boolean isDevVersion() {
      // If either version is unparseable then it's the dev version.
      return version.major == DEV_VERSION_STR || apiVersion.major == DEV_VERSION_STR;
   }

   /**
    * Orders by major, then minor, then update: 6.7.0 against 7.0.0 gives -1 from the major alone,
    * and 7.1.0 against 7.0.0 gives 1 at the minor. An update of NOT_APPLICABLE (-1) sorts below 0.
    */
   private int compare(VersionComponents verCom) {
      int result;
      if (version.major == verCom.major &&
          version.minor == verCom.minor &&
          version.update == verCom.update) {
         result = 0;
      } else if (version.major <= verCom.major &&
                 (version.major != verCom.major ||
                  (version.minor <= verCom.minor &&
                   (version.minor != verCom.minor || version.update <= verCom.update))))
      {
         result = -1;
      } else {
         result = 1;
      }

      return result;
   }

   private VersionComponents parseVersion(String versionStr, boolean isApiVersion) {
      // Note the version string could be major or major.minor or major.minoruupdate or major.minor.update
      // Eg. 5.5, 5.0u2, 5.1.1

      int major = 0;
      int minor = 0;
      int update = 0;

      if (mLog.isTraceEnabled()) {
         mLog.trace("The version string to be parsed: " + versionStr);
      }

      // Returns before the API adjustment, so an empty API string yields an update of 0 rather
      // than NOT_APPLICABLE.
      if (StringUtils.isEmpty(versionStr)) {
         return new VersionComponents(major, minor, update);
      }

      // Split on dots
      String[] vArray = versionStr.split("\\.");
      // Only one, two or three parts are recognized; any other count falls through with every
      // number left at zero.
      if (vArray.length == 1) {
         // e.g. 5
         major = parse(vArray[0]);
      } else if (vArray.length == 2) {
         // e.g. 5.5, 5.0u2
         major = parse(vArray[0]);

         // split minor and update on the u.
         if (vArray[1].toLowerCase().indexOf("u") >= 0) {
            // The match ignores case, so "5.0U2" also splits into minor 0 and update 2.
            String[] minorStr = vArray[1].toLowerCase().split("u");
            minor = parse(minorStr[0]);
            update = parse(minorStr[1]);
         } else {
            minor = parse(vArray[1]);
         }
      } else if (vArray.length == 3) {
         // e.g. 5.5.1
         major = parse(vArray[0]);
         minor = parse(vArray[1]);
         update = parse(vArray[2]);
      }

      // One bad number discards the rest: "7.x.1" yields DEV_VERSION, not a partial 7.0.1.
      if (major == DEV_VERSION_STR ||
          minor == DEV_VERSION_STR ||
          update == DEV_VERSION_STR) {
         return VersionComponents.DEV_VERSION;
      }

      // API versions carry no update component.
      if (isApiVersion) {
         update = NOT_APPLICABLE;
      }

      return new VersionComponents(major, minor, update);
   }

   /**
    * Attempt to parse the string into an integer. Return 0 on null or empty
    * strings. If parsing the string fails then a warning is logged and
    * DEV_VERSION_STR is returned.
    */
   private Integer parse(String s) {
      try {
         // Return default value if the string is null
         if (s == null || StringUtils.isEmpty(s)) {
            return 0;
         }

         // Remove u from the string as well.
         s = s.toLowerCase().replaceAll("u", "");

         // Letters other than u still fail here: "1a" throws, and the catch returns the
         // development marker.
         return Integer.parseInt(s);

      } catch (NumberFormatException e) {
         mLog.warn("This string can not be parsed to a number " + s);
         return DEV_VERSION_STR;
      }
   }
}
