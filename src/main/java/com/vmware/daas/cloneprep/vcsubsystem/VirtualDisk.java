/*
 * Holds one virtual disk's properties so they can be passed around without the vim25 device
 * objects. They are filled either from caller-supplied values for a disk that may not exist yet,
 * or from an existing vim25 VirtualDisk and its controller. Integer, Long and Boolean fields stay
 * null when a property is not specified; the is...Specified methods test for that. Most getters
 * assert the property is set and valid before returning it. compareTo orders disks by disk key, so
 * any disk being sorted needs a non-negative key.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.VirtualController;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25hic.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25hic.VirtualDiskSparseVer2BackingInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold Virtual disk details. Used in cases when disk details (key, controller key,
 * file name etc.) need to be passed without the need to use/manage VC SDK data structures.
 *
 */
public class VirtualDisk implements Comparable<VirtualDisk>
{
   public enum RelocateDiskMoveOptions
   {
      createNewChildDiskBacking,
      moveAllDiskBackingsAndAllowSharing,
      moveAllDiskBackingsAndDisallowSharing,
      moveChildMostDiskBacking
   }

   public enum DeltaDiskFormat { nativeFormat, redoLogFormat, seSparseFormat }

   /**
    * Constructor that sets all disk properties.
    *
    * @param diskKey          key of the disk.
    * @param fullDiskPath     full disk path -- [datastore] folderpath/filename
    * @param diskSize         disk size in MiB
    * @param isSparseSpecified if the disk is sparse or not
    * @param diskLabel        label
    * @param diskSummary      disk summary
    * @param alreadyExists    The disk file already exists
    * @param profileId        profile Id
    */
   public VirtualDisk(Integer diskKey,
                      final String fullDiskPath,
                      final Long diskSize,
                      final Boolean isSparseSpecified,
                      final String diskLabel,
                      final String diskSummary,
                      final boolean alreadyExists,
                      final String profileId)
   {
      // Only path, label and summary are required; the key may be null. Controller key, unit
      // number, controller type, backing info and parent path stay null here, so
      // isControllerKeySpecified and isUnitNumberSpecified return false and getDatastoreMoId
      // returns null until the setters run.
      String message;

      Assert.that(StringUtils.isNotEmpty(fullDiskPath), "Disk path cannot be empty.");
      Assert.that(StringUtils.isNotEmpty(diskLabel), "Disk label should not be empty.");
      Assert.that(StringUtils.isNotEmpty(diskSummary), "Disk summary should not be empty.");

      // A null size means the size is unknown and is not checked; a given size must be at least
      // 10, and getDiskSize repeats that check with Assert.
      if (diskSize != null)
      {
         // minimum NTFS volume size in MiB
         message = String.format("NTFS can exists only on a minimum %s MB.", 10);
         // A Java assert statement only runs when the JVM has assertions enabled.
         assert diskSize >= 10 : message;
      }

      mDiskKey = diskKey;
      mFullDiskPath = fullDiskPath;
      mDiskSize = diskSize;
      mIsSparse = isSparseSpecified;
      mDiskLabel = diskLabel;
      mDiskSummary = diskSummary;
      mAlreadyExists = alreadyExists;
      mProfileId = profileId;
   }

   /**
    * Constructor to create this object from its vim25 equivalent.
    *
    * @param vcDisk       {@link com.vmware.vim25hic.VirtualDisk} object.
    * @param diskController {@link com.vmware.vim25hic.VirtualController} of the disk.
    */
   public VirtualDisk(final com.vmware.vim25hic.VirtualDisk vcDisk,
                      final VirtualController diskController)
   {
      assert vcDisk != null : "Invalid device passed.";
      assert diskController != null : "Invalid disk controller";
      assert vcDisk.getControllerKey() != null : "No controller key for disk.";
      assert vcDisk.getUnitNumber() != null : "Unit number not present for disk.";

      // Only file-backed disks are expected; any other backing leaves backingInfo null and trips
      // the assert that follows.
      VirtualDeviceFileBackingInfo backingInfo =
         vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo ?
            (VirtualDeviceFileBackingInfo)vcDisk.getBacking() :
            null;
      assert backingInfo != null : "Unexpected backing info type " + vcDisk.getBacking().getClass();
      VirtualDiskFlatVer2BackingInfo flatDisk =
         backingInfo instanceof VirtualDiskFlatVer2BackingInfo ?
            (VirtualDiskFlatVer2BackingInfo)backingInfo :
            null;

      // Sparse means a sparse ver1 or ver2 backing, an SE sparse backing, or a flat ver2 backing
      // with thin provisioning; a thick flat ver2 disk counts as not sparse.
      boolean isSparse = backingInfo instanceof VirtualDiskSparseVer2BackingInfo ||
         backingInfo instanceof VirtualDiskSparseVer1BackingInfo ||
         backingInfo instanceof VirtualDiskSeSparseBackingInfo ||
         (flatDisk != null && flatDisk.isThinProvisioned());

      mFullDiskPath = backingInfo.getFileName();

      mDiskKey = vcDisk.getKey();

      // The parent path comes from a flat ver2 parent with a non-empty file name, otherwise from
      // an SE sparse parent; for other backings, or a parent with no file name, it stays null.
      if(flatDisk != null && flatDisk.getParent() != null
         && StringUtils.isNotEmpty(flatDisk.getParent().getFileName()))
      {
         mParentDiskPath = flatDisk.getParent().getFileName();
      }
      else
      {
         VirtualDiskSeSparseBackingInfo seSparseDisk =
            backingInfo instanceof VirtualDiskSeSparseBackingInfo ?
               (VirtualDiskSeSparseBackingInfo)backingInfo : null;

         if(seSparseDisk != null && seSparseDisk.getParent() != null
            && StringUtils.isNotEmpty(seSparseDisk.getParent().getFileName()))
         {
            mParentDiskPath = seSparseDisk.getParent().getFileName();
         }
      }

      // Converts KB to MiB by integer division, which truncates: 10485760 KB gives 10240 MiB, and
      // 1500 KB gives 1 MiB.
      mDiskSize = vcDisk.getCapacityInKB() / 1024;
      mIsSparse = isSparse;
      mDiskLabel = vcDisk.getDeviceInfo().getLabel();
      mDiskSummary = vcDisk.getDeviceInfo().getSummary();
      // A disk read back from VC already has its file.
      mAlreadyExists = true;

      mControllerKey = vcDisk.getControllerKey();
      mUnitNumber = vcDisk.getUnitNumber();

      // Stores the controller's runtime class, the same form setControllerType takes, but this
      // path skips the supported-type check.
      mControllerType = diskController.getClass();
      mBackingInfo = backingInfo;

      mProfileId = "";
   }

