/*
 * Makes sure a vCenter compute policy exists for a given capability and hands back the tag that
 * applies it, and attaches such a tag to a VM. buildPolicy first asks getExistingTagForPolicy for
 * a Horizon-named policy of that capability and the tag on its VMs. If there is none, it reuses or
 * creates the VM tag category and the tag, then creates the matching policy bound to that tag.
 * Every vCenter call goes through the IVapiSubsystem passed in, and the class keeps no state
 * beyond its constants and logger. Each creation failure is logged by name and rethrown as
 * CPVapiException.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec;
import com.vmware.vdi.logger.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class VapiUtil {
   
   public static final String CATEGORY_NAME = "VIEW_HIC_CATEGORY";
   public static final String HORIZON_PREFIX = "Horizon ";
   public static final String CATEGORY_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   /**
    * Both policy names start with HORIZON_PREFIX, which getExistingTagForPolicy requires when it
    * looks for an existing policy, so a renamed policy must keep that prefix or it will not be
    * found.
    */
   public static final String DISABLE_VMOTION_POLICY_NAME = HORIZON_PREFIX +"Disable vMotion Policy";
   public static final String ALLOW_SCALE_IN_POLICY_NAME = HORIZON_PREFIX +"Allow Scale In Policy";
   public static final String POLICY_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   
   public static final String TAG_NAME = "VIEW_HIC_TAG";
   
   private static final String TAG_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   /**
    * These capability ids are compared with each policy summary's capability in
    * getExistingTagForPolicy and are the case labels of the switch in buildPolicy, so both uses
    * must stay in step.
    */
   public static final String CAPABILITY_DISABLE_DRS_VMOTION = "com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion";
   public static final String CAPABILITY_ALLOW_SCALE_IN = "com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities";

   private static final Logger logger = Logger.getLogger(VapiUtil.class);
   
   
   /**
    * Rejects a null or empty tag id or VM moid, and a null subsystem, before the subsystem does
    * the attach.
    */
   public static void attachTag(String tagId, String vmMoid, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      
      Assert.notNullOrEmpty(tagId, "tagId can not be null");
      Assert.notNullOrEmpty(vmMoid, "vmMoid can not be null");
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      
      vapiSubsystem.attachTagToVM(tagId, vmMoid);
   }
   
   
   private static String createCategory(IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");

      CategoryTypes.CreateSpec createCategorySpec = new CategoryTypes.CreateSpec();

      // The category can be attached only to virtual machines, and the SINGLE cardinality set
      // below lets a VM carry at most one tag from this category.
      Set<String> types = new HashSet<>(Arrays.asList(MoType.VIRTUAL_MACHINE.toString()));
      createCategorySpec.setAssociableTypes(types);

      createCategorySpec.setCardinality(CategoryModel.Cardinality.SINGLE);
      createCategorySpec.setDescription(CATEGORY_DESCRIPTION);
      try {
         createCategorySpec.setName(CATEGORY_NAME);
         // Any failure from the subsystem is logged with the category name and wrapped in
         // CPVapiException, so callers see a single exception type.
         String catId = vapiSubsystem.createCategory(createCategorySpec);
         logger.info("Sucessfully created category with name" + CATEGORY_NAME + " id :" + catId);
         return catId;
      } catch (Exception e) {
         logger.warn("Error creating category with name " + CATEGORY_NAME);
         throw new CPVapiException(e);
      }
   }
   
   /**
    * Creates the tag under the given category id, which must be non-empty, and returns the new tag
    * id.
    */
   private static String createTag(String catId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      Assert.notNullOrEmpty(catId, "catId can not be null");
      try {
         TagTypes.CreateSpec createTagSpec = new TagTypes.CreateSpec();
         createTagSpec.setDescription(TAG_DESCRIPTION);
         createTagSpec.setCategoryId(catId);
         createTagSpec.setName(TAG_NAME);
         String tagId = vapiSubsystem.createTag(createTagSpec);
         logger.info("Sucessfully created tag with name " + TAG_NAME + " id :" + tagId);
         return tagId;
      } catch (Exception e) { 
         logger.warn("Error creating tag with name " + TAG_NAME);
         throw new CPVapiException(e);
      }
   }
   
   
   private static String createDisableDrsPolicy(String tagId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      try {
         // Binds the disable-DRS-vMotion policy to tagId, so it applies to VMs carrying that tag;
         // tagId is not checked here and comes from buildPolicy.
         CreateSpec.Builder builder = new CreateSpec.Builder(tagId, DISABLE_VMOTION_POLICY_NAME, POLICY_DESCRIPTION);
         String policyId = vapiSubsystem.createPolicy(builder.build());
         logger.info("Sucessfully created policy with name " + DISABLE_VMOTION_POLICY_NAME + " id :" + policyId);
         return policyId;
      } catch (Exception e) {
         logger.warn("Error creating policy with name " + DISABLE_VMOTION_POLICY_NAME);
         throw new CPVapiException(e);  
      }
      
   }
   
   private static String createClusterScaleInIgnoreCapabilitiesPolicy(String tagId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      try {
         // The set given to the scale-in builder holds the disable-DRS-vMotion capability name.
         Set<String> capabilities = new HashSet<>();
         capabilities.add(CAPABILITY_DISABLE_DRS_VMOTION);
         com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec.Builder csiicPolicyBuilder = new com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec.Builder(tagId, capabilities, ALLOW_SCALE_IN_POLICY_NAME, POLICY_DESCRIPTION);
         String policyId = vapiSubsystem.createPolicy(csiicPolicyBuilder.build());
         logger.info("Sucessfully created policy with name " + ALLOW_SCALE_IN_POLICY_NAME + " id :" + policyId);
         return policyId;
      } catch (Exception e) {
         logger.warn("Error creating policy with name " + ALLOW_SCALE_IN_POLICY_NAME);
         throw new CPVapiException(e);
         
      }
      
   }
   
   
   /**
    * Synchronized at class level, so within one JVM two callers cannot both miss the lookup and
    * create duplicate categories, tags or policies. The result is a tag id, never a policy id.
    */
   public static synchronized String buildPolicy(IVapiSubsystem vapiSubsystem, String capabilityName) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");

      String tagId = null;
      tagId = getExistingTagForPolicy(vapiSubsystem, capabilityName);
      // An existing policy short-circuits the method: no category or tag lookup and no creation
      // happen.
      if(tagId != null && !tagId.isEmpty()) {
       return tagId;     
      } else {
         // Policy not found.
         // Get the category if it already exists. If not create it.
         String catId = vapiSubsystem.getCategoryByName();
         // A null category from the lookup triggers creation. The new id is needed as the parent
         // when the tag is created.
         if (catId == null) {
            catId = createCategory(vapiSubsystem);
         }
         
         // Get the tag if it already exists. If not create it.
         tagId = vapiSubsystem.getTagByName();
         // The tag lookup does not depend on the category found above. An existing tag is reused
         // as is, and only a null result creates one.
         if(tagId == null ) {
            tagId = createTag(catId, vapiSubsystem);
         }
         
         // A capability matching neither case creates no policy, yet the category and tag are
         // still ensured and the tag id is returned.
         switch (capabilityName) {
         case CAPABILITY_DISABLE_DRS_VMOTION:
            // The policy ids returned by the create helpers are dropped. Later calls locate the
            // policy again through getExistingTagForPolicy.
            createDisableDrsPolicy(tagId, vapiSubsystem);
            break;
         case CAPABILITY_ALLOW_SCALE_IN:
            createClusterScaleInIgnoreCapabilitiesPolicy(tagId, vapiSubsystem);
            break;
         }
      }
      return tagId;
   }
   
   private static int getUnusedCount(Set<Integer> categoryCountSet, Set<Integer> tagCountSet) {
      tagCountSet.addAll(categoryCountSet);
      int emptySlot = 1;
      for (Integer slot : tagCountSet) {
         if(slot != emptySlot) {
            break;
         } else {
            emptySlot++;
         }
      }
      return emptySlot;
   }

   private static  Set<Integer> parseCount (List<String> names) {
      Set<Integer> countSet = new TreeSet<>();
      for (String name : names) {
         String[] countArray = name.split("_");
         try {
         Integer num = Integer.parseInt(countArray[countArray.length-1]);
         countSet.add(num);
         } catch (NumberFormatException e) {
            logger.warn("Error parsing the name " + name);
         }
      }
      return countSet;
   }

   /**
    * Returns the id of a tag on VMs governed by an existing policy of the given capability, or
    * null when there is no such policy or it has no tagged VMs.
    */
   public static String getExistingTagForPolicy(IVapiSubsystem vapiSubsystem, String capabilityName) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      String tagId = null;
      
      //get the policy that has name starts with Horizon
      Optional<PoliciesTypes.Summary> policyList = vapiSubsystem.getPolicies().stream().filter(pol -> pol.getCapability().equals(capabilityName)).filter(pol ->  pol.getName().startsWith(HORIZON_PREFIX)).sorted((pol1, pol2) ->  pol1.getName().compareTo(pol2.getName())).findFirst();
      if (policyList.isPresent()) {
         //get the tag that is used to apply this policy
         PoliciesTypes.Summary policy = policyList.get();
         Set<String> policies = new HashSet<>();
         policies.add(policy.getPolicy());
         //get the tag applied to the vms
         List<String> tagIds = vapiSubsystem.getVmTagsByPolicy(policies);
         // When several tags come back, only the first one in the returned list is used.
         if(tagIds != null && !tagIds.isEmpty()) {
            tagId = tagIds.get(0);
         }
      }
      return tagId;
   }
}
