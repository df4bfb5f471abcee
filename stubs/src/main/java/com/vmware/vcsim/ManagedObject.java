/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): one managed object of the
 * inventory. A managed object is its reference (type, value), a map of top-level properties
 * holding com.vmware.vim25hic data objects exactly as the property collector reports them
 * (list-valued properties as ArrayOf* wrappers), and the methods disabled on it with the
 * source id that disabled each.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ManagedObject {

   final ManagedObjectReference mor;
   final Map<String, Object> props = new LinkedHashMap<>();
   /** method name -> source id that disabled it */
   final Map<String, String> disabledMethods = new LinkedHashMap<>();
   /** session key of the session that created it (views), else null */
   String ownerSession;

   ManagedObject(String type, String value) {
      mor = ref(type, value);
   }

   static ManagedObjectReference ref(String type, String value) {
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(type);
      mor.setValue(value);
      return mor;
   }

   String type() {
      return mor.getType();
   }

   String name() {
      return (String) props.get("name");
   }

   ManagedObjectReference ref() {
      return ref(mor.getType(), mor.getValue());
   }

   Object get(String property) {
      return props.get(property);
   }

   void set(String property, Object value) {
      if (value == null) {
         props.remove(property);
      } else {
         props.put(property, value);
      }
   }

   /** The live list of a MOR-list property (created empty when unset). */
   List<ManagedObjectReference> refs(String property) {
      Object value = props.get(property);
      if (!(value instanceof ArrayOfManagedObjectReference)) {
         value = new ArrayOfManagedObjectReference();
         props.put(property, value);
      }
      return ((ArrayOfManagedObjectReference) value).getManagedObjectReference();
   }

   /** The live list of a string-list property (created empty when unset). */
   List<String> strings(String property) {
      Object value = props.get(property);
      if (!(value instanceof ArrayOfString)) {
         value = new ArrayOfString();
         props.put(property, value);
      }
      return ((ArrayOfString) value).getString();
   }

   ManagedObjectReference refProp(String property) {
      return (ManagedObjectReference) props.get(property);
   }

   @Override
   public String toString() {
      return mor.getType() + ":" + mor.getValue();
   }
}
