/*
 * Decides whether a queued sweep of an internal VM should still run, by asking the VC subsystem
 * whether the VM is unused and checking the debug state of the relevant VM. The verdict goes to
 * the base class's PROCEED/CANCEL/FAIL handling. A sweepable VM proceeds, a VM that is no longer
 * sweepable cancels the parent task, and a CPException from the VC query is stored and fails the
 * task.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public class CheckInternalVmSweepableAction extends CheckTaskApplicableAction {

	private static final Logger logger = Logger.getLogger(CheckInternalVmSweepableAction.class);
	private final IVcSubsystem vcSubsystem;
	private final String vmToDeleteMoId;
	private final String replicaMoId;
	private final InternalVmType type;

	/**
	 * replicaMoId and type are not null-checked. type drives a switch, so a null type throws
	 * NullPointerException when the check runs. replicaMoId is only used for PARENT and in log
	 * text.
	 */
	public CheckInternalVmSweepableAction(Task parentTask, IVcSubsystem vcSubsystem, String vmToDeleteMoId,
			String replicaMoId, InternalVmType type) {
		super(parentTask);
		Assert.notNull(vcSubsystem, "vcSubsystem is null.");
		Assert.notNull(vmToDeleteMoId, "vmToDeleteMoId is null");
		mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcSubsystem.getServiceUrl());
		this.vcSubsystem = vcSubsystem;
		this.vmToDeleteMoId = vmToDeleteMoId;
		this.replicaMoId = replicaMoId;
		this.type = type;
		if (logger.isDebugEnabled()) {
			logger.debug("Creating a new CheckInternalVmSweepabilityAction for Task " + parentTask);
		}
		// One share, against 50 for CheckKMServerAction and 10 or 240 for CreateCloneAction.
		mSharesNum = 1;
	}

	@Override
	protected TaskApplicability checkTaskApplicable() {
		try {
			boolean sweepable = false;
			// For PARENT, the parent's unused state is judged together with its replica, and the
			// debug check is made on the replica rather than the parent. A type with no case
			// leaves sweepable false and so cancels.
			switch (type) {
			case INTERNAL_TEMPLATE:
				// Because of the short-circuit &&, the debug state is only looked up once the VM
				// is known to be unused.
				sweepable = vcSubsystem.isInternalTemplateUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
				break;
			case REPLICA:
				sweepable = vcSubsystem.isReplicaUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
				break;
			case PARENT:
				sweepable = vcSubsystem.isParentUnused(vmToDeleteMoId, replicaMoId) && !isDebugModeOn(replicaMoId);
				break;
			default:
				break;
			}
			if (sweepable) {
				return TaskApplicability.PROCEED;
			}
			logger.info("Internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId
					+ ") is no longer sweepable, canceling sweeping for this VM.");
			return TaskApplicability.CANCEL;
		} catch (CPException e) {
			// setException must come before returning FAIL, because the base execute asserts that
			// an exception is set for that outcome.
			logger.error("Unable to check sweepability for internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId
					+ "), failing sweeping for this VM", e);
			setException(e);
			return TaskApplicability.FAIL;
		}
	}

	/**
	 * Returns true only when the VM's debug state equals the name of INTERNAL_VM_DEBUG_STATE.ON. A
	 * blank moid, any other state, or one of the three caught lookup exceptions gives false, so a
	 * failed lookup does not block an otherwise unused VM from being swept.
	 */
	private boolean isDebugModeOn(String vmMoid) {
		if (StringUtils.isBlank(vmMoid)) {
			return false;
		}

		try {
			CPVirtualMachine vm = vcSubsystem.getVirtualMachineByMoid(vmMoid);
			// Calling equals on the constant makes a null debug state count as off instead of
			// throwing.
			if (!VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(vm.getDebugState())) {
				return false;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Internal VM ( " + vm.getMoid() + " ) debug state is on ");
			}

			return true;

		} catch (CPVcSubsystemException | CPVcException | CPRuntimeException e) {
			logger.error("Failed to find internal VM by Moid: " + vmMoid);
		}

		return false;
	}
}
