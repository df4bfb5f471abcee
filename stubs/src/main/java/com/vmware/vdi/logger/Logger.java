/*
 * Stand-in for the vendor logging library com.vmware.vdi.logger (not available here).
 * Only the members the project calls; it hands every call on to log4j 1.2 and
 * formats slf4j-style "{}" placeholders.
 */
package com.vmware.vdi.logger;

import org.apache.log4j.Level;

public class Logger {

   private final org.apache.log4j.Logger delegate;

   private Logger(org.apache.log4j.Logger delegate) {
      this.delegate = delegate;
   }

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(org.apache.log4j.Logger.getLogger(clazz));
   }

   public static Logger getLogger(String name) {
      return new Logger(org.apache.log4j.Logger.getLogger(name));
   }

   public boolean isTraceEnabled() {
      return delegate.isTraceEnabled();
   }

   public boolean isDebugEnabled() {
      return delegate.isDebugEnabled();
   }

   public boolean isInfoEnabled() {
      return delegate.isInfoEnabled();
   }

   public boolean isWarnEnabled() {
      return delegate.isEnabledFor(Level.WARN);
   }

   public boolean isErrorEnabled() {
      return delegate.isEnabledFor(Level.ERROR);
   }

   public void trace(Object message) {
      log(Level.TRACE, message, null);
   }

   public void trace(String message, Throwable t) {
      log(Level.TRACE, message, t);
   }

   public void trace(String format, Object... args) {
      logFormatted(Level.TRACE, format, args);
   }

   public void debug(Object message) {
      log(Level.DEBUG, message, null);
   }

   public void debug(String message, Throwable t) {
      log(Level.DEBUG, message, t);
   }

   public void debug(String format, Object... args) {
      logFormatted(Level.DEBUG, format, args);
   }

   public void info(Object message) {
      log(Level.INFO, message, null);
   }

   public void info(String message, Throwable t) {
      log(Level.INFO, message, t);
   }

   public void info(String format, Object... args) {
      logFormatted(Level.INFO, format, args);
   }

   public void warn(Object message) {
      log(Level.WARN, message, null);
   }

   public void warn(String message, Throwable t) {
      log(Level.WARN, message, t);
   }

   public void warn(String format, Object... args) {
      logFormatted(Level.WARN, format, args);
   }

   public void error(Object message) {
      log(Level.ERROR, message, null);
   }

   public void error(String message, Throwable t) {
      log(Level.ERROR, message, t);
   }

   public void error(String format, Object... args) {
      logFormatted(Level.ERROR, format, args);
   }

   public void fatal(Object message) {
      log(Level.FATAL, message, null);
   }

   public void fatal(String message, Throwable t) {
      log(Level.FATAL, message, t);
   }

   private void log(Level level, Object message, Throwable t) {
      if (!delegate.isEnabledFor(level)) {
         return;
      }
      if (t == null && message instanceof Throwable) {
         t = (Throwable) message;
      }
      delegate.log(Logger.class.getName(), level, message, t);
   }

   private void logFormatted(Level level, String format, Object... args) {
      if (!delegate.isEnabledFor(level)) {
         return;
      }
      Throwable t = null;
      int used = 0;
      StringBuilder sb = new StringBuilder();
      int from = 0;
      if (format != null) {
         int at;
         while ((at = format.indexOf("{}", from)) >= 0 && args != null && used < args.length) {
            sb.append(format, from, at).append(args[used++]);
            from = at + 2;
         }
         sb.append(format.substring(from));
      }
      if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
         t = (Throwable) args[args.length - 1];
      }
      delegate.log(Logger.class.getName(), level, sb.toString(), t);
   }
}
