/*
 * Part of the in-memory vAPI stand-in (no vendor counterpart): the one store per JVM behind
 * every vAPI service stub. It holds sessions, tag categories, tags, tag attachments to
 * objects (DynamicID type + id, e.g. VirtualMachine vm-12) and compute policies.
 * Session.create checks user and password against the top-level "user" and "password"
 * of the vCenter stand-in's seed: the classpath resource vcenter-inventory.json, or the
 * file named by the system property vcsim.inventory.
 */
package com.vmware.vcsim.vapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsageTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class VapiStore {

   public static final String INVENTORY_PROPERTY = "vcsim.inventory";
   public static final String INVENTORY_RESOURCE = "vcenter-inventory.json";

   public static final String CAPABILITY_DISABLE_DRS_VMOTION =
         "com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion";
   public static final String CAPABILITY_CLUSTER_SCALE_IN_IGNORE_VM_CAPABILITIES =
         "com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities";

   /** Tag type of the VM tag of both capabilities, as compute policy tag usage reports it. */
   public static final String VM_TAG_TYPE = "com.vmware.cis.tagging.Tag:VirtualMachine";

   private static final List<String> CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
         CAPABILITY_DISABLE_DRS_VMOTION, CAPABILITY_CLUSTER_SCALE_IN_IGNORE_VM_CAPABILITIES));

   private static final VapiStore INSTANCE = new VapiStore();

   private record CategoryRec(String id, String name, String description,
                              CategoryModel.Cardinality cardinality, Set<String> associableTypes) {
   }

   private record TagRec(String id, String categoryId, String name, String description) {
   }

   private record PolicyRec(String id, String name, String description, String capability,
                            String vmTag) {
   }

   private final Map<String, String> sessions = new HashMap<>();
   private final Map<String, CategoryRec> categories = new LinkedHashMap<>();
   private final Map<String, TagRec> tags = new LinkedHashMap<>();
   private final Map<String, Set<DynamicID>> attachments = new HashMap<>();
   private final Map<String, PolicyRec> policies = new LinkedHashMap<>();

   private VapiStore() {
   }

   public static VapiStore get() {
      return INSTANCE;
   }

   // ---- sessions ----

   public synchronized char[] createSession(ExecutionContext.SecurityContext context) {
      if (!(context instanceof UserPassContext)) {
         throw new Unauthenticated("Session.create needs a user name and password");
      }
      UserPassContext userPass = (UserPassContext) context;
      JsonObject seed = readSeed();
      String user = stringField(seed, "user");
      String password = stringField(seed, "password");
      char[] given = userPass.getPassword();
      if (user == null || password == null || !user.equals(userPass.getUser())
            || given == null || !password.equals(new String(given))) {
         throw new Unauthenticated("Cannot complete login due to an incorrect user name or password");
      }
      String sessionId = UUID.randomUUID().toString().replace("-", "");
      sessions.put(sessionId, userPass.getUser());
      return sessionId.toCharArray();
   }

   public synchronized void checkSession(ExecutionContext.SecurityContext context) {
      sessionIdOf(context);
   }

   public synchronized void deleteSession(ExecutionContext.SecurityContext context) {
      sessions.remove(sessionIdOf(context));
   }

   private String sessionIdOf(ExecutionContext.SecurityContext context) {
      if (context instanceof SessionSecurityContext) {
         char[] id = ((SessionSecurityContext) context).getSessionId();
         if (id != null && sessions.containsKey(new String(id))) {
            return new String(id);
         }
         throw new Unauthenticated("The session is not authenticated or has expired");
      }
      throw new Unauthenticated("This operation needs an authenticated session");
   }

   private static JsonObject readSeed() {
      String path = System.getProperty(INVENTORY_PROPERTY);
      try {
         if (path != null && !path.isEmpty()) {
            Path file = Paths.get(path);
            if (!Files.isRegularFile(file)) {
               throw new Unauthenticated("vCenter inventory seed not found: " + path);
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
               return parseSeed(reader, path);
            }
         }
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         if (loader == null) {
            loader = VapiStore.class.getClassLoader();
         }
         InputStream in = loader.getResourceAsStream(INVENTORY_RESOURCE);
         if (in == null) {
            throw new Unauthenticated("vCenter inventory seed " + INVENTORY_RESOURCE
                  + " is not on the classpath; no credentials to check against");
         }
         try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parseSeed(reader, INVENTORY_RESOURCE);
         }
      } catch (IOException e) {
         throw new Unauthenticated("Cannot read vCenter inventory seed: " + e.getMessage());
      }
   }

   private static JsonObject parseSeed(Reader reader, String name) {
      try {
         JsonElement root = JsonParser.parseReader(reader);
         if (root.isJsonObject()) {
            return root.getAsJsonObject();
         }
      } catch (RuntimeException e) {
         throw new Unauthenticated("vCenter inventory seed " + name + " is not valid JSON: "
               + e.getMessage());
      }
      throw new Unauthenticated("vCenter inventory seed " + name + " is not a JSON object");
   }

   private static String stringField(JsonObject object, String field) {
      JsonElement value = object.get(field);
      return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
   }

   // ---- categories ----

   public synchronized List<String> listCategories() {
      return new ArrayList<>(categories.keySet());
   }

   public synchronized String createCategory(CategoryTypes.CreateSpec spec) {
      if (spec == null) {
         throw new InvalidArgument("Category create spec must not be null");
      }
      String name = requireName(spec.getName(), "category");
      if (spec.getCardinality() == null) {
         throw new InvalidArgument("Category cardinality must be set");
      }
      for (CategoryRec rec : categories.values()) {
         if (rec.name().equalsIgnoreCase(name)) {
            throw new AlreadyExists("A category named " + name + " already exists: " + rec.id());
         }
      }
      Set<String> types = spec.getAssociableTypes() == null
            ? Collections.emptySet() : new LinkedHashSet<>(spec.getAssociableTypes());
      String id = "urn:vmomi:InventoryServiceCategory:" + UUID.randomUUID() + ":GLOBAL";
      categories.put(id, new CategoryRec(id, name, spec.getDescription(), spec.getCardinality(),
            Collections.unmodifiableSet(types)));
      return id;
   }

   /**
    * The returned model is built from only the id and the name, so the stored description,
    * cardinality and associable types are not given back, unlike vCenter's Category.get, which
    * returns all of them.
    */
   public synchronized CategoryModel getCategory(String categoryId) {
      CategoryRec rec = category(categoryId);
      return new CategoryModel(rec.id(), rec.name());
   }

   private CategoryRec category(String categoryId) {
      CategoryRec rec = categoryId == null ? null : categories.get(categoryId);
      if (rec == null) {
         throw new NotFound("Category " + categoryId + " does not exist");
      }
      return rec;
   }

   // ---- tags ----

   public synchronized List<String> listTags() {
      return new ArrayList<>(tags.keySet());
   }

   public synchronized String createTag(TagTypes.CreateSpec spec) {
      if (spec == null) {
         throw new InvalidArgument("Tag create spec must not be null");
      }
      String name = requireName(spec.getName(), "tag");
      CategoryRec cat = category(spec.getCategoryId());
      for (TagRec rec : tags.values()) {
         if (rec.categoryId().equals(cat.id()) && rec.name().equalsIgnoreCase(name)) {
            throw new AlreadyExists("A tag named " + name + " already exists in category "
                  + cat.name() + ": " + rec.id());
         }
      }
      String id = "urn:vmomi:InventoryServiceTag:" + UUID.randomUUID() + ":GLOBAL";
      tags.put(id, new TagRec(id, cat.id(), name, spec.getDescription()));
      return id;
   }

   /**
    * The returned model holds only the id, the category id and the name, so the stored description
    * is not given back, unlike vCenter's Tag.get, which returns it.
    */
   public synchronized TagModel getTag(String tagId) {
      TagRec rec = tag(tagId);
      return new TagModel(rec.id(), rec.categoryId(), rec.name());
   }

   private TagRec tag(String tagId) {
      TagRec rec = tagId == null ? null : tags.get(tagId);
      if (rec == null) {
         throw new NotFound("Tag " + tagId + " does not exist");
      }
      return rec;
   }

   // ---- tag associations ----

   public synchronized void attach(String tagId, DynamicID objectId) {
      // The category's associable types are never checked here, so any object type can be tagged,
      // unlike vCenter, which refuses to attach a tag to an object type its category does not
      // list.
      TagRec tag = tag(tagId);
      if (objectId == null || isEmpty(objectId.getType()) || isEmpty(objectId.getId())) {
         throw new InvalidArgument("Object id must have a type and an id");
      }
      Set<DynamicID> objects = attachments.computeIfAbsent(tagId, k -> new LinkedHashSet<>());
      if (objects.contains(objectId)) {
         return;
      }
      CategoryRec cat = categories.get(tag.categoryId());
      if (cat.cardinality() == CategoryModel.Cardinality.SINGLE) {
         for (Map.Entry<String, Set<DynamicID>> entry : attachments.entrySet()) {
            TagRec other = tags.get(entry.getKey());
            if (other != null && !other.id().equals(tagId)
                  && other.categoryId().equals(cat.id()) && entry.getValue().contains(objectId)) {
               throw new InvalidArgument("Category " + cat.name() + " allows one tag per object; "
                     + objectId + " already carries " + other.name());
            }
         }
      }
      objects.add(objectId);
   }

   public synchronized List<String> listAttachedTags(DynamicID objectId) {
      List<String> result = new ArrayList<>();
      for (String tagId : tags.keySet()) {
         Set<DynamicID> objects = attachments.get(tagId);
         if (objects != null && objects.contains(objectId)) {
            result.add(tagId);
         }
      }
      return result;
   }

   public synchronized List<TagAssociationTypes.TagToObjects> listAttachedObjectsOnTags(List<String> tagIds) {
      List<TagAssociationTypes.TagToObjects> result = new ArrayList<>();
      if (tagIds == null) {
         return result;
      }
      for (String tagId : new LinkedHashSet<>(tagIds)) {
         if (tags.containsKey(tagId)) {
            Set<DynamicID> objects = attachments.getOrDefault(tagId, Collections.emptySet());
            result.add(new TagAssociationTypes.TagToObjects(tagId, new ArrayList<>(objects)));
         }
      }
      return result;
   }

   // ---- compute policies ----

   public synchronized List<PoliciesTypes.Summary> listPolicies() {
      List<PoliciesTypes.Summary> result = new ArrayList<>();
      for (PolicyRec rec : policies.values()) {
         result.add(new PoliciesTypes.Summary(rec.id(), rec.name(), rec.capability()));
      }
      return result;
   }

   public synchronized String createPolicy(Structure spec) {
      String capability;
      String name;
      String description;
      String vmTag;
      if (spec instanceof com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec) {
         com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec s =
               (com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec) spec;
         capability = CAPABILITY_DISABLE_DRS_VMOTION;
         name = s.getName();
         description = s.getDescription();
         vmTag = s.getVmTag();
      } else if (spec instanceof com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec) {
         com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec s =
               (com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec) spec;
         capability = CAPABILITY_CLUSTER_SCALE_IN_IGNORE_VM_CAPABILITIES;
         name = s.getName();
         description = s.getDescription();
         vmTag = s.getVmTag();
         if (s.getCapabilities() != null && !CAPABILITIES.containsAll(s.getCapabilities())) {
            throw new InvalidArgument("Unknown capabilities in " + s.getCapabilities());
         }
      } else {
         throw new InvalidArgument("Unsupported compute policy spec: "
               + (spec == null ? "null" : spec.getClass().getName()));
      }
      name = requireName(name, "compute policy");
      if (isEmpty(vmTag) || !tags.containsKey(vmTag)) {
         throw new InvalidArgument("Compute policy VM tag " + vmTag + " does not exist");
      }
      String id = UUID.randomUUID().toString();
      policies.put(id, new PolicyRec(id, name, description, capability, vmTag));
      return id;
   }

   public synchronized List<CapabilitiesTypes.Summary> listCapabilities() {
      List<CapabilitiesTypes.Summary> result = new ArrayList<>();
      for (String capability : CAPABILITIES) {
         result.add(new CapabilitiesTypes.Summary(capability));
      }
      return result;
   }

   public synchronized CapabilitiesTypes.Info getCapability(String capability) {
      if (!CAPABILITIES.contains(capability)) {
         throw new NotFound("Capability " + capability + " does not exist");
      }
      return new CapabilitiesTypes.Info(capability);
   }

   public synchronized List<TagUsageTypes.Summary> listTagUsage(TagUsageTypes.FilterSpec filter) {
      Set<String> wantedPolicies = filter == null ? null : filter.getPolicies();
      Set<String> wantedTypes = filter == null ? null : filter.getTagTypes();
      List<TagUsageTypes.Summary> result = new ArrayList<>();
      for (PolicyRec rec : policies.values()) {
         if (wantedPolicies != null && !wantedPolicies.isEmpty() && !wantedPolicies.contains(rec.id())) {
            continue;
         }
         if (wantedTypes != null && !wantedTypes.isEmpty() && !wantedTypes.contains(VM_TAG_TYPE)) {
            continue;
         }
         result.add(new TagUsageTypes.Summary(rec.vmTag(), VM_TAG_TYPE, rec.id()));
      }
      return result;
   }

   // ---- helpers ----

   private static String requireName(String name, String what) {
      if (isEmpty(name) || name.trim().isEmpty()) {
         throw new InvalidArgument("The " + what + " name must not be empty");
      }
      return name;
   }

   private static boolean isEmpty(String s) {
      return s == null || s.isEmpty();
   }
}
