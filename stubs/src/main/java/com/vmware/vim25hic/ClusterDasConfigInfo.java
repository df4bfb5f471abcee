/*
 * Stand-in for the vSphere SDK data object ClusterDasConfigInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only the HA enable flags, advanced options and heartbeat datastores. The vSphere SDK
 * class also has hostMonitoring, vmMonitoring, failoverLevel, admissionControlPolicy and
 * defaultVmSettings, which this stub omits.
 */
public class ClusterDasConfigInfo {

   protected Boolean enabled;
   protected Boolean admissionControlEnabled;
   protected List<OptionValue> option;
   protected List<ManagedObjectReference> heartbeatDatastore;

   public ClusterDasConfigInfo() {
   }

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean value) {
      this.enabled = value;
   }

   public Boolean isAdmissionControlEnabled() {
      return admissionControlEnabled;
   }

   public void setAdmissionControlEnabled(Boolean value) {
      this.admissionControlEnabled = value;
   }

   public List<OptionValue> getOption() {
      if (option == null) {
         option = new ArrayList<OptionValue>();
      }
      return this.option;
   }

   public List<ManagedObjectReference> getHeartbeatDatastore() {
      if (heartbeatDatastore == null) {
         heartbeatDatastore = new ArrayList<ManagedObjectReference>();
      }
      return this.heartbeatDatastore;
   }
}
