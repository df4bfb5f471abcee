/*
 * Part of the in-memory vAPI stand-in (no vendor counterpart): implementations of the
 * service interfaces handed out by StubFactory.createStub. Every call but Session.create
 * first checks the stub configuration's current security context for a live session.
 */
package com.vmware.vcsim.vapi;

import com.vmware.cis.Session;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vcenter.compute.Policies;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.Capabilities;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsage;
import com.vmware.vcenter.compute.policies.TagUsageTypes;

import java.util.List;

/**
 * Each supported service interface is mapped to an implementation that forwards calls to the
 * VapiStore taken from the endpoint. Apart from the two Session calls, every stub method runs
 * authenticate first, which reads the StubConfiguration's security context at call time.
 * Session.delete passes that context straight to the store without this check.
 */
public final class VapiServices {

   private VapiServices() {
   }

   public static <T extends Service> T create(Class<T> serviceClass, VapiEndpoint endpoint,
                                              StubConfiguration config) {
      if (config == null) {
         throw new IllegalArgumentException("StubConfiguration must not be null");
      }
      VapiStore store = endpoint.getStore();
      Object stub;
      if (serviceClass == Session.class) {
         stub = new SessionStub(store, config);
      } else if (serviceClass == Category.class) {
         stub = new CategoryStub(store, config);
      } else if (serviceClass == Tag.class) {
         stub = new TagStub(store, config);
      } else if (serviceClass == TagAssociation.class) {
         stub = new TagAssociationStub(store, config);
      } else if (serviceClass == Policies.class) {
         stub = new PoliciesStub(store, config);
      } else if (serviceClass == Capabilities.class) {
         stub = new CapabilitiesStub(store, config);
      } else if (serviceClass == TagUsage.class) {
         stub = new TagUsageStub(store, config);
      } else {
         // Only the seven interfaces above are served, and any other class fails here with
         // IllegalArgumentException, whereas the vAPI StubFactory builds a stub for any generated
         // service interface.
         throw new IllegalArgumentException("No in-memory vAPI service for " + serviceClass.getName());
      }
      return serviceClass.cast(stub);
   }

   private abstract static class BaseStub {

      protected final VapiStore store;
      protected final StubConfiguration config;

      BaseStub(VapiStore store, StubConfiguration config) {
         this.store = store;
         this.config = config;
      }

      protected void authenticate() {
         store.checkSession(config.getSecurityContext());
      }
   }

   private static final class SessionStub extends BaseStub implements Session {

      SessionStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public char[] create() {
         return store.createSession(config.getSecurityContext());
      }

      @Override
      public void delete() {
         store.deleteSession(config.getSecurityContext());
      }
   }

   private static final class CategoryStub extends BaseStub implements Category {

      CategoryStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public List<String> list() {
         authenticate();
         return store.listCategories();
      }

      @Override
      public String create(CategoryTypes.CreateSpec createSpec) {
         authenticate();
         return store.createCategory(createSpec);
      }

      @Override
      public CategoryModel get(String categoryId) {
         authenticate();
         return store.getCategory(categoryId);
      }
   }

   private static final class TagStub extends BaseStub implements Tag {

      TagStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public String create(TagTypes.CreateSpec createSpec) {
         authenticate();
         return store.createTag(createSpec);
      }

      @Override
      public List<String> list() {
         authenticate();
         return store.listTags();
      }

      @Override
      public TagModel get(String tagId) {
         authenticate();
         return store.getTag(tagId);
      }
   }

   private static final class TagAssociationStub extends BaseStub implements TagAssociation {

      TagAssociationStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public void attach(String tagId, DynamicID objectId) {
         authenticate();
         store.attach(tagId, objectId);
      }

      @Override
      public List<String> listAttachedTags(DynamicID objectId) {
         authenticate();
         return store.listAttachedTags(objectId);
      }

      @Override
      public List<TagAssociationTypes.TagToObjects> listAttachedObjectsOnTags(List<String> tagIds) {
         authenticate();
         return store.listAttachedObjectsOnTags(tagIds);
      }
   }

   private static final class PoliciesStub extends BaseStub implements Policies {

      PoliciesStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public List<PoliciesTypes.Summary> list() {
         authenticate();
         return store.listPolicies();
      }

      @Override
      public String create(Structure spec) {
         authenticate();
         return store.createPolicy(spec);
      }
   }

   private static final class CapabilitiesStub extends BaseStub implements Capabilities {

      CapabilitiesStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public List<CapabilitiesTypes.Summary> list() {
         authenticate();
         return store.listCapabilities();
      }

      @Override
      public CapabilitiesTypes.Info get(String capability) {
         authenticate();
         return store.getCapability(capability);
      }
   }

   private static final class TagUsageStub extends BaseStub implements TagUsage {

      TagUsageStub(VapiStore store, StubConfiguration config) {
         super(store, config);
      }

      @Override
      public List<TagUsageTypes.Summary> list(TagUsageTypes.FilterSpec filter) {
         authenticate();
         return store.listTagUsage(filter);
      }
   }
}
