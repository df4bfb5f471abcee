/*
 * Plans the resync of one desktop clone using a VC subsystem and linked-clone flag passed in by
 * the caller. The constructor derives the internal VM lookup spec, builds the action links, then
 * takes an image-link lock on the master VM and records total shares. build adds the internal VM
 * lookup link first. It then resyncs only if a recompose clone or surrogate already exists;
 * otherwise it falls back to creating the clone from a provisioning spec. For a resync, a
 * pre-execute callback fills the ResyncSingleCloneTask with its filter, links, replica, parent,
 * host and datastore from the existing internal VM view.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A task that orchestrates the resync workflow on a single clone.
 */
public class ResyncSingleCloneWrapperTask extends ProvisioningWrapperTask {

   /**
    * Shared with the resync task and the fallback creation path; its compute spec, folder and
    * clone specs drive both.
    */
   private final CloneResyncSpec resyncSpec;
   private final SingleCloneResyncSpec singleCloneResyncSpec;

   /**
    * Constructor.
    *
    * @param request
    *           A handle to original request.
    * @param vc
    *           The Virtual Center subsystem.
    * @param isLC
    *           Whether this task is run in Linked Clones configuration.
    * @param resyncSpec
    *           The clone resync specification.
    * @param singleCloneResyncSpec
    *           The resync specification for this particular desktop clone.
    * @throws CPException
    *            If any error occurs.
    */
   public ResyncSingleCloneWrapperTask(final Request request,
                                       final IVcSubsystem vc,
                                       final boolean isLC,
                                       final CloneResyncSpec resyncSpec,
                                       final SingleCloneResyncSpec singleCloneResyncSpec)
            throws CPException {

      super(request, vc, isLC);

      Assert.notNull(resyncSpec, "CloneResyncSpec is null");
      this.resyncSpec = resyncSpec;
      Assert.notNull(singleCloneResyncSpec,
               "SingleCloneResyncSpec is null");
      this.singleCloneResyncSpec = singleCloneResyncSpec;
      // Assigned before build runs, and read again after build to find the master VM whose image
      // link is locked.
      this.lookupSpec = InternalVmLookupUtil.fromResyncSpec(resyncSpec);
      // build action links
      this.addActionLinks(this.build(this.vcSubsystem.getVcVersion()));
      // Lock the image link of the master VM for this task
      LockManager.InterTaskLock imageLinkReadLock =
               LockManager.createImageLinkLock(InternalVmLookupUtil
                        .getMasterVmCoreProperties(this.vcSubsystem,
                                 this.lookupSpec),
                        this.getClass());
      // The lock is set only after build, so a planning failure throws before any lock is
      // attached.
      this.setInterTaskLock(imageLinkReadLock);
      TaskStateDo taskDo =
               new BaseTaskStateDo(UUID.randomUUID().toString(),
                        this.getClass().getSimpleName());
      // Shares are counted after build, so they cover the lookup link plus either the resync or
      // the creation link.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink
   createActionLinkForResyncSingleCloneTask() throws CPException {

      // A single ResyncSingleCloneTask is created here; the callback below fills its inputs in
      // place.
      final ResyncSingleCloneTask resyncSingleCloneTask =
               new ResyncSingleCloneTask(getRequest(),
                        this.vcSubsystem, this.resyncSpec,
                        this.singleCloneResyncSpec,
                        this.isLC);
      ServiceEndPoint srvEndpoint =
               new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
                        this.vcSubsystem.getServiceUrl());
      ExecuteMultipleTasksAction action =
               new ExecuteMultipleTasksAction(this,
                        new ResyncSingleCloneTask[] { resyncSingleCloneTask },
                        srvEndpoint);
      // The callback reads existingView and the task's advanced config only when invoked, not when
      // the link is built.
      ActionLink actionLink =
               new ActionLink(
                        action,
                        new PreActionExecute() {

                           @Override
                           public ActionInParam invoke() throws CPException {
                              // Initialize the params
                              final InternalVmViewGenerator.LinkFilter filter =
                                       getFilterForCloning(
                                                resyncSingleCloneTask.getAdvConfig(),
                                                existingView
                                                .isTieringUsed());

                              // Link source: LC with vGPU uses the expanded vGPU links, LC without
                              // vGPU uses all links, and non-LC uses full links reverse sorted by
                              // datastore; a null or empty result throws.
                              final List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks =
                                       isLC ? (filter.useVgpu ? existingView
                                                .getExpandedLinksForLC_VGPUS()
                                                : existingView.getAllLinks())
                                                : existingView
                                                .getFullLinksReverseSortedByDS();
                              Assert.notNullOrEmpty(fullLinks,
                                                    "No full links for internal VMs found");
                              resyncSingleCloneTask.setFilter(filter);
                              resyncSingleCloneTask.setFullLinks(fullLinks);

                              // A fast refresh skips best-link selection, so no replica, parent,
                              // selected host or clone datastore is set; only the vGPU case sets a
                              // host.
                              if (resyncSingleCloneTask.isFastRefresh()) {
                                 // need to pick up the new replica from the
                                 // same host
                                 if (filter.useVgpu) {
                                    resyncSingleCloneTask.setHost(resyncSingleCloneTask
                                             .getRecomposeVm()
                                             .getHost());
                                 }
                                 return null;
                              }

                              // The best link is chosen by the subsystem from the candidates, the
                              // clone name, the filter and the LC flag.
                              final InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink selectedLink =
                                       vcSubsystem.getBestLink(
                                                fullLinks,
                                                resyncSingleCloneTask
                                                .getCloneName(),
                                                filter,
                                                isLC);
                              // The datastore end supplies the replica VM and, unless tiering
                              // replaces it, the clone datastore.
                              InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd dsLe =
                                       selectedLink.getDatastoreLinkEnd();
                              Assert.notNull(dsLe,
                                             "DatastoreLinkEnd is missing from InternalVmLink");
                              CPVirtualMachine replicaVm =
                                       dsLe.getReplicaVm();
                              Assert.notNull(replicaVm,
                                             "Replica VM missing from DatastoreLinkEnd");
                              resyncSingleCloneTask
                              .setReplicaVm(replicaVm);

                              InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd hLe =
                                       selectedLink.getHostLinkEnd();
                              // Non-LC clones need a host end with a parent VM and a host, and any
                              // missing piece throws; in LC mode hLe may be null and is passed on
                              // as is.
                              if (!isLC) {
                                 Assert.notNull(hLe,
                                                 "HostLinkEnd is missing from"
                                          + " InternalVmLink");
                                 CPVirtualMachine parentVm =
                                          hLe.getParentVm();
                                 Assert.notNull(parentVm,
                                                 "Parent VM missing from HostLinkEnd");
                                 resyncSingleCloneTask
                                            .setParentVm(parentVm);

                                 CPHost selectedHost = hLe.getHost();
                                 Assert.notNull(selectedHost,
                                                 "Selected host missing"
                                                 + " from HostLinkEnd");
                                 resyncSingleCloneTask
                                            .setSelectedHost(selectedHost);
                              }
                              // if tiering is used - figure out from which
                              // datastore to select
                              // a best datastore for this tiered clone
                              if (existingView.isTieringUsed()) {
                                 // With tiering, the clone datastore is picked from the view's
                                 // clone datastores for the chosen replica and host end, replacing
                                 // the selected link's datastore end.
                                 final List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses =
                                          existingView
                                          .getCloneDatastores();
                                 dsLe =
                                          vcSubsystem
                                          .getBestDSLinkForReplicaTiering(cloneDses,
                                                                          replicaVm,
                                                                          hLe,
                                                                          resyncSingleCloneTask
                                                                          .getCloneName(),
                                                                          isLC);
                              }
                              // Without tiering this is the datastore of the link picked above.
                              resyncSingleCloneTask
                              .setCloneDatastore(dsLe
                                                             .getDatastore());
                              return null;
                           }
                        }, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();

      if (version.isCompatibleWith_6_0_0()) {

         // The lookup link always comes first, ahead of either the resync or the creation link.
         links.add(createActionLinkForInternalVmsLookup());

         // We need to check if a resync workflow is even possible on this
         // clone. Doing this check in the planning phase lets us construct
         // an ActionLink that creates a single clone instead, if needed.

         String cloneUuid = this.singleCloneResyncSpec.cloneUUID;
         String resyncFolderMoId =
                  Util.getResyncFolderMoId(this.vcSubsystem,
                           this.resyncSpec.computeSpec.resourcePoolMoId);

         // Surrogate folder choice: a non-LC clone on VC 6.6.0 or later uses the spec's
         // folderMoid, while LC clones or older versions use the resync folder found from the
         // resource pool.
         String surrogateFolderMoId;
         /*
          * For non-LC clones on vc versions 6.6.0 and above the
          * surrogate VM is provisioned in the folder given in the
          * resync spec.
          */
         if (this.vcSubsystem.getVcVersion()
                  .isCompatibleWith_6_6_0()
                  && (!this.isLC)) {

            surrogateFolderMoId = this.resyncSpec.folderMoid;
         } else {
            surrogateFolderMoId = resyncFolderMoId;
         }
         // Resync is possible if either a recompose clone or a surrogate for this UUID exists in
         // that folder; the surrogate lookup runs only when no recompose clone is found.
         boolean resyncWorkflow =
                  ResyncSingleCloneTask.getRecomposeClone(this.vcSubsystem,
                           cloneUuid, surrogateFolderMoId,
                           this.isLC) != null ||
                           ResyncSingleCloneTask.getSurrogate(
                                    this.vcSubsystem, cloneUuid,
                                    surrogateFolderMoId, this.isLC) != null;

         if (!resyncWorkflow) {
            CloneProvisioningSpec cloneProvisioningSpec =
                     this.toProvisioningSpec(this.resyncSpec);
            SingleCloneCreationSpec singleCloneCreationSpec = null;

            // The first creation spec whose cloneUUID matches this clone's UUID is used.
            for (SingleCloneCreationSpec cloneCreationSpec : cloneProvisioningSpec.singleCloneSpecs) {
               if (this.singleCloneResyncSpec.cloneUUID
                        .equals(cloneCreationSpec.cloneUUID)) {
                  singleCloneCreationSpec = cloneCreationSpec;
                  break;
               }
            }

            if (singleCloneCreationSpec != null) {
               links.add(createActionLinkForCreateSingleCloneTask(this,
                        cloneProvisioningSpec,
                        singleCloneCreationSpec));
            } else {
               // Thrown when no resync state exists and the provisioning spec has no entry for
               // this UUID, so neither path can be planned.
               throw new CPException(
                        "Original clone with uuid: "
                                 + this.singleCloneResyncSpec.cloneUUID
                                 + " is missing or failed to"
                                 + " create. Resync workflow wants to fall back"
                                 + " to regular clone creation, but tenant didn't"
                                 + " send us enough information for this operation.");
            }
         } else {
            links.add(createActionLinkForResyncSingleCloneTask());
         }
      } else {
         // Versions not compatible with 6.0.0 are rejected during planning.
         throw new CPUnsupportedVcVersionException(Version.VERSION_6_0_0, version);
      }

      return links;
   }
}
