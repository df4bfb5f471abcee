package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;

/**
 * A single clone task represents a sequence of actions on a single clone.
 *
 */
public abstract class SingleCloneTask extends Task implements
         CloneProgressUpdateable {

   protected final String cloneUuid;

   /**
    * The clone UUID must be non-null and is written into this task's profile entry.
    */
   protected SingleCloneTask(final Request request, final String cloneUUID) {
      super(request);
      // The profile detail below needs a non-null UUID, so the assert runs before it.
      Assert.notNull(cloneUUID, "CloneUUID cannot be null");
      this.cloneUuid = cloneUUID;
      getProfileEntry().addProfileDetail(
               ProfileEntry.ProfileField.CLONE_UUID,
               this.cloneUuid);
   }

   /**
    * Gets the UUID of the clone involved in this task.
    *
    * @return The UUID of the clone involved in this task
    */
   @Override
   public String getCloneUUID() {
      return this.cloneUuid;
   }

   /**
    * Gets the total number of shares to be done in this task.
    * The number of shares is used to update the progress after this task is completed.
    *
    * @return The total number of shares for this task
    */
   @Override
   public int getCloneTotalShares() {
      // This share count is used to update progress once the task completes.
      return this.taskState.getTotalShares();
   }

   /**
    * Find OS disk disk profile id from disk specs.
    *
    * @param cloneDiskSpec
    *           disk spec array contains OS disk entry of clone
    * @return OS delta disk storage profile id
    * @throws CPException
    *            if OS disk entry is not in disk spec.
    */
   public String getDesktopDiskProfileId(ProvisioningDiskSpec[] cloneDiskSpec)
            throws CPException {
      // A null array fails the assert; an empty array falls through to the exception.
      Assert.notNull(cloneDiskSpec, "Provisioning Disk Spec is null");
      // Only the first OS_PERSISTENT entry counts; any later OS entries and all other disk types
      // are ignored.
      for (ProvisioningDiskSpec spec : cloneDiskSpec) {
         if (spec.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
            return spec.diskProfileId;
         }
      }
      throw new CPException(
               "Failed to find delta disk format info for OS disk");

   }

}
