package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.internalvm.ClusterParentVmsCleaner;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps each config name to its task class; NONE has no class, so it is never found from a class.
 */
public enum BackgroundTask {

   HOST_MAINTENANCE_ENABLER("HostMaintenanceEnabler",HostMaintenanceEnabler.class),
   CLUSTER_PARENT_VMS_CLEANER("ClusterParentVmsCleaner",ClusterParentVmsCleaner.class),
   INTERNAL_VM_SWEEPER("InternalVmSweeper",InternalVmSweeper.class),
   PARENT_VM_RECOVERER("ParentVmRecoverer",ParentVmRecoverer.class),
   NONE( "none", null );

   private String taskName;
   private Class<?> clazz;

   BackgroundTask( String taskName, Class<?> clazz ) {
      this.taskName = taskName;
      this.clazz = clazz;
   }

   /**
    * Gets all background tasks
    * @return Set containing all tasks except NONE
    */
   public static Set<BackgroundTask> getAllBackgroundTasks() {
      // A fresh mutable set on every call, so callers may modify it.
      HashSet <BackgroundTask> enums = new HashSet<>( Arrays.asList( BackgroundTask.values() ));
      enums.remove( NONE );
      return enums;
   }

   /**
    * Returns the enum that corresponds to a class if one exists
    * @param clazz the class
    * @return enum corresponding to the class if one exists, otherwise null
    */
   public static BackgroundTask getEnumFromClass( final Class<?> clazz ) {
      for ( BackgroundTask bt: BackgroundTask.values() ) {
         // The null check skips NONE; an unmatched class falls through to null.
         if ( bt.clazz != null && bt.clazz.equals( clazz ) ) {
            return bt;
         }
      }
      return null;
   }

   /**
    * Converts raw config string to a set of Enums
    * @param backgroundTasks comma separated string of tasks
    * @return Set<BackgroundTask> of matching task names, or all tasks if the string is empty
    */
   public static Set<BackgroundTask> getBackgropundTasks( final String backgroundTasks ) {
      Set<BackgroundTask> result = new HashSet<>();
      // Null or blank input means all tasks, not none.
      if ( backgroundTasks == null || backgroundTasks.trim().isEmpty() ) {
         return getAllBackgroundTasks();
      }
      // Matching ignores case and surrounding spaces, and unknown or empty entries are dropped.
      // Example: " InternalVmSweeper , FOO" gives {INTERNAL_VM_SWEEPER}.
      Set<String> tasks = Arrays.stream(backgroundTasks.trim().split(","))
                                   .map(task -> task.trim())
                                   .map(task -> task.toLowerCase())
                                   .collect(Collectors.toSet());

      for ( BackgroundTask bt : BackgroundTask.values() ) {
         if ( tasks.contains( bt.taskName.toLowerCase() ) ) {
            result.add( bt );
         }
      }

      // NONE is kept only when it is the sole match, so "none,InternalVmSweeper" gives
      // {INTERNAL_VM_SWEEPER}. If no names match, the result is empty.
      if ( result.contains( NONE ) && result.size() != 1 ) {
         result.remove( NONE );
      }

      return result;
   }
}
