/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): the property collector's
 * reading side. A PropertyFilterSpec selects objects (each ObjectSpec's object unless skipped,
 * then what its TraversalSpecs reach: a TraversalSpec applies to objects of its type, follows
 * its path property to the referenced objects, reports them unless skipped and goes on with
 * its own selectSet; a bare SelectionSpec names a TraversalSpec of the same filter spec) and
 * reports, for each selected object that a PropertySpec's type covers, the values at the
 * PropertySpecs' paths (all properties when "all"). Unset values are left out.
 * The updating side: filters (one collector per session, i.e. per port) remember what they
 * last reported; waitForUpdatesEx compares the inventory with it and returns the differences
 * (enter, modify with the changed paths, leave) under a new version, or blocks until the
 * inventory changes, the wait time passes or cancelWaitForUpdates is called.
 */
package com.vmware.vcsim;

import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.InvalidCollectorVersion;
import com.vmware.vim25hic.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25hic.InvalidProperty;
import com.vmware.vim25hic.InvalidPropertyFaultMsg;
import com.vmware.vim25hic.LocalizableMessage;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.ObjectUpdate;
import com.vmware.vim25hic.ObjectUpdateKind;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertyFilterUpdate;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.UpdateSet;
import com.vmware.vim25hic.WaitOptions;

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
   /** filter id -> filter, in creation order */
   private final Map<String, Filter> filters = new LinkedHashMap<>();
   /** the version of the last update set returned (0: none yet) */
   private long version;
   private int waiting;
   private boolean canceled;

   /** A property filter and what it last reported: object -> path -> value. */
   private static final class Filter {
      final ManagedObjectReference mor;
      final PropertyFilterSpec spec;
      final Map<ManagedObjectReference, Map<String, Object>> reported = new LinkedHashMap<>();

      Filter(ManagedObjectReference mor, PropertyFilterSpec spec) {
         this.mor = mor;
         this.spec = spec;
      }
   }

   PropertyCollector(VCenterStandIn vc) {
      this.vc = vc;
   }

   // ---- filters and updates ----

   ManagedObjectReference createFilter(String session, PropertyFilterSpec spec)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      synchronized (vc) {
         PropertyFilterSpec copy = PropertyPath.copy(spec);
         // an invalid spec is refused now, as vCenter does
         select(copy, false);
         current(copy);
         ManagedObjectReference mor = ManagedObject.ref("PropertyFilter",
               "session[" + session + "]" + vc.newId("filter-"));
         filters.put(mor.getValue(), new Filter(mor, copy));
         return mor;
      }
   }

   void destroyFilter(ManagedObjectReference filter) throws RuntimeFaultFaultMsg {
      synchronized (vc) {
         if (filter == null || !"PropertyFilter".equals(filter.getType())
               || filters.remove(filter.getValue()) == null) {
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(filter);
            throw VCenterStandIn.fault(fault, "The object '" + (filter == null ? "null"
                  : "vim.PropertyFilter:" + filter.getValue()) + "' has already been deleted");
         }
         vc.notifyAll();
      }
   }

   void destroyAllFilters() {
      synchronized (vc) {
         filters.clear();
         canceled = waiting > 0;
         vc.notifyAll();
      }
   }

   void cancelWait() {
      synchronized (vc) {
         if (waiting > 0) {
            canceled = true;
            vc.notifyAll();
         }
      }
   }

   /**
    * The changes since the given version ("" or null: everything), as soon as there are some;
    * null when the wait time (options.maxWaitSeconds, null: no limit) passes first.
    */
   UpdateSet waitForUpdates(String since, WaitOptions options)
         throws InvalidCollectorVersionFaultMsg, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      synchronized (vc) {
         boolean fromStart = since == null || since.isEmpty();
         if (!fromStart && !since.equals(String.valueOf(version))) {
            InvalidCollectorVersion fault = new InvalidCollectorVersion();
            throw new InvalidCollectorVersionFaultMsg("The collector version " + since + " is not current ("
                  + version + ")", fault);
         }
         if (fromStart) {
            for (Filter f : filters.values()) {
               f.reported.clear();
            }
         }
         Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
         long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + maxWait * 1000L;
         waiting++;
         try {
            while (true) {
               List<PropertyFilterUpdate> updates = new ArrayList<>();
               for (Filter f : filters.values()) {
                  PropertyFilterUpdate u = diff(f);
                  if (u != null) {
                     updates.add(u);
                  }
               }
               if (!updates.isEmpty()) {
                  UpdateSet set = new UpdateSet();
                  set.getFilterSet().addAll(updates);
                  set.setVersion(String.valueOf(++version));
                  return set;
               }
               if (canceled) {
                  canceled = false;
                  throw VCenterStandIn.fault(new RequestCanceled(), "The task was canceled by a user.");
               }
               long left = deadline - System.currentTimeMillis();
               if (left <= 0) {
                  return null;
               }
               try {
                  vc.wait(Math.min(left, 60000L));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  throw VCenterStandIn.fault(new RequestCanceled(), "The wait was interrupted.");
               }
            }
         } finally {
            waiting--;
         }
      }
   }

   /** What a filter selects now: object -> path -> value (as reported). */
   private Map<ManagedObjectReference, Map<String, Object>> current(PropertyFilterSpec spec)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      Map<ManagedObjectReference, Map<String, Object>> now = new LinkedHashMap<>();
      for (ManagedObjectReference mor : select(spec, true)) {
         ManagedObject mo = vc.find(mor);
         if (mo == null) {
            continue;
         }
         Map<String, Object> values = values(mo, spec.getPropSet());
         if (values != null) {
            now.put(mo.ref(), values);
         }
      }
      return now;
   }

   /** The update of one filter since what it last reported (which it then remembers), or null. */
   private PropertyFilterUpdate diff(Filter f) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      Map<ManagedObjectReference, Map<String, Object>> now = current(f.spec);
      PropertyFilterUpdate update = new PropertyFilterUpdate();
      update.setFilter(f.mor);
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : now.entrySet()) {
         Map<String, Object> before = f.reported.get(e.getKey());
         ObjectUpdate ou = new ObjectUpdate();
         ou.setObj(e.getKey());
         for (Map.Entry<String, Object> v : e.getValue().entrySet()) {
            if (before == null || !before.containsKey(v.getKey())
                  || !PropertyPath.same(before.get(v.getKey()), v.getValue())) {
               ou.getChangeSet().add(change(v.getKey(), PropertyPath.copy(v.getValue())));
            }
         }
         if (before != null) {
            for (String path : before.keySet()) {
               if (!e.getValue().containsKey(path)) {
                  // the property became unset
                  ou.getChangeSet().add(change(path, null));
               }
            }
         }
         if (before == null) {
            ou.setKind(ObjectUpdateKind.ENTER);
            update.getObjectSet().add(ou);
         } else if (!ou.getChangeSet().isEmpty()) {
            ou.setKind(ObjectUpdateKind.MODIFY);
            update.getObjectSet().add(ou);
         }
      }
      for (ManagedObjectReference gone : f.reported.keySet()) {
         if (!now.containsKey(gone)) {
            ObjectUpdate ou = new ObjectUpdate();
            ou.setObj(gone);
            ou.setKind(ObjectUpdateKind.LEAVE);
            update.getObjectSet().add(ou);
         }
      }
      f.reported.clear();
      f.reported.putAll(now);
      return update.getObjectSet().isEmpty() ? null : update;
   }

   private static PropertyChange change(String path, Object value) {
      PropertyChange c = new PropertyChange();
      c.setName(path);
      c.setOp(PropertyChangeOp.ASSIGN);
      c.setVal(value);
      return c;
   }

   // ---- retrieving ----

   List<ObjectContent> retrieve(List<PropertyFilterSpec> specSet)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      synchronized (vc) {
         Map<ManagedObjectReference, ObjectContent> out = new LinkedHashMap<>();
         for (PropertyFilterSpec spec : specSet) {
            for (ManagedObjectReference mor : select(spec, false)) {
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

   /** The objects a filter spec selects, in the order reached (lenient: start objects gone are skipped). */
   Set<ManagedObjectReference> select(PropertyFilterSpec spec, boolean lenient) throws RuntimeFaultFaultMsg {
      Map<String, TraversalSpec> named = new HashMap<>();
      for (ObjectSpec os : spec.getObjectSet()) {
         collectNamed(os.getSelectSet(), named);
      }
      Set<ManagedObjectReference> selected = new LinkedHashSet<>();
      Set<String> visited = new HashSet<>();
      for (ObjectSpec os : spec.getObjectSet()) {
         ManagedObject start = lenient ? vc.find(os.getObj()) : vc.require(os.getObj());
         if (start == null) {
            continue;
         }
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
