/*
 * Makes sure a named VM folder exists and reports its MoId through the action's callback. The name
 * either comes from the constructor or is derived from an InternalVmType. execute first looks the
 * name up for the resource pool and reuses an existing folder instead of creating one. Otherwise
 * it creates the folder under the given root, or under the VM folder of the resource pool's
 * datacenter when no root was given, and then applies any tags. Results go out synchronously
 * through vcCallback: Success with a null result, or Error with the exception. Callers read the
 * MoId from getResultFolderMoId.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * VC action to create the subfolder under specified root folder
 */
public class CreateFolderAction extends VcAction {
   private static final Logger logger = Logger.getLogger(CreateFolderAction.class);

   // The VM folder under which a new folder will be created
   private String rootFolderMoId;

   // The name of new folder
   private String folderName;

   // The type of this folder
   private InternalVmType folderType;

   // The tags for this folder
   private String[] tags;

   // resource pool MO ID
   private final String rpMoid;

   /**
    * Set when a folder is reused, created or found after a duplicate-name error.
    */
   private String resultFolderMoId;

   // Constructor for creating a subfolder of a particular folder type
   public CreateFolderAction(Task parentTask, IVcSubsystem vcSubsystem,
         String rootFolderMoId, InternalVmType folderType, String[] tags, String rpMoid) {
      // This constructor leaves folderName null, so execute derives the name from folderType.
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(rootFolderMoId, "rootFolderMoId cannot be null");
      this.rootFolderMoId = rootFolderMoId;
      Assert.notNull(folderType, "InternalVmType cannot be null");
      this.folderType = folderType;
      this.tags = tags;
      this.rpMoid = rpMoid;
      mSharesNum = 5;
      if (logger.isDebugEnabled())
        logger.debug("Creating a new CreateFolderAction for Task " + parentTask);
   }

   // Constructor for creating a folder with a given name
   public CreateFolderAction(Task parentTask, IVcSubsystem vcSubsystem,
         String folderName, String[] tags, String rpMoid) {
      // This constructor leaves rootFolderMoId and folderType null, so execute takes the root from
      // the resource pool's datacenter and never uses a type.
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(folderName, "folderName cannot be null");
      this.folderName = folderName;
      this.tags = tags;
      this.rpMoid = rpMoid;
      mSharesNum = 5;
      logger.debug("Creating a new CreateFolderAction for Task {}", new Object[] {parentTask});
   }

   private String getFolderNameByType(InternalVmType type) {
      String folderName = null;
      // Any type without a case here leaves the name null, and the assertion below then fails.
      switch (type) {
         case INTERNAL_TEMPLATE:
            folderName = Util.getInternalTemplateFolderName();
            break;
         case REPLICA:
            folderName = Util.getReplicaVmFolderName();
            break;
         case PARENT:
            folderName = Util.getParentVmFolderName();
            break;
         case RESYNC_SURROGATE:
            folderName = Util.getResyncVmFolderName();
            break;
         default:
            break;
      }
      Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());
      return folderName;
   }

   /**
    *  Execute the action.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // Only actions built with the type-based constructor reach this branch.
      if (folderName == null) {
         folderName = getFolderNameByType(folderType);
      }

      try {
         // check whether the folder exists or not
         CPFolder folder = mVcSubsystem.getFolderForRPByName(folderName, rpMoid);
         // An existing folder ends the action here: nothing is created and no tags are added.
         if (folder != null) {
            resultFolderMoId = folder.getMoid();
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
         }

         // The resolved root is kept in the field, so the duplicate-name lookup below searches the
         // same parent.
         if (rootFolderMoId == null) {
            CPResourcePool cpRp = mVcSubsystem.getResourcePoolByMoid(rpMoid);
            rootFolderMoId = mVcSubsystem.getVmFolder(cpRp.getDataCenterMoid());
         }

         resultFolderMoId = mVcSubsystem.createFolder(rootFolderMoId, folderName);
         // Tags are added only to newly created folders, and only when at least one tag is given.
         if (tags != null && tags.length > 0) {
            mVcSubsystem.addTag(resultFolderMoId, tags);
         }

         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (CPVcSubsystemException e) {
         // A duplicate-name error still counts as success: the existing child of the root with
         // that name supplies the MoId, and a failed lookup is only logged.
         if (e.isDuplicateName()) {
            logger.warn("Folder : " + folderName + " already exists");
            try {
               resultFolderMoId = mVcSubsystem.findChild(rootFolderMoId, folderName).getMoId();
            } catch (CPException lookupFailure) {
               logger.warn("Cannot find the existing folder " + folderName, lookupFailure);
            }
            vcCallback.invoke(VcTaskStatus.Success, null);
         } else {
            // Other subsystem errors reach the callback as Error, with the exception as the
            // result.
            vcCallback.invoke(VcTaskStatus.Error, e);
         }
      } catch (CPVcException e) {
         vcCallback.invoke(VcTaskStatus.Error, e);
      }
   }

   public String getResultFolderMoId() {
      return this.resultFolderMoId;
   }
}
