/*
 * Force-sweeps parent VMs on one vCenter. It gathers the hosts of the selected clusters and finds
 * every parent VM on those hosts, then runs one ForceSweepParentVmTask per parent inside a single
 * multi-task action. When no parent is found, it uses a no-op instead. The constructor builds all
 * of this at once, and the number of parents found is recorded for callers.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.Version;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ForceSweepAllParentVmsTask extends ProgressRegisterableTask implements
   ActionListGenerator {
   private static final Logger log = Logger.getLogger(ForceSweepAllParentVmsTask.class);
   private final IVcSubsystem vcSubsystem;
   private final String clusterMoid;
   /**
    * This value is set while the constructor builds its actions, so getNumOfParents reflects the
    * sweep once construction finishes; it is 0 when nothing was found.
    */
   private int numOfParentVms = 0;

   public ForceSweepAllParentVmsTask(final Request request, final VimClientConfig vcConfig,
      final String clusterMoid) throws CPException {
      super(request);
      Assert.notNull(request, "Request is null");
      Assert.notNull(vcConfig, "vcConfig is null");

      // A null clusterMoid selects every cluster that is not flagged to skip maintenance.
      this.clusterMoid = clusterMoid;

      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      Assert.notNull(this.vcSubsystem, "vcSubsytem is null");
      VcVersion version = this.vcSubsystem.getVcVersion();
      version.validateVersionSupport();
      addActionLinks(build(version));

      TaskStateDo taskDo =
         new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForDeleteParentVmsTask() throws CPException {
      List<ForceSweepParentVmTask> subTasks = new ArrayList<>();
      ActionLink actionLink;
      Set<CPComputeResource> clusters = vcSubsystem.getAllClusterComputeResources();
      // Because && binds tighter than ||, the filter is (not skipMaintenance and clusterMoid is
      // null) or the moid matches ignoring case. With clusterMoid "domain-c7", only that cluster
      // passes, even if it is flagged to skip. Collecting into a set merges hosts that appear more
      // than once.
      final Set<String> hosts =
         clusters
            .stream()
            .filter(
               c -> !c.isSkipMaintenance() && clusterMoid == null
                  || c.getMoid().equalsIgnoreCase(clusterMoid)).map(c -> c.getHosts())
            .flatMap(Collection::stream).collect(Collectors.toSet());
      Set<String> parentVms = vcSubsystem.findAllParentVmsForHosts(null, hosts);
      for (String parentMoid : parentVms) {
         ForceSweepParentVmTask task =
            new ForceSweepParentVmTask(this.request, vcSubsystem, null, parentMoid);
         subTasks.add(task);
      }
      // This count equals the number of distinct parent moids returned.
      numOfParentVms = subTasks.size();
      if (subTasks.isEmpty()) {
         actionLink = NoOpAction.constructSimpleNoOpAction(this);
         // The guard avoids building the argument array and querying the service URL when debug
         // logging is off.
         if (log.isDebugEnabled()) {
            log.debug("{} has no parent vm to sweep for VC {}.",
               new Object[] { this.getClass().getSimpleName(),
                  vcSubsystem.getVcConfig().getServiceUrl() });
         }
      } else {
         ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            subTasks.toArray(new ForceSweepParentVmTask[subTasks.size()]), ServiceEndPoint.OTHER);
         actionLink = new ActionLink(action, null, null, null);
         if (log.isDebugEnabled()) {
            log.debug("{} has {} parent vm(s) to sweep for VC {}.",
               new Object[] { this.getClass().getSimpleName(), numOfParentVms,
                  vcSubsystem.getVcConfig().getServiceUrl() });
         }
      }
      return actionLink;
   }

   public int getNumOfParents() {
      return numOfParentVms;
   }

   /**
    * Builds one link for a VC compatible with 6.0.0 and throws for any other version.
    */
   @Override
   public List<ActionLink> build(VcVersion compatibleVersion) throws CPException {
      List<ActionLink> actionLinks = new ArrayList<>();
      // More granular version check based action list should be here
      if (compatibleVersion.isCompatibleWith_6_0_0()) {
         actionLinks.add(createActionLinkForDeleteParentVmsTask());
         return actionLinks;
      }
      throw new CPUnsupportedVcVersionException(Version.VERSION_6_0_0, compatibleVersion);
   }
}
