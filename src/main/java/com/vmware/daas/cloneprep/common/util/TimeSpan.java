/*
 * Holds a duration parsed once from text such as "90s" or "2h" into an int count of milliseconds,
 * and keeps the text for toString. Instances come only from valueOf or the from* factories, which
 * build that text from a number plus a unit suffix.
 */
package com.vmware.daas.cloneprep.common.util;

public class TimeSpan {
   public static final String DAYS = "d";
   public static final String HOURS = "h";
   public static final String MILLI_SECONDS = "ms";
   public static final String MINUTES = "m";
   public static final String SECONDS = "s";
   private static final int MILLIS_PER_SECOND = 1000;
   private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
   private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
   private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

   private final String stringValue;
   private final int milliSeconds;

   /**
    * Parsing runs in the constructor, so a malformed string fails at valueOf rather than at a
    * later getter call.
    */
   private TimeSpan(String timeSpan) {
      this.stringValue = timeSpan;
      this.milliSeconds = parse(timeSpan);
   }

   public static TimeSpan valueOf(String timeSpan) {
      return new TimeSpan(timeSpan);
   }

   /**
    * Each getter gives the whole span in that unit, truncated, not one component of it: "2d" gives
    * getHours 48, and "90s" gives getMinutes 1.
    */
   public int getDays() {
      return milliSeconds / MILLIS_PER_DAY;
   }

   public int getHours() {
      return milliSeconds / MILLIS_PER_HOUR;
   }

   public int getMilliSeconds() {
      return this.milliSeconds;
   }

   public int getMinutes() {
      return milliSeconds / MILLIS_PER_MINUTE;
   }

   public int getSeconds() {
      return milliSeconds / MILLIS_PER_SECOND;
   }

   public boolean shorterThan(TimeSpan other) {
      return milliSeconds < other.milliSeconds;
   }

   public boolean longerThan(TimeSpan other) {
      return milliSeconds > other.milliSeconds;
   }

   /**
    * Returns the text as given, so "60s" and "1m" print differently even though their millisecond
    * counts are equal.
    */
   @Override
   public String toString() {
      return stringValue;
   }

   public static TimeSpan fromMinutes(int mins) {
      return valueOf(mins + MINUTES);
   }

   public static TimeSpan fromSeconds(int secs) {
      return valueOf(secs + SECONDS);
   }

   public static TimeSpan fromMilliSeconds(long milliSecs) {
      Assert.that(milliSecs < Integer.MAX_VALUE);
      return valueOf(milliSecs + MILLI_SECONDS);
   }

   /**
    * Convert a time span to the specified time unit
    *
    * @param value input time value
    * @throws IllegalArgumentException if value is not in correct format.
    */
   private int parse(String value) throws IllegalArgumentException {
      Assert.notNullOrEmpty(value, "value cannot be null or empty");
      int amount;
      String unit;
      // The "ms" suffix is tested first because it also ends in "s"; otherwise "5ms" would be cut
      // to "5m", which fails to parse as a number.
      if (value.endsWith(MILLI_SECONDS)) {
         amount = Integer.parseInt(value.substring(0, value.length() - 2));
         unit = MILLI_SECONDS;
      } else {
         // Any other input takes its last character as the unit, so "90s" gives amount 90 and unit
         // "s", which the switch turns into 90000.
         amount = Integer.parseInt(value.substring(0, value.length() - 1));
         unit = value.substring(value.length() - 1);
      }

      switch (unit) {
         case MILLI_SECONDS:
            return amount;
         case SECONDS:
            return MILLIS_PER_SECOND * amount;
         case MINUTES:
            return MILLIS_PER_MINUTE * amount;
         case HOURS:
            return MILLIS_PER_HOUR * amount;
         case DAYS:
            return MILLIS_PER_DAY * amount;
         default:
            throw new IllegalArgumentException("invalid unit " + unit);
      }
   }
}
