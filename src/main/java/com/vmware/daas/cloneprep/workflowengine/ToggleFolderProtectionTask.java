package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The ToggleFolderProtectionTask task is responsible for enabling and disabling protection for internal VM folders
 * in vCenter 6 and above.
 */
public class ToggleFolderProtectionTask extends ProgressRegisterableTask implements ActionListGenerator, ProgressUpdateable {
    private final Logger logger = Logger.getLogger(ToggleFolderProtectionTask.class);
    IVcSubsystem vcSubsystem;

    // task objects
    List<CPFolder> internalVmFolders;

    /**
     * Links are built here, so a vCenter older than 6.0.0 makes construction throw before any task
     * state is set.
     */
    public ToggleFolderProtectionTask(Request request, IVcSubsystem vc, List<CPFolder> internalVmFolders) throws CPException {
        super(request);
        vcSubsystem = vc;
        this.internalVmFolders = internalVmFolders;
        VcVersion version = vcSubsystem.getVcVersion();

        addActionLinks(build(version));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are counted from the actions added above, so this must stay after addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Builds one link for a single folder. enable picks the empty-folder enabled method set,
     * otherwise the folder disabled method set.
     */
    protected ActionLink createActionLinksForFolderProtection(final String folderMoid, final boolean enable) {
        ToggleProtectEntityAction protectFolderAction;
        if (enable) {
            protectFolderAction = new ToggleProtectEntityAction(this, vcSubsystem, MoType.FOLDER, true,
                    VcConstants.EMPTY_FOLDER_ENABLED_METHODS, null);
        } else {
            protectFolderAction = new ToggleProtectEntityAction(this, vcSubsystem, MoType.FOLDER, false,
                    VcConstants.FOLDER_DISABLED_METHODS, null);
        }

        ActionLink actionLink = new ActionLink(protectFolderAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                // The folder moid is fixed when the link is made, and the action runs with a
                // zero-second timespan.
                return new ToggleProtectEntityAction.ExecuteParam(folderMoid, TimeSpan.fromSeconds(0));
            }
        }, null, null);

        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        List<ActionLink> links = new ArrayList<>();

        if (version.isCompatibleWith_6_0_0()) {
            // create a HashMap with key being the dataCenterMoid and value being the list of folders under that dc.
            Map<String, List<CPFolder>> dataCenterFolderMap = new HashMap<>();
            // Folders are grouped by datacenter. HashMap gives no fixed order for the datacenters
            // visited below.
            for (CPFolder folder : internalVmFolders) {
                List<CPFolder> f = dataCenterFolderMap.get(folder.getDataCenterMoid());
                if (f == null) {
                    f = new ArrayList<CPFolder>();
                }
                f.add(folder);
                dataCenterFolderMap.put(folder.getDataCenterMoid(), f);
            }

            // toggle the protection on the folders in the one dc then on the next dc and so on..
            for (String dataCenter: dataCenterFolderMap.keySet()) {
                List<CPFolder> fs = dataCenterFolderMap.get(dataCenter);
                boolean enable = true; // whether to enable the folder methods, i.e. drop the protection.

                // create a link to enable protection on each folder if they are not empty.
                // Otherwise, choose to disable protection.
                for (CPFolder folder : fs) {
                    // One lookup per folder, stopping at the first folder that has VMs.
                    List<CPVirtualMachine> vms = vcSubsystem.getAllVirtualMachinesByFolder(folder.getMoid());
                    if (logger.isDebugEnabled()) {
                        logger.debug("InternalVmSweeper found " + vms.size() + " internal vms under the folder " + folder.getMoid());
                    }
                    if (vms.size() == 0) {
                        continue;
                    } else {
                        // One non-empty folder decides for the whole datacenter. With folders A (0
                        // VMs), B (2 VMs) and C (0 VMs), C is never looked up and all three get
                        // disable links.
                        enable = false;
                        if (logger.isDebugEnabled()) {
                            logger.debug("The folder " + folder.getMoid() + "is not empty, need protection.");
                        }
                        break;
                    }
                }
                
                // Create a link to enable or disable protection on all the eligible folders in this dc.
                for (CPFolder folder : fs) {
                    links.add(createActionLinksForFolderProtection(folder.getMoid(), enable));
                }
            }
        } else {
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }

        return links;
    }
}
