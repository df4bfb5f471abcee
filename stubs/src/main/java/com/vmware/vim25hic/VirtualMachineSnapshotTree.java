/*
 * Stand-in for the vSphere SDK data object VirtualMachineSnapshotTree (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Snapshot tree node holding name, description, state, creation time, id and a lazily created
 * child list; unlike the SDK class, it has no owning VM reference.
 */
public class VirtualMachineSnapshotTree {

   protected VirtualMachinePowerState state;
   protected List<VirtualMachineSnapshotTree> childSnapshotList;
   protected String name;
   protected String description;
   protected ManagedObjectReference snapshot;
   protected XMLGregorianCalendar createTime;
   protected Integer id;

   public VirtualMachineSnapshotTree() {
   }

   public VirtualMachinePowerState getState() {
      return state;
   }

   public void setState(VirtualMachinePowerState value) {
      this.state = value;
   }

   public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
      if (childSnapshotList == null) {
         childSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
      }
      return this.childSnapshotList;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String value) {
      this.description = value;
   }

   public ManagedObjectReference getSnapshot() {
      return snapshot;
   }

   public void setSnapshot(ManagedObjectReference value) {
      this.snapshot = value;
   }

   public XMLGregorianCalendar getCreateTime() {
      return createTime;
   }

   public void setCreateTime(XMLGregorianCalendar value) {
      this.createTime = value;
   }

   public Integer getId() {
      return id;
   }

   public void setId(Integer value) {
      this.id = value;
   }
}
