/*
 * Moves internal VMs into folders under resource pools. The constructor takes a map from resource
 * pool id to folder id to VM ids and checks that the vCenter version is supported. It then builds
 * one MoveVmFolderAction link per pool-and-folder pair and records a task state whose total shares
 * sum the built actions. The VM ids for each move reach the action only at execution time, through
 * a pre-execute callback.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.MoveVmFolderAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MoveInternalVmsTask
extends ProgressRegisterableTask
implements ActionListGenerator
{
    private final IVcSubsystem                vcSubsystem;
    /**
     * Resource pool id, then folder id, then the set of VM ids to place in that folder.
     */
    private final Map<String, Map<String, Set<String>>> rpFolderVms;

    public MoveInternalVmsTask (Request request,
                              IVcSubsystem vc,
                              Map<String, Map<String, Set<String>>> rpFolderVms
                              )
                              throws CPException
            {
        super(request);
        Assert.notNull(rpFolderVms, "rpFolderVms is null");
        Assert.notNull(this.requestId, "Request Id is null");
        Assert.notNull(vc, "VC subsystem is null");
        this.vcSubsystem = vc;
        this.rpFolderVms = rpFolderVms;
        // Both fields must be set before this point, because build reads rpFolderVms and the
        // actions receive vcSubsystem.
        VcVersion version = this.vcSubsystem.getVcVersion();
        version.validateVersionSupport();
        addActionLinks(build(version));
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are totalled only after the links are added; with an empty map there are no
        // actions to count.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        this.setTaskState(taskDo);
            }
    /**
     * The callback returns a fresh ExecuteParam over the array captured here each time it is
     * invoked.
     */
    private ActionLink createActionLinkForMoveInternalVmsTask(String rpMoid, String folderMoid, String[] vmMoids)
            throws CPException
    {
    	MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(this, this.vcSubsystem, folderMoid, rpMoid);
        ActionLink actionLink = new ActionLink(
                moveFolderAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return (new MoveVmFolderAction.ExecuteParam(vmMoids));
                    }
                },
                null, null);
        return actionLink;
    }
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException
    {
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        
        for(Map.Entry<String, Map<String, Set<String>>> rpFolderVm: rpFolderVms.entrySet())
        {
        	String rpMoid = rpFolderVm.getKey();
        	Map<String, Set<String>> folderVms = rpFolderVm.getValue();
        	
        	for(Map.Entry<String, Set<String>> folderVm: folderVms.entrySet())
        	{
        		String folder = folderVm.getKey();
        		Set<String> vms = folderVm.getValue();
        		
        		// toArray copies the set, so later changes to the caller's set do not alter this
        		// move.
        		String[] vmMoids = vms.toArray(new String[vms.size()]);
        	
        		actionLinks.add(createActionLinkForMoveInternalVmsTask(rpMoid, folder, vmMoids));
        	}
        }
        return actionLinks;
    }
}
