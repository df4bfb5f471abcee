package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateFullCloneAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.StartProcessInGuestAction;
import com.vmware.daas.cloneprep.action.TransferFileToGuestAction;
import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.vimclient.VcVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Task to coordinate Full Clone Creation
 *
 * Most of the actual work is done by CreateFullCloneAction and the other actions.
 *
 */
public class CreateSingleFullCloneTask extends SingleCloneTask implements ActionListGenerator {
   // VcConnection to which the clone is being created.
   protected final IVcConnection vcConnection;
   // Specifies the properties of the clone being created.
   private final CloneProvisioningSpec provSpec;
   // Specifies the properties of the single clone being created.
   private final SingleCloneCreationSpec singleCloneCreationSpec;
   // Vm Moid of the clone being created.
   private String cloneVmMoid;

   // constants used to run the powershell script for transferring the LCM Spec.
   final String guestPSDirectoryPath = "C:\\Windows\\Temp\\vmware-lcm-ps";
   final String guestPSFileName = "CreateLCM.ps1";
   /**
    * Resolves to C:\Windows\Temp\vmware-lcm-ps\CreateLCM.ps1, the guest path the script is copied
    * to and run from.
    */
   final String guestPSFilePath = guestPSDirectoryPath + "\\" + guestPSFileName;
   /**
    * The generated script writes this same path literally; keep the two in step.
    */
   final String guestLCMFilePath = "C:\\AzureData\\CustomData.bin";
   final String psExePath = "C:\\windows\\system32\\WindowsPowerShell\\v1.0\\powershell.exe";

   /**
    * Constructor for CreateSingleFullCloneTask.
    *
    * @param vcConnection
    *    VcConnection to which the clone is being added
    * @param provSpec
    *    Specifies the properties of the clone being created
    * @param singleCloneCreationSpec
    *    Specifies the properties of the single clone being created
    * @throws CPException
    *    On any general error
    */
   public CreateSingleFullCloneTask(Request request, IVcConnection vcConnection,
                                    CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec)
         throws CPException {
      super(request, singleCloneCreationSpec.cloneUUID);

      Assert.that(StringUtils.isNotEmpty(singleCloneCreationSpec.cloneUUID),
            "CloneUUID is empty.");
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;
      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      this.provSpec = provSpec;
      Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
      this.singleCloneCreationSpec = singleCloneCreationSpec;

      // build() also validates the VC version, so an unsupported version throws before any link or
      // temp file is created.
      VcVersion version = vcConnection.getVcVersion();
      addActionLinks(build(version));

      // setup task state
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this
            .getClass().getSimpleName());

