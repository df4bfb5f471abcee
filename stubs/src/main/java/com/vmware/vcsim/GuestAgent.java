/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): the guest of each running VM,
 * doing what the ClonePrep guest agent does in a real guest. A short while after the VM starts
 * (power on, or an instant clone made running) its tools run and the agent reads the VM's
 * guestinfo and acts on what the VM is:
 *  - a guest customization handed to the VM (customizeVM) runs first: a sysprep joins the
 *    spec's workgroup or domain (events CustomizationStartedEvent, CustomizationSucceeded), then
 *    the guest shuts down when the spec says so (reboot "shutdown"), else it restarts and goes on;
 *  - internal template (guestinfo.it=1) or replica (guestinfo.replica=1) with its
 *    customization state "pending": customizes (state "success") and shuts the guest down; a
 *    replica whose guestinfo.AgentCustomizationFlags has the sysprep bit (0x80) only gets ready
 *    for sysprep (state "customizationBegin") and shuts down;
 *  - parent (guestinfo.parent=1): customizes a pending state and freezes the VM
 *    (runtime.instantCloneFrozen), which stays on;
 *  - any VM with guestinfo.clone.customizationState "pending" (an instant clone): customizes.
 * A guest shutdown powers the VM off a short while later. Every change goes through the inventory, so the collector sees it.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.CustomizationIdentification;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSysprep;
import com.vmware.vim25hic.CustomizationSysprepRebootOption;
import com.vmware.vim25hic.CustomizationWinOptions;
import com.vmware.vim25hic.GuestInfo;
import com.vmware.vim25hic.OptionValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class GuestAgent {

   static final String TOOLS_RUNNING = "guestToolsRunning";
   static final String TOOLS_NOT_RUNNING = "guestToolsNotRunning";
   /** How long a guest takes to boot, or to shut down (ms). */
   static final long GUEST_DELAY_MS = 500;
   /** guestinfo.AgentCustomizationFlags bit: the guest is customized by sysprep */
   static final int SYSPREP_FLAG = 0x80;

   private final VCenterStandIn vc;
   private final VirtualMachines vms;
   private final ScheduledExecutorService guests = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "vcsim-guests");
      t.setDaemon(true);
      return t;
   });
   /** VM -> its boot count: what a guest was started for must still be the VM's current run */
   private final Map<String, Integer> boots = new HashMap<>();

   GuestAgent(VCenterStandIn vc, VirtualMachines vms) {
      this.vc = vc;
      this.vms = vms;
   }

   /** The VM has started: its guest boots, then the agent acts. Called holding the vCenter lock. */
   void started(ManagedObject vm) {
      int boot = boots.merge(vm.mor.getValue(), 1, Integer::sum);
      guests.schedule(() -> booted(vm, boot), GUEST_DELAY_MS, TimeUnit.MILLISECONDS);
   }

   /** The guest was asked to shut down: it powers the VM off. */
   void shutdown(ManagedObject vm) {
      int boot = boots.getOrDefault(vm.mor.getValue(), 0);
      guests.schedule(() -> {
         synchronized (vc) {
            if (running(vm, boot)) {
               vms.stop(vm);
            }
         }
      }, GUEST_DELAY_MS, TimeUnit.MILLISECONDS);
   }

   private boolean running(ManagedObject vm, int boot) {
      return vc.find(vm.mor) == vm && VirtualMachines.isOn(vm) && boots.getOrDefault(vm.mor.getValue(), 0) == boot;
   }

   private void booted(ManagedObject vm, int boot) {
      synchronized (vc) {
         if (!running(vm, boot)) {
            return;
         }
         GuestInfo g = (GuestInfo) vm.get("guest");
         if (g == null) {
            g = new GuestInfo();
            vm.set("guest", g);
         }
         g.setToolsRunningStatus(TOOLS_RUNNING);
         String hostName = VirtualMachines.extra(vm, "guestinfo.hostName");
         g.setHostName(hostName == null ? vm.name() : hostName);
         boolean shutDown = false;
         CustomizationSpec handed = vms.customizations.remove(vm.mor.getValue());
         if (handed != null && customize(vm, handed)) {
            shutDown = true;
         } else if ("1".equals(VirtualMachines.extra(vm, "guestinfo.it"))) {
            shutDown = customize(vm, "guestinfo.it.customizationState", "success");
         } else if ("1".equals(VirtualMachines.extra(vm, "guestinfo.replica"))) {
            shutDown = customize(vm, "guestinfo.replica.customizationState",
                  (flags(vm) & SYSPREP_FLAG) != 0 ? "customizationBegin" : "success");
         } else if ("1".equals(VirtualMachines.extra(vm, "guestinfo.parent"))) {
            customize(vm, "guestinfo.parent.customizationState", "success");
            VirtualMachines.runtime(vm).setInstantCloneFrozen(true);
         } else {
            customize(vm, "guestinfo.clone.customizationState", "success");
         }
         vc.changed();
         if (shutDown) {
            shutdown(vm);
         }
      }
   }

   private static int flags(ManagedObject vm) {
      try {
         return Integer.parseInt(VirtualMachines.extra(vm, "guestinfo.AgentCustomizationFlags"));
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   /** Runs a customization handed to the VM; true when the guest then shuts down. */
   private boolean customize(ManagedObject vm, CustomizationSpec spec) {
      vc.event("CustomizationStartedEvent", vm.ref(), vm.name() + ": guest customization started");
      String joined = "";
      if (spec.getIdentity() instanceof CustomizationSysprep) {
         CustomizationIdentification id = ((CustomizationSysprep) spec.getIdentity()).getIdentification();
         if (id != null && id.getJoinDomain() != null) {
            joined = ", joined domain " + id.getJoinDomain();
         } else if (id != null && id.getJoinWorkgroup() != null) {
            joined = ", joined workgroup " + id.getJoinWorkgroup();
         }
      }
      vc.event("CustomizationSucceeded", vm.ref(), vm.name() + ": sysprep done" + joined);
      return spec.getOptions() instanceof CustomizationWinOptions
            && ((CustomizationWinOptions) spec.getOptions()).getReboot() == CustomizationSysprepRebootOption.SHUTDOWN;
   }

   /** Sets the state key to the state when it is pending; true when the agent did. */
   private boolean customize(ManagedObject vm, String stateKey, String state) {
      if (!"pending".equals(VirtualMachines.extra(vm, stateKey))) {
         return false;
      }
      OptionValue o = new OptionValue();
      o.setKey(stateKey);
      o.setValue(state);
      VirtualMachines.setExtra(VirtualMachines.config(vm), List.of(o));
      vc.event("CustomizationSucceeded", vm.ref(), vm.name() + ": " + stateKey + "=" + state);
      return true;
   }
}
