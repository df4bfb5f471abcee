package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;

import java.util.List;
import java.util.Set;

/**
 * This interface holds all the methods called into vAPI.
 */
public interface IVapiSubsystem {

   /**
    * Get the service url for this connection.
    *
    * @return Returns the service URL.
    */
   String getServiceUrl();

   /**
    * Obtain a list all the compute capability summaries.
    * @return List<CapabilitiesTypes.Summary>
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<CapabilitiesTypes.Summary> getAllCapabilities() throws CPVapiException;

   /**
    * Get the info on the specified capability.
    * @param capabilityId the capability ID
    * @return CapabilitiesTypes.Info
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   CapabilitiesTypes.Info getCapability(String capabilityId) throws CPVapiException;

   /**
    * Obtain a list all the compute policies summary.
    * @return a list of compute policies
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<PoliciesTypes.Summary> getPolicies() throws CPVapiException;

   /**
    * Create a new compute policy with given policy spec.
    * @param policySpec the spec of the compute policy.
    * @return policy id
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   String createPolicy(Structure policySpec) throws CPVapiException;

   /**
    * Obtain list of available categories.
    * @return List of available categories.
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getAllCategories() throws CPVapiException;

   /**
    * Create a new category.
    * @see CategoryTypes.CreateSpec
    * @param  categorySpec CategoryTypes.CreateSpec.
    * @return String the category ID for the new created.
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   String createCategory(CategoryTypes.CreateSpec categorySpec) throws CPVapiException;

   /**
    * Create a new tag with given spec.
    * @param  tagSpec see TagTypes.CreateSpec
    * @return String the created tag ID
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   String createTag(TagTypes.CreateSpec tagSpec) throws CPVapiException;

   /**
    * Attach a tag to a VM.
    * @param tagId the tag ID.
    * @param vmId the vm ID.
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   void attachTagToVM(String tagId, String vmId) throws CPVapiException;

   /**
    * Get the list of tags associated with a VM.
    * @param  vmId the ID of the given VM.
    * @return List list of tag IDs associated with the VM.
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getTagsForVM(String vmId) throws CPVapiException;

   /**
    * Get a list of VMs associated with given tags
    * @param tagIds list of tag ID
    * @return Set<String> the set of VMs
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   Set<String> getVMsByTagIds(List<String> tagIds) throws CPVapiException;

   /**
    * Get HIC defined tags by compute policies
    * @param policyIds policy ID list
    * @return List of tag ID
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getVmTagsByPolicy(Set<String> policyIds) throws CPVapiException;

   /**
    * Shut down this subsystem.
    */
   void shutdown();
   /**
    * Get all the tag IDs
    * @return  List of tag IDs
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getAllTags() throws CPVapiException;

   /**
    * Get all HIC categories
    * @return List of HIC category names
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getAllHicCategoryNames() throws CPVapiException;

   /**
    * Get all HIC tags
    * @return List of HIC tag names
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   List<String> getAllHicTagNames() throws CPVapiException;

   /**
    * Get the category by category name
    * @return Category ID
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   String getCategoryByName() throws CPVapiException;

   /**
    * Get the tag by tag name
    * @return Tag ID
    * @throws CPVapiException throws in case of any exception thrown by vAPI call.
    */
   String getTagByName() throws CPVapiException;
}
