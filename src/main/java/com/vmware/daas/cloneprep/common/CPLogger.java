/*
 * Wraps the vdi Logger so every message from the component carries the same prefix. Each level
 * method turns its input into prefixed text and hands it to the wrapped logger at the matching
 * level. The fatal methods are the exception and log at error level. The isXxxEnabled methods only
 * forward the level checks, so callers can test them before building costly messages.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.util.StringUtils;

/**
 * Wrapper for logger in component's code.
 */
public class CPLogger {
   
   /**
    * Obtained once in the constructor from the class name; every call delegates to it.
    */
   private Logger logger;
   
   /**
    * Prepended to every message and format string, including empty ones.
    */
   private static final String PREFIX = "{HIC} ";
   
   /**
    * Uses the class's full name, so new CPLogger(Foo.class) and new CPLogger(Foo.class.getName())
    * resolve the same logger name.
    */
   public CPLogger(Class<?> clazz) {
      this.logger = Logger.getLogger(clazz.getName());
   };
   
   public CPLogger(String className) {
      this.logger = Logger.getLogger(className);
   };
   
   public void debug(Object message) {
      logger.debug(getPrefixedMessageStr(message));
   }
   
   public void debug(Object message, Throwable t) {
      logger.debug(getPrefixedMessageStr(message), t);
   }
   
   /**
    * Only the format is prefixed; the arguments are passed through to the logger as given.
    */
   public void debug(String format, Object... arguments) {
      logger.debug(getPrefixedFormatStr(format), arguments);
   }
   
   public void warn(Object message) {
      logger.warn(getPrefixedMessageStr(message));
   }
   
   public void warn(Object message, Throwable t) {
      logger.warn(getPrefixedMessageStr(message), t);
   }
   
   public void warn(String format, Object... arguments) {
      logger.warn(getPrefixedFormatStr(format), arguments);
   }
   
   public void info(Object message) {
      logger.info(getPrefixedMessageStr(message));
   }
   
   public void info(Object message, Throwable t) {
      logger.info(getPrefixedMessageStr(message), t);
   }
   
   public void info(String format, Object... arguments) {
      logger.info(getPrefixedFormatStr(format), arguments);
   }
   
   public void trace(Object message) {
      logger.trace(getPrefixedMessageStr(message));
   }
   
   public void trace(Object message, Throwable t) {
      logger.trace(getPrefixedMessageStr(message), t);
   }
   
   public void trace(String format, Object... arguments) {
      logger.trace(getPrefixedFormatStr(format), arguments);
   }
   
   public void error(Object message) {
      logger.error(getPrefixedMessageStr(message));
   }
   
   public void error(Object message, Throwable t) {
      logger.error(getPrefixedMessageStr(message), t);
   }
   
   public void error(String format, Object... arguments) {
      logger.error(getPrefixedFormatStr(format), arguments);
   }
   
   /**
    * Logs at error level; this class has no separate fatal level to call on the wrapped logger.
    */
   public void fatal(Object message) {
      logger.error(getPrefixedMessageStr(message));
   }
   
   public void fatal(Object message, Throwable t) {
      logger.error(getPrefixedMessageStr(message), t);
   }
   
   public void fatal(String format, Object... arguments) {
      logger.error(getPrefixedFormatStr(format), arguments);
   }
   
   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }
   
   public boolean isTraceEnabled() {
      return logger.isTraceEnabled();
   }
   
   public boolean isWarnEnabled() {
      return logger.isWarnEnabled();
   }
   
   public boolean isErrorEnabled() {
      return logger.isErrorEnabled();
   }
   
   public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
   }
   
   /**
    * A null message becomes the empty string, so fatal(null) logs only the prefix instead of
    * failing on toString.
    */
   private String getPrefixedMessageStr(Object message) {
      String strMessage = null != message ? message.toString() : StringUtils.EMPTY;
      return PREFIX + strMessage;   
   }
   
   /**
    * Formats follow the same null rule: a null format leaves only the prefix.
    */
   private String getPrefixedFormatStr(String format) {
      String strFormat = null != format ? format : StringUtils.EMPTY;
      return PREFIX + strFormat;
   }
   
}