      // Must follow addActionLinks so the share total counts every action.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Builds a link for the CreateFullCloneAction.
    */
   private ActionLink constructActionLinkToCreateFullClone() throws CPException {
      // Specifies the new name of the clone.
      String vmName = singleCloneCreationSpec.cloneName;
      // Specifies the datastoreMoId to place the destination VM
      String bestDatastore = vcConnection.getBestDatastore(provSpec.storageSpec.cloneDatastoreMoIds)
            .getMoid();
      // moid of the resourcePool from which to clone
      String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
      // clone Profile Id
      String cloneProfileId = provSpec.cloneProfileId;
      // Compute override spec
      ComputeOverrideSpec overrideSpec = provSpec.computeOrideSpec;
      Map<String, Set<String>> nicNetworkMoIdsMap = Util
            .getNicNetworkMoIdsMap(provSpec.networkSpecs);
      // VmInstance Uuid for the master vm
      String vmInstanceUuid = provSpec.masterVmSpec.vmInstanceUuid;
      // Folder Moid to be used for the new clone
      String folderMoid = provSpec.folderMoid;
      // Customization Spec Name for the new clone
      String customizationSpecName = provSpec.masterVmSpec.customizationSpecName;
      String cloneUUID = singleCloneCreationSpec.cloneUUID;
      String computerName = singleCloneCreationSpec.guestComputerName;
      AdvancedConfigurationSpec advConfigSpec = new AdvancedConfigurationSpec();
      // A missing advancedConfig on either spec passes null instead of being dereferenced. In the
      // action below, a coresPerSocket of 0 or less is passed as null, so 0 sends no value while 2
      // sends 2.
      advConfigSpec.configMap = Util.mergeMaps(
            provSpec.advancedConfig == null ? null : provSpec.advancedConfig.configMap,
            singleCloneCreationSpec.advConfig == null ? null : singleCloneCreationSpec.advConfig.configMap);

      // Create the action.
      final CreateFullCloneAction createFCAction = new CreateFullCloneAction(
            this, vcConnection, vmName, bestDatastore, resourcePoolMoId,
            null, VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing, null,
            -1, cloneProfileId, cloneProfileId,
            overrideSpec == null ? null : overrideSpec.numCPU,
            overrideSpec == null ? null : overrideSpec.memoryInMB,
            overrideSpec == null || overrideSpec.coresPerSocket <= 0 ? null
                  : overrideSpec.coresPerSocket,
            nicNetworkMoIdsMap, vmInstanceUuid, folderMoid,
            cloneUUID, computerName, customizationSpecName, advConfigSpec);

      // Post action execute callback to do work after executing the action.
      ActionLink actionLink = new ActionLink(
            createFCAction, null, new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction)
                     throws CPException {
                  // Get the effective create clone action for this inherited
                  // action.
                  CreateFullCloneAction effectiveAction = (CreateFullCloneAction) createFCAction
                        .getEffectiveAction(inheritAction);
                  // The moid recorded here is read by the pre callbacks of the power-on, transfer
                  // and start-process links, so those links must stay after this one.
                  cloneVmMoid = effectiveAction.getResultCloneVmMoId();
               }
            }, null);
      return actionLink;
   }

   /**
    * Builds a link for PowerOnVmAction
    */
   private ActionLink constructActionLinkToPowerOnFullClone() throws CPException {
      // moid of the resourcePool from which to clone
      String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
      // Specifies the new name of the clone.
      String vmName = singleCloneCreationSpec.cloneName;

      PowerOnVmAction powerOnAction = new
            PowerOnVmAction(this, vcConnection, vmName, false, resourcePoolMoId);

      // cloneVmMoid is read when the action is about to run, not now; while the links are being
      // built it is still unset.
      ActionLink actionLink = new ActionLink(powerOnAction, new
            PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new PowerOnVmAction.ExecuteParam(cloneVmMoid);
               }
            }, null, null);

      return actionLink;
   }

   /**
    * Creates the powershell file to create the LCMSPEC via powershell script
    */
   private String createPSFileToCreateLCMSpec() throws CPException {
      // Specifies the new name of the clone.
      String vmName = singleCloneCreationSpec.cloneName;

      // The spec text comes only from provSpec's advanced config, not from the per-clone one.
      String specData = provSpec.advancedConfig == null ? null
            : (String) (provSpec.advancedConfig.configMap).get("guestinfo.clone.ves.vmhubconfig");
      // Escape characters that are special inside a double-quoted PowerShell string
      if (specData != null) {
         // Backticks are escaped first so the backticks added for quotes and dollars are not
         // doubled again; for example a"$b becomes a`"`$b.
         specData = specData.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
      }
      // The literal paths must match guestLCMFilePath and guestPSDirectoryPath. Removing its own
      // directory is the last step, after the spec file has its owner set.
      String psScript =
            /*
             * Write the spec into the LCM file, make SYSTEM its owner and
             * remove the script directory
             */
            "New-Item -Path \"C:\\AzureData\\CustomData.bin\" -ItemType File -Force\r\n" +
                  "Add-Content \"$Env:SystemDrive\\AzureData\\CustomData.bin\" \"" +
                  specData + "\"\r\n" +
                  "$owner = New-Object System.Security.Principal.NTAccount(\"NT AUTHORITY\\SYSTEM\")\r\n" +
                  "$acl = get-acl \"$Env:SystemDrive\\AzureData\\CustomData.bin\"\r\n" +
                  "$acl.SetOwner($owner)\r\n" +
                  "set-acl $Env:SystemDrive\"\\AzureData\\CustomData.bin\" $acl\r\n" +
                  "Remove-Item -Path \"C:\\Windows\\Temp\\vmware-lcm-ps\" -Recurse -Force";

      File file;
      // The file is written on the local host while this task is being constructed, not when the
      // transfer runs. createTempFile takes vmName as prefix and throws IllegalArgumentException,
      // which is not caught here, if it is shorter than three characters.
      try {
         //create a temp file
         file = File.createTempFile(vmName, ".temp");
         if (file.exists()) {
            //write it
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
               out.write(psScript);
            }
         }
      } catch (IOException e) {
         // Any IOException while creating or writing the file is rethrown as CPException, so the
         // transfer link is never built.
         throw new CPException("Error while creating PS script file for LCM spec: " + e.getMessage());
      }
      // Null is returned only if the temp file no longer exists by now.
      String filePath = null;
      if (file.exists()) {
         filePath = file.getAbsolutePath();
      }
      return filePath;
   }

   /**
    * Constructs the action link to transfer PS file to the guest VM
    */
   private ActionLink constructActionLinkToTransferPSFileToGuest() throws CPException {
      // moid of the resourcePool from which to clone
      String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
      // Fully qualified user to access the guest
      String adUser = AdUtil.getQualifiedDomainUserName(provSpec.adConnSpec.adConnId);
      // Given user's password
      String adPassword = provSpec.adConnSpec.password;
      //Path to the powershell script
      String sourceFilePath = createPSFileToCreateLCMSpec();
      // Creates the Transfer file action
      TransferFileToGuestAction TransferPSFileAction
            = new TransferFileToGuestAction(this, vcConnection,
            resourcePoolMoId, adUser, adPassword, sourceFilePath, guestPSFilePath);

      // Pre action execute callback to pass the clone VM moid to the action.
      ActionLink actionLink = new ActionLink(
            TransferPSFileAction, new PreActionExecute() {
               // Passes cloneVmMoid, set by the create step, when the transfer is about to run.
               @Override
               public ActionInParam invoke()
                     throws CPException {
                  return new TransferFileToGuestAction.ExecuteParam(cloneVmMoid);
               }
            }, null, null);

      return actionLink;
   }

   /**
    * Constructs the action link for the action - Execute the PS script on the guest.
    */
   private ActionLink constructActionLinkToExecutePSOnGuest() throws CPException {
      // moid of the resourcePool from which to clone
      String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
      // Fully qualified user to access the guest
      String adUser = AdUtil.getQualifiedDomainUserName(provSpec.adConnSpec.adConnId);
      // Given user's password
      String adPassword = provSpec.adConnSpec.password;

      //Argument of execution
      String argument = "-ExecutionPolicy Bypass " + guestPSFilePath;

      // Creates the start process action
      StartProcessInGuestAction executePSAction
            = new StartProcessInGuestAction(this, vcConnection, resourcePoolMoId, adUser,
            adPassword, psExePath, argument);

      // Pre action execute callback to pass the clone VM moid to the action.
      ActionLink actionLink = new ActionLink(
            executePSAction, new PreActionExecute() {
               // As with the transfer, the clone moid is taken at run time from the create step.
               @Override
               public ActionInParam invoke()
                     throws CPException {
                  return new StartProcessInGuestAction.ExecuteParam(cloneVmMoid);
               }
            }, null, null);

      return actionLink;
   }

   /**
    * Builds the list of ActionLinks for the full clone.
    */
   @Override
   public List<ActionLink> build(
         VcVersion version) throws CPException {
      // Throws for an unsupported VC before any link is built, so no temp script file is written.
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<>();

      // Order matters: every later link reads cloneVmMoid set by the create link, and the guest
      // file transfer and process start need the clone powered on.
      actionLinks.add(constructActionLinkToCreateFullClone());
      actionLinks.add(constructActionLinkToPowerOnFullClone());
      actionLinks.add(constructActionLinkToTransferPSFileToGuest());
      actionLinks.add(constructActionLinkToExecutePSOnGuest());

      return actionLinks;
   }
}
