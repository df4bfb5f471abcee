package com.vmware.daas.cloneprep.common.profiling;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.StopWatch;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.vdi.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Profiling entry measuring running and waiting time of a request, task, action or API call.
 */
public class ProfileEntry {

   public static final String SYS_PROFILE_ID = "system";

   /**
    * Profile Behavior when profiling entry is created. Possible choices include starting to measure from
    * the start, waiting until startOrResume()/goRun() or noop and measure later manually.
    */
   public static enum ProfileBehavior {
      RUN_ON_CREATE,
      WAIT_ON_CREATE,
      NO_OP_ON_CREATE
   };

   /**
    * Possible levels of profiling are request, task, action, etc
    */
   public static enum ProfileLevel {
      REQUEST,
      TASK,
      ACTION,
      VC_API,
      AD_API
   };

   /**
    * These are the only keys details can be stored under; addDetails rejects a null key.
    */
   public static enum ProfileField {
      // Request Context Fields
      REQUEST_ID,
      REQUEST_NAME,
      TASK_ID,
      TASK_NAME,
      ACTION_NAME,
      VC_URL,
      API_NAME,
      API_VARIANT,
      AD_FQDN,
      CLONE_UUID,
      RETRY_COUNT
   };

   /**
    * Map to store additional profiling instance specific '<key,value>' details.
    * This kind of generalization basically encapsulates underlying map interface
    */
   private static class ProfileDetails {
      private final Map<ProfileField, String> profileDetails = new HashMap<>();

      private String getDetail(ProfileField key) {
         return this.profileDetails.get(key);
      }

      // Enforce addProfileDetail through key's enum defined in ProfileEntry
      // to prevent client from 'adding-junk' through map interface
      private final void addDetails(ProfileField key, String profileValue) {
         // The key must be non-null, but a null value is stored as given.
         Assert.notNull(key, "PROFILE_CONSTANTS cannot be null");
         this.profileDetails.put(key, profileValue);
      }

      @Override
      public String toString() {
         StringBuffer strb = new StringBuffer();
         for (Map.Entry<ProfileField, String> e : this.profileDetails.entrySet()) {
            strb.append(e.getKey().name() + "=" + e.getValue() + " ");
         }
         return this.profileDetails.toString();
      }
   };

   private static final Logger logger = Logger.getLogger(ProfileEntry.class);
   private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
   /**
    * Read once at class load, so a later config change has no effect. The property must hold a
    * Boolean, since it is unboxed here. When it is false, every public method below returns early
    * with null, -1, false or a no-op.
    */
   private static final boolean doProfiling = (Boolean) ConfigManager
         .getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
   /**
    * Sentinel for start and end times that have not been recorded yet.
    */
   private static final long NOT_SET = -1;

   private ProfileLevel level;
   private ProfileDetails profileDetails;

   private final StopWatch runningTime = new StopWatch();
   private final StopWatch waitingTime = new StopWatch();
   private long startTime = NOT_SET;
   private long endTime = NOT_SET;

   public static class JsonProfileEntry {
      public ProfileLevel level;
      public Map<ProfileField, String> profileDetails;
      public String formattedStartTime;
      public String formattedEndTime;
      public long end2endTime;
      public long runningTime;
      public long waitTime;
   }

