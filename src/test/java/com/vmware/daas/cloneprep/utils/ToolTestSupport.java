package com.vmware.daas.cloneprep.utils;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Shared by the CLI tool tests: the seed's login, a connected VcHelper, look-ups by name and
 * calls of the tools' private methods (their mains need a console). All tests of a JVM share
 * one in-memory vCenter, so each test changes only VMs no other test looks at.
 */
final class ToolTestSupport {

   static final String VC = "localhost";
   static final String USER = "administrator@vsphere.local";
   /**
    * Must match the login seeded into the in-memory vCenter. VapiSubsystemTest repeats the same
    * values.
    */
   static final String PASSWORD = "Vcsim-Pass1!";

   private ToolTestSupport() {
   }

   static VcHelper connect() throws Exception {
      VcHelper vc = new VcHelper();
      vc.connect("https://" + VC + "/sdk", USER, PASSWORD);
      return vc;
   }

   /** The entity of the given type and name, or null. */
   static ManagedObjectReference find(VcHelper vc, String type, String name) throws Exception {
      // Scans every entity of the type. With duplicate names, the first one returned wins.
      for (ObjectContent oc : vc.getInventory(vc.getRootFolder(), new String[] { type })) {
         if (name.equals(VcHelper.getObjectContentProps(oc).get("name"))) {
            return oc.getObj();
         }
      }
      return null;
   }

   static List<String> disabledMethods(VcHelper vc, ManagedObjectReference mor) throws Exception {
      ObjectContent oc = vc.retrieveSingleObject(mor, new String[] { "disabledMethod" });
      // Requires the entity to report a disabledMethod value.
      return ((ArrayOfString) VcHelper.getObjectContentProps(oc).get("disabledMethod")).getString();
   }

   /** Calls a declared (private) method by name. */
   static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
      // Matches by name and argument count only. If overloads have the same count, the first one
      // getDeclaredMethods returns is used, and that order is not specified.
      for (Method m : type.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            try {
               // A static method takes a null target.
               return m.invoke(target, args);
            } catch (InvocationTargetException e) {
               // Rethrows the method's own exception, so assertThrows sees its real type and
               // message.
               throw (Exception) e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * Pass a null target for a static field.
    */
   static Object field(Object target, Class<?> type, String name) throws Exception {
      java.lang.reflect.Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
      java.lang.reflect.Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      f.set(target, value);
   }
}
