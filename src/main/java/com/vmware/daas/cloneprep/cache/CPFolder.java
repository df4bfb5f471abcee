/*
 * Holds a cached folder's child entities and disabled methods, which are filled in through the
 * nested BasicProperties setters, and turns the folder into a VcVmFolder. transform copies the
 * core fields and then looks up each child virtual machine and sub-folder in the object store to
 * record its moid and name. If any single lookup fails, the whole conversion returns null. The
 * datacenter moid is asked of the superclass once and then reused.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;

public class CPFolder extends CachedObject implements Externalizable<VcVmFolder> {

   /**
    * The getters below hand back these arrays as they are, with no copy, so changing a returned
    * array changes the cached state.
    */
   final BasicProperties basic = new BasicProperties();
   private String dcMoid;
   private static final Logger logger = Logger.getLogger(CPFolder.class);

   public CPFolder(final FolderStore fStore, final String moid) {
      super(fStore, moid);
   }

   public MoType.MoTypeIdPair[] getChildEntity() {
      return basic.childEntity;
   }

   public String[] getDisabledMethod() {
      return basic.disabledMethod;
   }

   @Override
   public String getDataCenterMoid() {
      // A null value means the moid has not been resolved yet. If the superclass also returns
      // null, the lookup is simply repeated on the next call.
      if (dcMoid != null) {
         return dcMoid;
      } else {
         dcMoid = super.getDataCenterMoid();
         return dcMoid;
      }
   }

   public static class BasicProperties {
      private String[] disabledMethod;
      private MoType.MoTypeIdPair[] childEntity;

      public void setDisabledMethod(final String[] disabledMethod) {
         this.disabledMethod = disabledMethod;
      }

      public void setChildEntity(final MoType.MoTypeIdPair[] childEntity) {
         this.childEntity = childEntity;
      }
   }

   @Override
   public VcVmFolder transform() {
      final VcVmFolder ret = new VcVmFolder();
      Util.populateExternalCore(this, ret);
      final MoType.MoTypeIdPair[] typeIdPairs = getChildEntity();
      // When the child list is null or empty, ret.vms and ret.subFolders are left unset rather
      // than set to empty lists.
      if (typeIdPairs != null && typeIdPairs.length > 0) {
         ret.vms = new ArrayList<VcBasicInfo>();
         ret.subFolders = new ArrayList<VcBasicInfo>();
         // Child pairs of any type other than VIRTUAL_MACHINE or FOLDER are skipped without a
         // trace.
         for (final MoType.MoTypeIdPair pair : typeIdPairs) {
            try {
               if (MoType.VIRTUAL_MACHINE == pair.getMoType()) {
                  final CPVirtualMachine vm = (CPVirtualMachine) getObject(
                        MoType.VIRTUAL_MACHINE.toString(), pair.getMoId());
                  final VcBasicInfo info = new VcBasicInfo();
                  info.moId = vm.getMoid();
                  info.name = vm.getName();
                  ret.vms.add(info);
               } else if (MoType.FOLDER == pair.getMoType()) {
                  final CPFolder folder = (CPFolder) store.getObject(MoType.FOLDER.toString(), pair.getMoId());
                  final VcBasicInfo info = new VcBasicInfo();
                  info.moId = folder.getMoid();
                  info.name = folder.getName();
                  ret.subFolders.add(info);
               }
            } catch (CPVcSubsystemException | CPVcException e) {
               logger.warn("Error getting the object from the cache " + pair.getMoId());
               // Returning here throws away the partly built result, so callers get null instead
               // of a folder whose child lists are incomplete.
               return null;
            }
         }
      }
      return ret;
   }
}
