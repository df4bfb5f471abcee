package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;

import java.util.TreeSet;

/**
 * This class represents snapshot object in Cache.
 */
public class CPSnapshot extends CachedObject {
	public static class BasicProperties {
		private VirtualDevice[] devices;

		public VirtualDevice[] getDevices() {
			return devices;
		}

		public void setDevices(VirtualDevice[] devices) {
			this.devices = devices;
		}
	}

	BasicProperties basic = new BasicProperties();

	CPSnapshot(ObjectStore store, String moid) {
		super(store, moid);
	}

	/**
	 * The purpose of the method is to retrieve the system disk delta disk type.
	 * 
	 * There could be multiple delta disks. The disk baking info could look like
	 * the following: base-0001 -> snapshot-0001 -> base-0002 -> snapshot-0002 ->
	 * current.
	 * 
	 * snapshot-0001 is not the most recent snapshot and has a parent backing
	 * (base-0002).
	 * 
	 * snapshot-0002 has no parent backing. So they backing info for snapshot-0002
	 * contains delta disk type while the backing info for snapshot-0001 is null.
	 * This method is to get the snapshot that has a null parent backing and
	 * retrieve the delta disk type from that.
	 * 
	 * @throws CPException
	 */
	public String getSystemBaseDiskDeltaDiskFormat(CPVirtualMachine masterVm) throws CPException {
		VirtualDisk snapOsDisk = this.getSystemDisk();
		Assert.notNull(snapOsDisk, "Failed to retrieve base disk for snapshot: " + this.getMoid());

		VirtualDisk vmVirtualDisk = masterVm.getSystemDisk();
		Assert.notNull(vmVirtualDisk, "Failed to retrieve base disk for vm: " + masterVm.getMoid());

		VirtualDeviceFileBackingInfo parentBackingInfo = snapOsDisk.getBackingInfo();
		// This cast assumes a flat ver2 backing. Any other backing type throws ClassCastException.
		VirtualDiskFlatVer2BackingInfo parentDiskBacking = (VirtualDiskFlatVer2BackingInfo) parentBackingInfo;
		// If the snapshot's own disk already carries a delta format, that format is the answer and
		// the VM's chain is not walked.
		if (parentDiskBacking.getDeltaDiskFormat() != null) {
			return parentDiskBacking.getDeltaDiskFormat();
		}

		String parentFileName = parentDiskBacking.getFileName();

		VirtualDeviceFileBackingInfo vmBackingInfo = vmVirtualDisk.getBackingInfo();
		// Walks the VM's live disk chain from the current backing toward its parents until it
		// reaches the snapshot's file, compared case-insensitively. prevBacking is then the child
		// just above that file. If the first backing already matches, prevBacking is the current
		// backing. If no file matches, prevBacking is the oldest backing in the chain.
		VirtualDiskFlatVer2BackingInfo currentBacking = (VirtualDiskFlatVer2BackingInfo) vmBackingInfo, prevBacking = currentBacking;
		while (currentBacking != null && !parentFileName.equalsIgnoreCase(currentBacking.getFileName())) {
			prevBacking = currentBacking;
			currentBacking = currentBacking.getParent();
		}
		// prevBacking is null only when the VM's system disk has no backing info at all.
		if (prevBacking == null) {
			throw new CPException("Unable to find prevBacking");
		}

		return prevBacking.getDeltaDiskFormat();
	}

	private VirtualDisk getSystemDisk() throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
		TreeSet<VirtualDisk> disks = VirtualMachineHelper.getVirtualDisks(this.basic.devices);
		if (disks == null || disks.size() == 0) {
			throw new CPVirtualDiskException("Unable to find virtual disks for snapshot: " + this.getMoid(),
					CPVirtualDiskException.Reason.DiskNotFound);
		}
		// The first disk in the set's ordering is treated as the system disk. A null or empty set
		// throws DiskNotFound.
		return disks.first();
	}

}
