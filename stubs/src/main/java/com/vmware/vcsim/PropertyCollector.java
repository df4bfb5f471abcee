/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): the property collector's
 * reading side. A PropertyFilterSpec selects objects (each ObjectSpec's object unless skipped,
 * then what its TraversalSpecs reach: a TraversalSpec applies to objects of its type, follows
 * its path property to the referenced objects, reports them unless skipped and goes on with
 * its own selectSet; a bare SelectionSpec names a TraversalSpec of the same filter spec) and
 * reports, for each selected object that a PropertySpec's type covers, the values at the
 * PropertySpecs' paths (all properties when "all"). Unset values are left out.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.InvalidProperty;
import com.vmware.vim25hic.InvalidPropertyFaultMsg;
import com.vmware.vim25hic.LocalizableMessage;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PropertyCollector {

   private final VCenterStandIn vc;

   PropertyCollector(VCenterStandIn vc) {
      this.vc = vc;
   }

   List<ObjectContent> retrieve(List<PropertyFilterSpec> specSet)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      synchronized (vc) {
         Map<ManagedObjectReference, ObjectContent> out = new LinkedHashMap<>();
         for (PropertyFilterSpec spec : specSet) {
            for (ManagedObjectReference mor : select(spec)) {
               ManagedObject mo = vc.find(mor);
               if (mo == null) {
                  continue;
               }
               Map<String, Object> values = values(mo, spec.getPropSet());
               if (values == null) {
                  continue;
               }
               ObjectContent oc = out.get(mo.mor);
               if (oc == null) {
                  oc = new ObjectContent();
                  oc.setObj(mo.ref());
                  out.put(mo.mor, oc);
               }
               for (Map.Entry<String, Object> e : values.entrySet()) {
                  DynamicProperty dp = new DynamicProperty();
                  dp.setName(e.getKey());
                  dp.setVal(e.getValue());
                  oc.getPropSet().add(dp);
               }
            }
         }
         return new ArrayList<>(out.values());
      }
   }

   /** The objects a filter spec selects, in the order reached. */
   Set<ManagedObjectReference> select(PropertyFilterSpec spec) throws RuntimeFaultFaultMsg {
      Map<String, TraversalSpec> named = new HashMap<>();
      for (ObjectSpec os : spec.getObjectSet()) {
         collectNamed(os.getSelectSet(), named);
      }
      Set<ManagedObjectReference> selected = new LinkedHashSet<>();
      Set<String> visited = new HashSet<>();
      for (ObjectSpec os : spec.getObjectSet()) {
         ManagedObject start = vc.require(os.getObj());
         if (!Boolean.TRUE.equals(os.isSkip())) {
            selected.add(start.ref());
         }
         traverse(start, os.getSelectSet(), named, selected, visited);
      }
      return selected;
   }

   private static void collectNamed(List<SelectionSpec> set, Map<String, TraversalSpec> named) {
      for (SelectionSpec s : set) {
         if (s instanceof TraversalSpec) {
            TraversalSpec ts = (TraversalSpec) s;
            if (ts.getName() != null && !named.containsKey(ts.getName())) {
               named.put(ts.getName(), ts);
               collectNamed(ts.getSelectSet(), named);
            } else if (ts.getName() == null) {
               collectNamed(ts.getSelectSet(), named);
            }
         }
      }
   }

   private void traverse(ManagedObject from, List<SelectionSpec> selectSet, Map<String, TraversalSpec> named,
                         Set<ManagedObjectReference> selected, Set<String> visited)
         throws RuntimeFaultFaultMsg {
      for (SelectionSpec s : selectSet) {
         TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.getName());
         if (ts == null) {
            throw VCenterStandIn.invalidArgument("selectSet: no TraversalSpec named " + s.getName());
         }
         if (!VCenterStandIn.isA(from.type(), ts.getType())) {
            continue;
         }
         // one visit per (traversal, object) keeps cyclic specs finite
         if (!visited.add(System.identityHashCode(ts) + "/" + from)) {
            continue;
         }
         Object value;
         try {
            value = value(from, ts.getPath());
         } catch (PropertyPath.InvalidPathException e) {
            throw VCenterStandIn.invalidArgument("path: " + e.getMessage());
         }
         for (ManagedObjectReference mor : refsIn(value)) {
            ManagedObject next = vc.find(mor);
            if (next == null) {
               continue;
            }
            if (!Boolean.TRUE.equals(ts.isSkip())) {
               selected.add(next.ref());
            }
            traverse(next, ts.getSelectSet(), named, selected, visited);
         }
      }
   }

   private static List<ManagedObjectReference> refsIn(Object value) {
      List<ManagedObjectReference> out = new ArrayList<>();
      Object v = PropertyPath.unwrap(value);
      if (v instanceof ManagedObjectReference) {
         out.add((ManagedObjectReference) v);
      } else if (v instanceof List) {
         for (Object o : (List<?>) v) {
            if (o instanceof ManagedObjectReference) {
               out.add((ManagedObjectReference) o);
            }
         }
      }
      return out;
   }

   /** Path -> value for the PropertySpecs covering the object; null when none covers it. */
   Map<String, Object> values(ManagedObject mo, List<PropertySpec> propSet) throws InvalidPropertyFaultMsg {
      Set<String> paths = new LinkedHashSet<>();
      boolean covered = false;
      for (PropertySpec ps : propSet) {
         if (!VCenterStandIn.isA(mo.type(), ps.getType())) {
            continue;
         }
         covered = true;
         if (Boolean.TRUE.equals(ps.isAll())) {
            paths.addAll(vc.propertyNames(mo));
         }
         paths.addAll(ps.getPathSet());
      }
      if (!covered) {
         return null;
      }
      Map<String, Object> out = new LinkedHashMap<>();
      for (String path : paths) {
         Object v;
         try {
            v = reported(mo, path);
         } catch (PropertyPath.InvalidPathException e) {
            InvalidProperty fault = new InvalidProperty();
            LocalizableMessage msg = new LocalizableMessage();
            msg.setMessage(e.getMessage());
            fault.getFaultMessage().add(msg);
            throw new InvalidPropertyFaultMsg("InvalidProperty: " + path + " (" + e.getMessage() + ")", fault);
         }
         if (v != null) {
            out.put(path, v);
         }
      }
      return out;
   }

   /** The value at a path, live (not copied). */
   Object value(ManagedObject mo, String path) throws PropertyPath.InvalidPathException {
      List<String> tokens = PropertyPath.tokens(path);
      return PropertyPath.follow(vc.property(mo, tokens.get(0)), tokens).value;
   }

   /** The value at a path as a client receives it: a copy, lists wrapped in ArrayOf*. */
   Object reported(ManagedObject mo, String path) throws PropertyPath.InvalidPathException {
      List<String> tokens = PropertyPath.tokens(path);
      PropertyPath.Resolved r = PropertyPath.follow(vc.property(mo, tokens.get(0)), tokens);
      return PropertyPath.copy(PropertyPath.wrap(r.value, r.elementType));
   }
}
