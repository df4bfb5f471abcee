/*
 * Creates an instance of a class by name through reflection and turns any load or access failure
 * into a CPAssertException.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPLogger;

/**
 * The Util to help to create instance
 * 
 */
public class ClassLoadingUtil {
   private static final CPLogger logger = new CPLogger(ClassLoadingUtil.class);
   
   @SuppressWarnings("unchecked")
   public static <T> T createInstance(Class<?> clazz) {
      String className = clazz.getName();
      T instance = null;
      try {
         logger.info("ClassLoadingUtil.createInstance() loading class " + className);
         // Needs an accessible no-argument constructor; T is unchecked, so a wrong target type
         // only fails as a ClassCastException at the caller.
         instance =  (T) Class.forName(className).newInstance();
      } catch (InstantiationException
               | IllegalAccessException
               | ClassNotFoundException e) {
         Assert.fail("Failed to create " + className + " instance", e);
      }
      
      return instance;
   }
}