   public String getFullDiskPath()
   {
      Assert.that(StringUtils.isNotEmpty(mFullDiskPath), "Full disk path is not set.");
      return mFullDiskPath;
   }

   public String getParentDiskPath()
   {
      return mParentDiskPath;
   }

   /**
    * Unboxing is safe only after the null assert, and negative keys are rejected; compareTo relies
    * on this for both disks.
    */
   public int getDiskKey()
   {
      Assert.that(mDiskKey != null, "Disk key is null.");
      Assert.that(mDiskKey >= 0, "Invalid disk key value.");

      return mDiskKey;
   }

   /**
    * Unboxes mControllerKey, which throws NullPointerException when the key was never set; call
    * isControllerKeySpecified first.
    */
   public int getControllerKey()
   {
      return mControllerKey;
   }

   public void setControllerKey(final int value)
   {
      mControllerKey = value;
   }

   public VirtualDeviceFileBackingInfo getBackingInfo()
   {
      return mBackingInfo;
   }

   public int getUnitNumber()
   {
      Assert.that(mUnitNumber != null, "Unit number is null.");
      Assert.that(mUnitNumber >= 0, "Invalid unit number.");

      return mUnitNumber;
   }

   /**
    * Negative unit numbers are rejected; getUnitNumber applies the same rule.
    */
   public void setUnitNumber(final int value)
   {
      Assert.that(value >= 0, "Invalid unit number specified.");

      mUnitNumber = value;
   }

   public long getDiskSize()
   {
      Assert.that(mDiskSize != null, "Disk size is null.");
      Assert.that(mDiskSize >= 10L, "Invalid disk size.");
      return mDiskSize;
   }

   public String getDiskLabel()
   {
      Assert.that(StringUtils.isNotEmpty(mDiskLabel), "Disk label should not be empty.");

      return mDiskLabel;
   }

   public String getDiskSummary()
   {
      Assert.that(StringUtils.isNotEmpty(mDiskSummary), "Disk summary should not be empty.");
      return mDiskSummary;
   }

   /**
    * mIsSparse is tri-state: a null value fails here, so callers test getIsSparseSpecified first.
    */
   public boolean getIsSparse()
   {
      Assert.notNull(mIsSparse, "IsSparse value is not set.");
      return mIsSparse;
   }

   public boolean getIsSparseSpecified()
   {
      return mIsSparse != null;
   }

   public boolean getAlreadyExists()
   {
      return mAlreadyExists;
   }

   public boolean isControllerKeySpecified()
   {
      return mControllerKey != null;
   }

   public boolean isUnitNumberSpecified()
   {
      return mUnitNumber != null;
   }

   public Class<?> getControllerType()
   {
      return mControllerType;
   }

   /**
    * Both a null class and a class that VcUtil.isSupportedControllerType rejects raise
    * CPVirtualDiskException with reason InvalidDiskControllerType, and the old value is kept.
    */
   public void setControllerType(final Class<?> clazz)
      throws CPException
   {
      if (clazz == null)
      {
         throw new CPVirtualDiskException("Invalid controller type.",
            CPVirtualDiskException.Reason.InvalidDiskControllerType);

      }
      if (!VcUtil.isSupportedControllerType(clazz))
      {
         throw new CPVirtualDiskException("Invalid controller type.",
            CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }

      mControllerType = clazz;
   }

   /**
    * Reads the managed object id of the backing's datastore reference; disks built by the first
    * constructor have no backing and return null.
    */
   public String getDatastoreMoId()
   {
      String result = null;

      if (mBackingInfo != null)
      {
         result = mBackingInfo.getDatastore().getValue();
      }

      return result;
   }

   public String getProfileId()
   {
      return mProfileId;
   }

   /**
    * Orders by ascending disk key; with keys 3 and 7 the result is negative.
    */
   public int compareTo(VirtualDisk o)
   {
      return Integer.compare(getDiskKey(), o.getDiskKey());
   }

   private Integer mDiskKey;
   private Integer mControllerKey;
   private Integer mUnitNumber;
   private Boolean mIsSparse; //null => dont care/unknown
   private final String mFullDiskPath;
   private String mParentDiskPath;
   private Long mDiskSize; //in MiB -- null => dont care/unknown
   private final boolean mAlreadyExists;
   private final String mDiskLabel;
   private final String mDiskSummary;
   private Class<?> mControllerType;
   private VirtualDeviceFileBackingInfo mBackingInfo;
   private final String mProfileId;
}
