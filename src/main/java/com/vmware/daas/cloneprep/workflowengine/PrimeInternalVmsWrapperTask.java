/*
 * Drives priming for several lookup specs on one vCenter through two links. The first link holds
 * one PrimeInternalVmsTask in internal-template-only mode for the first spec. The second link
 * holds one full PrimeInternalVmsTask per spec, all in a single action, and each of these runs its
 * own folder, lookup and internal template steps. An inter-task lock, keyed on the first spec's
 * master VM deployment properties, is attached to the wrapper.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrimeInternalVmsWrapperTask extends Task implements ActionListGenerator {

   private final IVcSubsystem vcSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private VcConfig.VcConnectionSpec vcSpec;

   private final ResourcePrimingSpec primeSpec;
   private final InternalVmLookupSpec[] lookupSpecs;
   private final boolean tagAsPrimed;
   private final boolean createParents;

   /**
    * Not checked here; each inner PrimeInternalVmsTask asserts it and its effective input are
    * non-null, so a null fails while build runs in the constructor.
    */
   private DebugSettingHelper debugSetting;

   public PrimeInternalVmsWrapperTask(Request request,
                                      ResourcePrimingSpec primeSpec,
                                      boolean tagAsPrimed,
                                      InternalVmLookupSpec[] lookupSpecs,
                                      boolean createParents,
                                      DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;
      this.vcSpec = primeSpec.vcConnSpec;
      this.tagAsPrimed = tagAsPrimed;
      this.createParents = createParents;
      // At least one lookup spec is required, because the internal template step and the lock both
      // use lookupSpecs[0].
      Assert.notNullOrEmpty(lookupSpecs, "LookupSpecs is null or empty");
      this.lookupSpecs = lookupSpecs;
      this.debugSetting = debugSetting;

      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                     vcSpec.vcConnId.userName,
                                                     vcSpec.password,
                                                     true,
                                                     vcSpec.sslCertThumbprint,
                                                     vcSpec.sslCertThumbprintAlgo,
                                                     vcSpec.computePolicies,
                                                     vcSpec.featureSet,
                                                     Boolean.TRUE.equals(vcSpec.parentsDisabled));
      // No vAPI subsystem is created here; this subsystem serves the version check and the lock's
      // deployment property lookup.
      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcSpec.vcConnId.urlEndPoint);
      // Building the links constructs every inner PrimeInternalVmsTask now, so their assertions
      // and version checks run inside this constructor.
      this.addActionLinks(this.build(vcSubsystem.getVcVersion()));

      // The lock key comes only from the first lookup spec's master VM deployment properties and
      // this class.
      this.setInterTaskLock(LockManager.createImageLinkLock(
         InternalVmLookupUtil.getMasterVmAllDeploymentProperties(vcSubsystem, lookupSpecs[0]),
         this.getClass()
      ));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   private ActionLink createActionLinkForInternalTemplate() throws CPException {
      // With createParents false and doItOnly true, the inner task builds only its folder, lookup
      // and internal template links.
      PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(this.getRequest(), this.primeSpec, this.tagAsPrimed, this.lookupSpecs[0], false, true, this.debugSetting);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new PrimeInternalVmsTask[]{primeItTask}, srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   private ActionLink createActionLinkForReplicaAndParent() throws CPException {
      List<PrimeInternalVmsTask> primeTasks = new ArrayList<>();
      // Example: three lookup specs give three PrimeInternalVmsTask instances in one action, each
      // with doItOnly false and this wrapper's createParents and tagAsPrimed.
      for (InternalVmLookupSpec lookupSpec : this.lookupSpecs) {
         PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(this.getRequest(), this.primeSpec, this.tagAsPrimed, lookupSpec, this.createParents, false, this.debugSetting);
         primeTasks.add(primeItTask);
      }
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, primeTasks.toArray(new PrimeInternalVmsTask[primeTasks.size()]), srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();
      if (version.isCompatibleWith_6_0_0()) {
         links.add(createActionLinkForInternalTemplate());
         links.add(createActionLinkForReplicaAndParent());
         return links;
      }
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }
}
