/*
 * Enables or disables a fixed set of vCenter methods on one managed entity and keeps a cached
 * record of which methods are disabled in step with it. execute skips all work when the
 * DISABLE_METHODS feature is unsupported or the param is marked skipped. Otherwise
 * computeProtectedMethods compares the requested methods with the cached disabled set. It yields
 * the methods that really need toggling and the disabled set that will result. After the enable or
 * disable call, that resulting set overwrites the cache entry. The callback reports Success on
 * every path, including caught exceptions.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Action to disable/enable methods on entities.
 */

public class ToggleProtectEntityAction extends VcAction {
   /**
    * Input parameters for this action.
    *
    */
   public static class ExecuteParam implements ActionInParam {
      /**
       * Managed object id of the entity whose methods are toggled.
       */
      private final String moId;
      /**
       * Delay in milliseconds applied by waitIfNeeded before toggling; zero means no sleep.
       */
      private final int waitTimeInMillisec;
      private final boolean skip;
      /**
       * Chooses when the wait happens in execute and is passed to the cache lookup.
       */
      private final boolean isForNewVm;

      /**
       * Constructor.
       *
       * @param moId MOID
       * @param waitTime before disabling MOID
       * @param isForNewVm to indicate whether the protected vm is newly created and primed or not
       *
       */
      public ExecuteParam(String moId, TimeSpan waitTime, boolean isForNewVm) {
         Assert.notNull(moId, "MoId cannot be null");
         this.moId = moId;
         Assert.notNull(waitTime, "waitTime cannot be null");
         // The TimeSpan is converted once, and the non-negative check runs on the converted value,
         // so a zero wait is accepted.
         waitTimeInMillisec = waitTime.getMilliSeconds();
         Assert.that(waitTimeInMillisec >= 0, "waitTime cannot be a negative number");
         skip = false;
         this.isForNewVm = isForNewVm;
      }

      /**
       * Constructor of ExecuteParam.
       *
       * @param moId MOID
       * @param waitTime before disabling MOID
       */
      public ExecuteParam(String moId, TimeSpan waitTime) {
         this(moId, waitTime, false);
      }

      public String getMoId() {
         return moId;
      }

      public int getWaitTime() {
         return waitTimeInMillisec;
      }

      public boolean isSkipped() {
         return skip;
      }

      public boolean getIsForNewVm() {
         return isForNewVm;
      }
   }

   private static final Logger logger = Logger.getLogger(ToggleProtectEntityAction.class);
   /**
    * Entity type used both to read and to update the cached disabled-method set.
    */
   private final MoType type;
   /**
    * Methods requested at construction; the same list is applied to every moId this action
    * executes on.
    */
   private final String[] protectedMethods;
   /**
    * Direction of the toggle: true enables the methods, false disables them.
    */
   private final boolean enable;

   public ToggleProtectEntityAction(Task parentTask, IVcSubsystem vcSubsystem, MoType type, boolean
         toEnable, String[] protectedMethods, String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(type, "MoType cannot be null");
      this.type = type;
      // Must hold at least one method; computeProtectedMethods asserts the same before using it.
      Assert.notNullOrEmpty(protectedMethods, "ProtectedMethods cannot be empty");
      this.protectedMethods = protectedMethods;
      enable = toEnable;
      mSharesNum = 2;
   }

