/*
 * Holds a copy, with final fields, of a VM's snapshot hierarchy built from vSphere
 * VirtualMachineSnapshotTree lists. It offers depth-first search helpers and conversion to the
 * VcSnapshot transfer object. getSnapshots converts each node and recurses into its child list, so
 * the result mirrors the source tree. The three find methods walk the tree in pre-order and return
 * the first node that matches by snapshot id, creation time or managed object id.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.vim25hic.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnapshotTree implements Externalizable<VcSnapshot> {
   private final String name;
   private final String description;
   private final String moId;
   private final Date utcCreateTime;
   private final VirtualMachine.PowerState state;
   private final String snapshotId;
   private final List<SnapshotTree> children;

   /**
    * Null and empty inputs both give a new empty list, so every node built here has a non-null
    * children list.
    */
   public static List<SnapshotTree> getSnapshots(final List<VirtualMachineSnapshotTree> snapshots) {
      if ((snapshots == null) || snapshots.isEmpty()) {
         return new ArrayList<SnapshotTree>();
      }
      final List<SnapshotTree> result = new ArrayList<SnapshotTree>();

      for (final VirtualMachineSnapshotTree treeNode : snapshots) {
         final VirtualMachine.PowerState powerState;
         // Any power state other than off, on or suspended aborts the whole conversion with
         // CPInternalErrorException.
         switch (treeNode.getState()) {
            case POWERED_OFF:
               powerState = VirtualMachine.PowerState.PowerOff;
               break;
            case POWERED_ON:
               powerState = VirtualMachine.PowerState.PowerOn;
               break;
            case SUSPENDED:
               powerState = VirtualMachine.PowerState.Suspended;
               break;
            default:
               throw new CPInternalErrorException("Handle power state " + treeNode.getState());
         }
         // Children are converted before their parent node is created, with one recursion per tree
         // level.
         final List<SnapshotTree> children = getSnapshots(treeNode.getChildSnapshotList());

         // moId comes from the snapshot reference's value and snapshotId from the numeric id's
         // string form; the create time is reduced to a millisecond Date.
         final SnapshotTree item = new SnapshotTree(treeNode.getName(),
                                                    treeNode.getDescription(),
                                                    treeNode.getSnapshot().getValue(),
                                                    treeNode.getCreateTime().toGregorianCalendar().getTime(),
                                                    powerState,
                                                    treeNode.getId().toString(),
                                                    children);

         result.add(item);
      }
      return result;
   }

   /**
    * Protected; callers here may pass a null children list, which the find methods tolerate.
    */
   protected SnapshotTree(final String name,
                          final String description,
                          final String moId,
                          final Date createTime,
                          final VirtualMachine.PowerState powerState,
                          final String snapshotId,
                          final List<SnapshotTree> children) {

      this.name = name;
      this.description = description;
      this.moId = moId;
      this.state = powerState;
      this.snapshotId = snapshotId;
      this.children = children;
      this.utcCreateTime = createTime;
   }

   public long getCreateTime() {
      // Milliseconds since the epoch, the same unit that findSnapshotByCreateTime takes.
      return utcCreateTime.getTime();
   }

   public String getMoid() {
      return moId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getSnapshotId() {
      return snapshotId;
   }

   public List<SnapshotTree> getChildren() {
      return children;
   }

   public SnapshotTree findSnapshotById(final String snapshotId) {
      // StringUtils.equals is null-safe, so a null argument matches only a node whose snapshotId
      // is null.
      if (StringUtils.equals(snapshotId, this.snapshotId)) {
         return this;
      }

      if ((children == null) || children.isEmpty()) {
         return null;
      }

      // The search is depth-first in list order, so a match in an earlier subtree wins over later
      // siblings.
      for (final SnapshotTree child : children) {
         final SnapshotTree sst = child.findSnapshotById(snapshotId);
         if (sst != null) {
            return sst;
         }
      }
      return null;
   }

   public SnapshotTree findSnapshotByCreateTime(final long createTime) {
      // Matches only the exact millisecond; for example, 1000 does not match a node created at
      // 1001.
      if ((new Date(createTime)).equals(this.utcCreateTime)) {
         return this;
      }

      if ((children == null) || children.isEmpty()) {
         return null;
      }

      for (final SnapshotTree child : children) {
         final SnapshotTree sst = child.findSnapshotByCreateTime(createTime);
         if (sst != null) {
            return sst;
         }
      }
      return null;
   }

   public SnapshotTree findSnapshotByMoId(final String moid) {
      // Same pre-order search as findSnapshotById, keyed on the managed object id.
      if (StringUtils.equals(this.moId, moid)) {
         return this;
      }

      if ((children == null) || children.isEmpty()) {
         return null;
      }

      for (final SnapshotTree child : children) {
         final SnapshotTree sst = child.findSnapshotByMoId(moid);
         if (sst != null) {
            return sst;
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.daas.cloneprep.common.Externalizable#transform()
    */
   @Override
   public VcSnapshot transform() {
      final VcSnapshot ret = new VcSnapshot();
      ret.id          = getSnapshotId();
      ret.moid        = getMoid();
      // Parent fields are left null because a node does not store its parent; creation time and
      // power state are not carried over.
      ret.parentMoid  = null;
      ret.parentType  = null;
      ret.name        = getName();
      ret.description = getDescription();
      return ret;
   }
}
