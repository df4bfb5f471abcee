package com.vmware.daas.cloneprep.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stopwatch for performance logging
 */
public class StopWatch
{
   /**
    * Sentinel for startTime and stopTime; the state methods at the end derive unstarted, running
    * and stopped from which of the two still hold it.
    */
   private static final long NOT_SET = -1;

   private long      startTime;
   private long      stopTime;
   private long      pausedTime;
   /**
    * Non-null only while paused; it times the current pause so resume can add its length to
    * pausedTime.
    */
   private StopWatch pausingStopWatch;


   public StopWatch()
   {
      this.reset();
   }

   public void reset()
   {
      this.startTime = NOT_SET;
      this.stopTime = NOT_SET;
      this.pausedTime = 0;
      this.pausingStopWatch = null;
   }

   public long getStartTime()
   {
      return this.startTime;
   }

   public long getStopTime()
   {
      return this.stopTime;
   }

   /**
    * Starts the stopwatch
    *
    * @throws IllegalStateException if the stopwatch has not been reset before starting.
    * @throws IllegalStateException if start() is called while running (after
    *                               {@link #start()} and before {@link #stop()} or {@link #forceStop()}).
    */
   public void start()
   {
      // Checked first: once stopTime is set the watch stays stopped until reset, so start alone
      // cannot reuse it.
      if (this.stopped())
      {
         throw new IllegalStateException("Stopwatch must be reset before being"
               + " restarted.");
      }
      else if(this.running())
      {
         throw new IllegalStateException("Stopwatch already started.");
      }
      this.startTime = System.currentTimeMillis();
   }

   /**
    * Restarts the stopwatch from 0
    */
   public void restart()
   {
      this.reset();
      this.start();
   }

   /**
    * Stops the stopwatch, setting the stop time. Use this method when the
    * stopwatch is expected to be running and not paused. Otherwise, use
    * {@link #forceStop()}.
    *
    * @throws IllegalStateException if {@link #stop()} after already stopped (after {@link #stop()}, and before
    *                               {@link #start()}).
    * @throws IllegalStateException if {@link #stop()} while paused (after {@link #pause()} and before
    *                               {@link #resume()})
    */
   public void stop()
   {
      if (!this.running())
      {
         throw new IllegalStateException("Stopwatch is not running.");
      }
      if (this.paused())
      {
         throw new IllegalStateException("Stopwatch is paused.  Resume was not called.");
      }
      this.stopTime = System.currentTimeMillis();
   }

   /**
    * Pause the watch (pause the time that must not be measured).
    *
    * @throws IllegalStateException if the watch was already paused.
    */
   public void pause()
   {
      if (this.paused())
      {
         throw new IllegalStateException("Stopwatch is already paused.");
      }
      // A fresh watch per pause, so its elapsed time covers only this pause.
      this.pausingStopWatch = new StopWatch();
      this.pausingStopWatch.start();
   }

   /**
    * Resume a paused watch, and add the pause time into
    * total the paused time.
    *
    * @throws IllegalStateException if the watch wasn't paused.
    */
   public void resume()
   {
      if (!this.paused())
      {
         throw new IllegalStateException("Stopwatch is not paused.");
      }

      // Stopping first fixes the pause length; pausedTime sums all completed pauses.
      this.pausingStopWatch.stop();
      this.pausedTime += this.pausingStopWatch.getElapsedMillis();

      this.pausingStopWatch = null;
   }

   /**
    * Forcefully stops the stopwatch, setting the stop time. Unlike
    * {@link #stop()}, this method should only be used when state indicates
    * that the stopwatch should not be in the current state. For
    * example, in a catch block.
    */
   public void forceStop()
   {
      // Order matters: stop throws while paused and while not running, so resume and start come
      // first. An already stopped watch is left unchanged.
      if (this.paused())
      {
         this.resume();
      }
      if (this.unstarted())
      {
         this.start();
      }
      if (this.running())
      {
         this.stop();
      }
   }

   /**
    * Gets the elapsed time in milliseconds.
    *
    * @return the elapsed time in milliseconds.
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called before the stopwatch is started
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called while paused (after {@link #pause()} and
    * before {@link #resume()})
    */
   public long getElapsedMillis()
   {
      if (this.unstarted())
      {
         throw new IllegalStateException("Stopwatch has not started.");
      } else if (this.paused())
      {
         throw new IllegalStateException("Stopwatch is paused.");
      }

      if (this.stopped())
      {
         // Example: start 1000, stop 5000 and paused 1500 give 2500 ms.
         return this.stopTime - this.startTime - this.pausedTime;
      }
      else
      {
         // While running, time counts up to now, minus completed pauses.
         return System.currentTimeMillis() - this.startTime - this.pausedTime;
      }
   }

   /**
    * Gets the elapsed time in seconds.
    *
    * @return the elapsed time in seconds.
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called before the stopwatch is started
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called while paused (after {@link #pause()} and
    * before {@link #resume()})
    */
   public long getElapsedSeconds()
   {
      // Integer division truncates: 2999 ms gives 2.
      return getElapsedMillis() / 1000;
   }

   /**
    * Gets the elapsed time in hours:minutes:seconds.milliseconds.
    * Day is not used; the elapsed time is assumed to be less than 24 hours.
    *
    * @return the elapsed time in hours:minutes:seconds.milliseconds.
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called before the stopwatch is started
    * @throws IllegalStateException if {@link #getElapsedMillis()} is called while paused (after {@link #pause()} and
    * before {@link #resume()})
    */
   public String getPrettyElapsedTime()
   {
      // A new formatter per call keeps no SimpleDateFormat state shared between calls.
      SimpleDateFormat  prettyPrintFormat = new SimpleDateFormat("HH:mm:ss.SSS");
      // GMT keeps the local zone offset out of the hours. HH wraps at 24 hours: 90,000,000 ms (25
      // h) prints 01:00:00.000.
      prettyPrintFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return prettyPrintFormat.format(new Date(getElapsedMillis()));
   }

   /**
    * @return whether the stopwatch has been reset and the timer hasn't started
    */
   public boolean unstarted()
   {
      return this.startTime == NOT_SET && this.stopTime == NOT_SET;
   }

   /**
    * @return whether the stopwatch is started and not yet finished
    */
   public boolean running()
   {
      return this.startTime != NOT_SET && this.stopTime == NOT_SET;
   }

   /**
    * @return whether the stopwatch is finished
    */
   public boolean stopped()
   {
      // True whenever stopTime is set, whatever the start time.
      return this.stopTime != NOT_SET;
   }

   /**
    * @return whether the stopwatch is currently in paused (after {@link #pause()}, not resumed and not stopped yet)
    */
   public boolean paused()
   {
      // Paused depends only on pausingStopWatch, which resume and reset clear.
      return this.pausingStopWatch != null;
   }
}
