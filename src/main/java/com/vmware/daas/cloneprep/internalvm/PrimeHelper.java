/*
 * Collects PrimeInfo groups, each pairing one replica VM and its snapshot moid with the parent
 * proposals it serves, and answers which replica or snapshot serves a given proposal. Lookups scan
 * groups in insertion order, match proposals by reference, and return the first hit or null.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper holding the replica info that belongs to groups of parent proposals.
 */
public class PrimeHelper {

   public static class PrimeInfo {
      /**
       * The replica VM for the parent proposals.
       */
      public CPVirtualMachine replicaVm;
      /**
       * The snapshot moId in the replica vm.
       */
      public String replicaSsMoId;
      /**
       * Parent proposals served by the replica vm.
       */
      public List<ProposedInternalVmSpec> parentProposals;
   }

   /**
    * Returned directly by getPrimeInfos, so callers see and can change the live list.
    */
   private final List<PrimeInfo> primeInfos = new ArrayList<PrimeInfo>();

   public PrimeHelper() {
      // Nothing to do.
   }

   public void addPrimeInfo(PrimeInfo primeInfo) {
      Assert.notNull(primeInfo, "PrimeInfo is null");
      primeInfos.add(primeInfo);
   }

   public List<PrimeInfo> getPrimeInfos() {
      return primeInfos;
   }

   public CPVirtualMachine getReplicaVmByParentProposal(ProposedInternalVmSpec parentProposal) {
      Assert.notNull(parentProposal, "parentProposal is null");

      for (PrimeInfo pi : primeInfos) {
         for (ProposedInternalVmSpec proposal : pi.parentProposals) {
            // Reference comparison: an equal but distinct proposal object does not match.
            if (parentProposal == proposal) {
               return pi.replicaVm;
            }
         }
      }

      return null;
   }

   public String getReplicaSnapshotMoIdByParentProposal(ProposedInternalVmSpec parentProposal) {
      Assert.notNull(parentProposal, "parentProposal is null");

      for (PrimeInfo pi : primeInfos) {
         for (ProposedInternalVmSpec proposal : pi.parentProposals) {
            if (parentProposal == proposal) {
               return pi.replicaSsMoId;
            }
         }
      }

      return null;
   }
}