   /**
    * To compute which methods to protect by consulting the cache.
    */
   private AbstractMap.SimpleEntry<String[], String[]> computeProtectedMethods(String moId, boolean isForNewVm)
         throws CPException {
      // Returns a pair: the key holds the methods that really need toggling, and the value holds
      // the full disabled set afterwards, to be written to the cache. Example: the cache holds [A,
      // B] and protectedMethods is [B, C]. Disabling gives key [C] and value [A, B, C]. Enabling
      // gives key [B] and value [A].
      Assert.notNull(moId, "MoId cannot be null");
      Assert.notNullOrEmpty(protectedMethods, "ProtectedMethods cannot be empty");

      String[] alreadyDisabled = mVcSubsystem.getDisabledMethodsByMoid(type, moId, isForNewVm);
      // With nothing cached as disabled, disabling applies to every requested method, and those
      // methods become the whole disabled set. Enabling has nothing to do and returns null for
      // both halves, which execute treats as no work.
      if (alreadyDisabled == null || alreadyDisabled.length == 0) {
         if (!enable) {
            return new AbstractMap.SimpleEntry<String[], String[]>(protectedMethods, protectedMethods);
         } else {
            return new AbstractMap.SimpleEntry<String[], String[]>(null, null);
         }
      }

      List<String> alreadyDisabledList = Arrays.asList(alreadyDisabled);
      // Arrays.asList gives a fixed-size list, so adds and removes go to this mutable copy. The
      // original list stays unchanged for the contains checks.
      List<String> currentDisabledMethodsList = new ArrayList<String>(alreadyDisabledList);
      List<String> result = new ArrayList<String>();
      for (String method : protectedMethods) {
         if (alreadyDisabledList.contains(method)) {
            // Disable an already disabled method - no-op
            if (enable) {
               result.add(method);
               // List.remove(Object) drops only the first match, so a method listed twice in the
               // cache still leaves one copy in the new disabled set.
               currentDisabledMethodsList.remove(method);
               if (logger.isDebugEnabled()) {
                  logger.debug("Adding method: " + method + " to be enabled.");
               }
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Will not disable method: " + method
                        + " since VC says it is already disabled.");
               }
            }
         } else {
            if (!enable) {
               result.add(method);
               // The new method is appended after the previously disabled ones, so the cached
               // order is existing entries followed by new ones.
               currentDisabledMethodsList.add(method);
               if (logger.isDebugEnabled()) {
                  logger.debug("Adding method: " + method + " to be disabled.");
               }
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Will not enable: " + method
                        + " since VC says it is already enabled.");
               }
            }
         }
      }
      return new AbstractMap.SimpleEntry<String[], String[]>(result.toArray(new String[result.size()]),
            currentDisabledMethodsList.toArray(new String[currentDisabledMethodsList.size()]));
   }

   /**
    * Sleeps for the given milliseconds only when the value is positive. An interrupt ends the wait
    * early, restores the interrupt flag and returns normally, so toggling still proceeds.
    */
   private void waitIfNeeded(int waitTimeInMillisecs, String moId, boolean isForNewVm) {
      if (logger.isDebugEnabled()) {
         logger.debug("For " + (isForNewVm ? "new" : "existing") + " vm: " + moId
               + ", sleeping for " + waitTimeInMillisecs + " second to "
               + (enable ? "enabled: " : "disabled: ") + Arrays.toString(protectedMethods));
      }
      if (waitTimeInMillisecs > 0) {
         try {
            Thread.sleep(waitTimeInMillisecs);
         } catch (InterruptedException e) {
            logger.warn("Thread interrupted while sleep.");
            Thread.currentThread().interrupt();
         }
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam) actionParams;
      // Either an unsupported DISABLE_METHODS feature on this vCenter or a skipped param
      // short-circuits to Success without touching vCenter or the cache.
      boolean skipped = !Feature.DISABLE_METHODS.isSupported(mVcSubsystem.getFeatureSet())
            || param.isSkipped();
      String moId = param.getMoId();
      Assert.notNull(moId, "Null MOID passed.");
      if (skipped) {
         if (logger.isDebugEnabled()) {
            logger.debug("Skipping ToggleProtectEntityAction for task "
                  + getParentTask().getTaskId()
                  + " and moId: "
                  + moId
                  + ". Is disable method supported: "
                  + Feature.DISABLE_METHODS.isSupported(mVcSubsystem.getFeatureSet()));
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Executing ProtectEntityAction for task " + getParentTask().getTaskId()
               + " and moId: " + moId + ", methods to be " + (enable ? "enabled: " : "disabled: ")
               + Arrays.toString(protectedMethods));
      }

      // Wait for few secs before toggling.
      int waitTimeInMillisecs = param.getWaitTime() <= 0 ? 0 : param.getWaitTime();

      try {
         boolean isForNewVm = param.getIsForNewVm();
         // A new VM always waits before the cache lookup, even when nothing turns out to need
         // toggling. An existing VM waits below, only when there is something to toggle.
         if (isForNewVm) {
            waitIfNeeded(waitTimeInMillisecs, moId, isForNewVm);
         }
         AbstractMap.SimpleEntry<String[], String[]> methodsToProtectAndCurrentDisableMethods = computeProtectedMethods(
               moId, isForNewVm);
         String[] methodsToProtect = methodsToProtectAndCurrentDisableMethods.getKey();
         // The null key from the empty-cache enable case and an empty array both fall to the else
         // branch, which only logs.
         if (methodsToProtect != null && methodsToProtect.length != 0) {
            if (!isForNewVm) {
               waitIfNeeded(waitTimeInMillisecs, moId, isForNewVm);
            }
            if (enable) {
               mVcSubsystem.enableEntityMethods(moId, methodsToProtect);
            } else {
               mVcSubsystem.disableEntityMethods(moId, methodsToProtect);
            }

            // The cache is overwritten only after the enable or disable call returns. If that call
            // throws, the catch block runs and the cached set stays as it was.
            mVcSubsystem.updateDisabledMethodsInCache(type, moId,
                  methodsToProtectAndCurrentDisableMethods.getValue());

            if (logger.isDebugEnabled()) {
               logger.debug("For moid: " + moId + (enable ? "enabled" : "disabled") + " methods: "
                     + Arrays.toString(methodsToProtect));
            }
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("All methods are already " + (enable ? "enabled" : "disabled")
                     + " for moid: " + moId);
            }
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (Exception e) {
         // Only the moId and the vCenter service URL vary in the message; the method list is the
         // full protectedMethods, not just the subset that was attempted.
         String msg = String
               .format(
                     "Error: fail to execute ProtectEntityAction, vcUrl: %s moId: %s methods failed to be "
                           + (enable ? "enabled: " : "disabled: ") + " %s", mVcSubsystem
                           .getServiceUrl(), moId, Arrays.toString(protectedMethods));
         logger.error(msg, e);
         // Errors are logged at error level but still reported to the callback as Success.
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }
}
