package com.vmware.daas.cloneprep.common;

import java.util.HashSet;
import java.util.Set;

/**
 * This class contains configuration information related to background tasks
 */
public class BackgroundJobsConfig {
   /**
    * Lazily created singleton; getInstance is synchronized so only one instance is ever built.
    */
   private static BackgroundJobsConfig config;
   private final Object lock = new Object();
   private Set<BackgroundTask> disabled = new HashSet<>();
   private long timeReset;
   /**
    * 30 minutes.
    */
   public static final int MAX_TIME_TASK_DISABLED_MS = 30 * 60 * 1000;

   private BackgroundJobsConfig() {}

   public synchronized static BackgroundJobsConfig getInstance() {
      if ( config == null ) {
         config = new BackgroundJobsConfig();
      }
      return config;
   }

   /**
    * Allows one to check if a task still disabled.
    * @param clazz - class object of task
    * @return true if task is disabled, else false.
    * @throws IllegalArgumentException if the class does not correspond to any background task
    */
   public boolean isTaskDisabled( final Class<?> clazz ) throws IllegalArgumentException {
      // Unknown classes and NONE both throw rather than report enabled.
      BackgroundTask task = BackgroundTask.getEnumFromClass( clazz );
      if ( task == null || task.equals( BackgroundTask.NONE ) ) {
         throw new IllegalArgumentException( "Background task does not exist" );
      }

      synchronized (this.lock) {
         // A task counts as disabled only until timeReset; after that every task reports enabled
         // even though the set is not cleared.
         return config.disabled.contains( task ) && ( System.currentTimeMillis() < config.timeReset );
      }
   }

   /**
    * Disables the tasks and also sets the expiry time after which tasks are automatically re-enabled.
    * @param tasks tasks to disable, non-null
    */
   public void disableTasks( Set<BackgroundTask> tasks ) {
      synchronized ( this.lock ) {
         // Replaces the whole set and keeps the caller's set itself, which enableTasks later
         // mutates, so it must be modifiable. Every call restarts the 30-minute window.
         config.disabled = tasks;
         config.timeReset = System.currentTimeMillis() + MAX_TIME_TASK_DISABLED_MS;
      }
   }

   /**
    * Enables the indicated backgroundTasks
    *
    * @param tasks - tasks to enable, non-null
    */
   public void enableTasks(Set<BackgroundTask> tasks) {
      synchronized ( this.lock ) {
         for (BackgroundTask task : tasks) {
            // Removing tasks leaves the expiry time unchanged.
            config.disabled.remove(task);
         }
      }
   }
}