   public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior) {
      Assert.notNull(profileLevel, "PROFILE_LEVEL cannot be null");
      this.level = profileLevel;
      this.profileDetails = new ProfileDetails();
      // behavior must be non-null, because switching on null throws. NO_OP_ON_CREATE falls to
      // default and leaves both watches unstarted.
      switch (behavior) {
      case RUN_ON_CREATE:
         this.goRun();
         break;
      case WAIT_ON_CREATE:
         this.goWait();
         break;
      default:
         break;
      }
   }

   /** This profile entry constructor creates and links profile entry to its parent profile.
    * @param profileLevel Profile level as defined in ProfileEntry.ProfileLevel
    * @param behavior Profile behavior (run or wait) when profile entry is created
    * @param parentEntry Parent profile entry (null for root request entry)
    */
   public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior, ProfileEntry parentEntry) {

      //construct a profile object
      this(profileLevel, behavior);

      // A child inherits the request ID, task ID and action name from its parent so its report
      // keeps the context. Only non-null values are copied. While profiling is disabled, the
      // parent returns null, so nothing is copied.
      if (parentEntry != null) {
         if (parentEntry.getProfileDetail(ProfileField.REQUEST_ID) != null) {
            // Going through addProfileDetail also registers this child with RequestManager under
            // the same request ID.
            this.addProfileDetail(ProfileField.REQUEST_ID,
                  parentEntry.getProfileDetail(ProfileField.REQUEST_ID));
         }

         if (parentEntry.getProfileDetail(ProfileField.TASK_ID) != null) {
            this.addProfileDetail(ProfileField.TASK_ID,
                  parentEntry.getProfileDetail(ProfileField.TASK_ID));
         }

         if (parentEntry.getProfileDetail(ProfileField.ACTION_NAME) != null) {
            this.addProfileDetail(ProfileField.ACTION_NAME,
                  parentEntry.getProfileDetail(ProfileField.ACTION_NAME));
         }
      }
   }

   /**
    * Returns profile level
    * @return
    */
   public ProfileLevel getLevel() {
      return this.level;
   }


   /**
    * Returns profile context details.
    * @param key
    * @return
    */

   public String getProfileDetail(ProfileField key) {
      if (!isEnabled()) {
         return null;
      }
      return this.profileDetails.getDetail(key);
   }

   /**
    * Adds profile context details.
    * @param key
    * @param value
    */
   public void addProfileDetail(ProfileField key, String value) {
      if (!isEnabled()) {
         return;
      }
      // Every entry given a request ID is registered with RequestManager under it, and is
      // registered again each time the ID is set.
      if (key == ProfileField.REQUEST_ID) {
         RequestManager.getInstance().addProfileEntry(value, this);
      }
      this.profileDetails.addDetails(key, value);
   }

   public static boolean isEnabled() {
      return doProfiling;
   }

   // this method is responsible for setting the startTime (if not previously initialized)
   private void startOrResume(StopWatch sw) {
      if (!isEnabled()) {
         return;
      }
      // startTime is set only by the first start of either watch, so it marks the earliest goRun()
      // or goWait() and is never moved later.
      if (sw.unstarted()) {
         sw.start();
         if (this.startTime == NOT_SET) {
            this.startTime = System.currentTimeMillis();
         }
      } else if (sw.paused()) {
         // A watch that is already running is left alone, which makes repeated goRun()/goWait()
         // calls no-ops.
         sw.resume();
      }
   }

   private void pause(StopWatch sw) {
      if (!isEnabled()) {
         return;
      }
      // An unstarted or already paused watch is left untouched.
      if (sw.running() && !sw.paused()) {
         sw.pause();
      }
   }

   /**
    * This method starts or resumes waiting time on a profileEntry instance.
    * Calling this method multiple times - assuming there is no intervening goRun()
    * method - is a no-op.
    *
    * {@link ProfileEntry#goRun()}
    */
   public void goWait() {
      if (!isEnabled()) {
         return;
      }
      // The new state's watch is started before the other is paused. A StopWatch
      // IllegalStateException is logged instead of thrown, so profiling never fails the caller.
      try {
         startOrResume(this.waitingTime);
         pause(this.runningTime);
      } catch (IllegalStateException e) {
         this.logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
      }
   }

   /**
    * This method starts or resumes running time on a profileEntry instance.
    * Calling this method multiple times - assuming there is no intervening goWait()
    * method - is a no-op.
    *
    * {@link ProfileEntry#goWait()}
    */
   public void goRun() {
      if (!isEnabled()) {
         return;
      }
      try {
         startOrResume(this.runningTime);
         pause(this.waitingTime);
      } catch (IllegalStateException e) {
         this.logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
      }
   }

   /**
    * Checks if currently profileEntry is being measured, by checking if either
    * of runningTime or waitingTime StopWatches is running.
    * @return true if a watch is started and not stopped or suspended, else false.
    */
   public boolean isMeasuring() {
      if (!isEnabled()) {
         return false;
      }
      return (this.runningTime.running() || this.waitingTime.running());
   }

   /**
    * Checks if end() method has been called in the past or not for the current
    * object instance
    * @return true if end() method has been called or profiling is disabled, else false.
    */
   public boolean hasEnded() {
      if (!isEnabled()) {
         return true;
      }
      return this.endTime != NOT_SET;
   }

   /**
    * Ends the profile entry: stops the waiting/running StopWatches and records the end time.
    * Call this method only once per request lifecycle once all measurements
    * for the request are complete.
    */
   public void end() {
      if (!isEnabled()) {
         return;
      }
      try {
         // endTime is recorded even if stopping a watch throws.
         this.runningTime.forceStop();
         this.waitingTime.forceStop();
      } catch (IllegalStateException e) {
         this.logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
      }
      // Once set, endTime is no longer NOT_SET, so hasEnded() returns true from here on.
      this.endTime = System.currentTimeMillis();
   }

   /**
    * Return formatted time.
    *
    * @param pattern
    * Format pattern as defined in java.text.SimpleDateFormat
    * @param timeStamp
    * Time in Unix milliseconds
    * @return
    * Return time in the requested format
    */
   public String getFormattedTime(String pattern, long timeStamp) {
      if (!isEnabled()) {
         return null;
      }
      // A new formatter is made per call because SimpleDateFormat is not thread-safe. An unset
      // time of -1 formats as one millisecond before the epoch instead of failing.
      SimpleDateFormat prettyPrintFormat = new SimpleDateFormat(pattern);
      return prettyPrintFormat.format(new Date(timeStamp));
   }

   /**
    * Returns profile entry start time in milliseconds elapsed since January
    * 1, 1970 UTC. Do not use this API for printing purpose.
    *
    * @return the startTime in milliseconds
    */
   public long getStartTime() {
      if (!isEnabled()) {
         return NOT_SET;
      }
      return this.startTime;
   }

   /**
    * Returns profile entry end time in milliseconds elapsed since January 1,
    * 1970 UTC. Do not use this API for printing purpose.
    * Profile entry must have ended before this API call.
    *
    * {@link ProfileEntry#end()}
    *
    * @return the endTime in milliseconds
    */
   public long getEndTime() {
      if (!isEnabled()) {
         return NOT_SET;
      }
      return this.endTime;
   }

   /**
    * Gets total time spent in running state, in milliseconds. Do not use this
    * API for printing purpose.
    *
    * @return the running time in milliseconds, or -1 if it cannot be read
    */
   public long getRunningTime() {
      if (!isEnabled()) {
         return NOT_SET;
      }
      try {
         // If the watch cannot report its time, the exception is logged and -1 is returned
         // instead.
         return this.runningTime.getElapsedMillis();
      } catch (IllegalStateException e) {
         this.logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
      }
      return NOT_SET;
   }

   /**
    * Gets total time spent in waiting state, in milliseconds. Do not use this
    * API for printing purpose.
    *
    * @return the waiting time in milliseconds, or -1 if it cannot be read
    */
   public long getWaitTime() {
      if (!isEnabled()) {
         return NOT_SET;
      }
      try {
         return this.waitingTime.getElapsedMillis();
      } catch (IllegalStateException e) {
         this.logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
      }
      return NOT_SET;
   }

   /**
    * Gets end to end time, in milliseconds.
    *
    * This time is not the same as the sum of runningTime + waitingTime, since
    * there may be intervening delays between goRun or goWait calls that
    * count towards end2end time but are not captured in runningTime or waitingTime.
    *
    * @return the end to end time in milliseconds
    */
   public long getEndToEndTime() {
      if (!isEnabled()) {
         return NOT_SET;
      }
      // This is only meaningful after end(). For example, a start of 1000 and an end of 4500 gives
      // 3500.
      return getEndTime() - getStartTime();
   }

   public JsonProfileEntry toJsonEntry() {
      JsonProfileEntry jentry = new JsonProfileEntry();
      jentry.level = this.level;
      // This shares the live details map rather than a copy, so later additions appear in the JSON
      // entry.
      jentry.profileDetails = this.profileDetails.profileDetails;
      jentry.formattedStartTime = getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime());
      jentry.formattedEndTime = getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime());
      jentry.end2endTime = getEndToEndTime();
      jentry.runningTime = getRunningTime();
      jentry.waitTime = getWaitTime();
      return jentry;
   }

   /** Returns profileEntry details, if profileEntry has ended.
    * If profileEntry has not yet ended, then returns appropriate message.
    * @return profileEntry details with appropriate formatting, if profileEntry has ended. If profileEntry has not ended
    * or if profiling is disabled, appropriate message is returned.
    */
   public String getProfile() {
      if (!isEnabled()) {
         return "No Profiling Information available since Profiling is disabled.";
      }
      StringBuffer strb = new StringBuffer();
      strb.append("$Profile: ");
      // A full report is built only after both watches are stopped, normally by end(). Otherwise a
      // warning is logged and returned instead.
      if (this.runningTime.stopped() && this.waitingTime.stopped()) {
         strb.append("@LEVEL = " + this.level);
         strb.append(" & @START_TIME = " + getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime()));
         strb.append(" & @END_TIME = " + getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime()));
         strb.append(" & @END2END_MS = " + getEndToEndTime());
         strb.append(" & @RUNNING_MS = " + getRunningTime());
         strb.append(" & @WAITING_MS = " + getWaitTime());
         strb.append(" & @DETAILS = " + this.profileDetails.toString());
         return strb.toString();
      } else {
         String message = "ProfileEntry must be stopped before report can be generated.";
         this.logger.warn(message);
         strb.append(message);
         return strb.toString();
      }
   }
}
