/*
 * Implements IVapiSubsystem on top of a VapiInvoker: each method puts its invoker calls in a
 * Supplier and runs it through a VapiExceptionHandler that is given both that supplier and the
 * invoker. Several methods add logic inside the supplier. Name lookups list every category or tag
 * id and then fetch each model one at a time. VM methods build or filter DynamicIDs of type
 * "VirtualMachine". Because the whole supplier goes to the handler, a multi-step lookup is handled
 * as one operation.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsageTypes;
import com.vmware.vdi.logger.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class VapiSubsystem implements IVapiSubsystem {

	private static final String VIRTUAL_MACHINE = "VirtualMachine";
	/**
	 * Tag type passed to the tag-usage filter in getVmTagsByPolicy, limiting results to tags
	 * usable on virtual machines.
	 */
	private static final String VIRTUAL_MACHINE_TAG = "com.vmware.cis.tagging.Tag:VirtualMachine";

	private static final Logger logger = Logger.getLogger(VapiSubsystem.class);

	private final VimClientConfig vimClientConfig;

	private VapiInvoker vapiInvoker;

	/**
	 * Building the invoker logs in and creates the stubs, so this constructor throws
	 * CPVapiException when login fails.
	 */
	public VapiSubsystem(VimClientConfig vimClientConfig) throws CPVapiException {
		vapiInvoker = new VapiInvoker(vimClientConfig);
		this.vimClientConfig = vimClientConfig;
	}
	
	/**
	 * Takes a ready invoker, so no login happens here; the caller owns its session state.
	 */
	public VapiSubsystem(VimClientConfig vimClientConfig, VapiInvoker vapiInvoker) {
		this.vapiInvoker = vapiInvoker;
		this.vimClientConfig = vimClientConfig;
	}

	@Override
	public String getServiceUrl() {
		return vimClientConfig.getServiceUrl();
	}

	@Override
	public List<CapabilitiesTypes.Summary> getAllCapabilities() throws CPVapiException {

		// Same pattern as every method below: the remote call sits in a Supplier so the handler
		// decides how failures surface, and the result passes through unchanged.
		Supplier<List<CapabilitiesTypes.Summary>> operation = () -> {
			return vapiInvoker.getAllCapabilities();
		};

		VapiExceptionHandler<List<CapabilitiesTypes.Summary>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public CapabilitiesTypes.Info getCapability(String capabilityId) throws CPVapiException {
		Supplier<CapabilitiesTypes.Info> operation = () -> {
			return vapiInvoker.getCapability(capabilityId);
		};

		VapiExceptionHandler<CapabilitiesTypes.Info> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<PoliciesTypes.Summary> getPolicies() throws CPVapiException {
		Supplier<List<PoliciesTypes.Summary>> operation = () -> {
			return vapiInvoker.getPolicies();
		};

		VapiExceptionHandler<List<PoliciesTypes.Summary>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public String createPolicy(Structure createPolicySpec) throws CPVapiException {
		Supplier<String> operation = () -> {
			return vapiInvoker.createPolicy(createPolicySpec);
		};

		VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getAllCategories() throws CPVapiException {
		Supplier<List<String>> operation = () -> {
			return vapiInvoker.getAllCategories();
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getAllHicCategoryNames() throws CPVapiException {
		Supplier<List<String>> operation = () -> {
			// One getCategory call per id follows the list call, so ten categories mean eleven
			// remote calls.
			List<String> catIds = vapiInvoker.getAllCategories();

			// startsWith is case-sensitive: a category named "VIEW_HIC_CATEGORY_2" is kept,
			// "view_hic_category" is dropped.
			return catIds.stream()
					.map(catId -> vapiInvoker.getCategory(catId))
					.map(catModel -> catModel.getName())
					.filter(catName -> catName.startsWith("VIEW_HIC_CATEGORY"))
					.collect(Collectors.toList());
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public String getCategoryByName() throws CPVapiException {
		Supplier<String> operation = () -> {
			List<String> catIds = vapiInvoker.getAllCategories();

			for (String catId : catIds) {
				CategoryModel catModel = vapiInvoker.getCategory(catId);
				// Unlike getAllHicCategoryNames this needs the whole name, ignoring case, and
				// stops at the first match, returning its id, or null when no category matches.
				if ("VIEW_HIC_CATEGORY".equalsIgnoreCase(catModel.getName())) {
					return catId;
				}
			}

			return null;
		};

		VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public String createCategory(CategoryTypes.CreateSpec createCategorySpec) throws CPVapiException {
		Supplier<String> operation = () -> {
			return vapiInvoker.createCategory(createCategorySpec);
		};

		VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public String createTag(TagTypes.CreateSpec createTagSpec) throws CPVapiException {
		Supplier<String> operation = () -> {
			return vapiInvoker.createTag(createTagSpec);
		};

		VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public void attachTagToVM(String tagId, String vmId) throws CPVapiException {
		// The VM id is wrapped as a "VirtualMachine" DynamicID before the supplier runs, so the
		// lambda captures a fixed value.
		DynamicID dynamicID = getVMDynamicID(vmId);

		Supplier<Void> operation = () -> {
			vapiInvoker.attachTagToObject(tagId, dynamicID);
			return null;
		};

		VapiExceptionHandler<Void> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getTagsForVM(String vmId) throws CPVapiException {
		DynamicID dynamicID = getVMDynamicID(vmId);

		Supplier<List<String>> operation = () -> {
			return vapiInvoker.getAttachedTags(dynamicID);
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public Set<String> getVMsByTagIds(List<String> tagIds) throws CPVapiException {
		Supplier<Set<String>> operation = () -> {
			List<TagAssociationTypes.TagToObjects> objects = vapiInvoker.getObjectsWithTagIds(tagIds);

			// Flattens the object ids of every tag, keeps only those typed "VirtualMachine" and
			// returns their ids; the set drops duplicates, so a VM carrying tags A and B appears
			// once.
			return objects.stream()
					.map(tto -> tto.getObjectIds())
					.flatMap(ids -> ids.stream())
					.filter(oids -> oids.getType().equals(VIRTUAL_MACHINE))
					.map(oid -> oid.getId())
					.collect(Collectors.toSet());
		};

		VapiExceptionHandler<Set<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getAllTags() throws CPVapiException {
		Supplier<List<String>> operation = () -> {
			return vapiInvoker.getAllTags();
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getAllHicTagNames() throws CPVapiException {
		Supplier<List<String>> operation = () -> {
			List<String> tagList = vapiInvoker.getAllTags();

			// Fetches each tag model separately and keeps names starting with "VIEW_HIC_TAG",
			// case-sensitive.
			return tagList.stream()
					.map(t -> vapiInvoker.getTag(t))
					.map(tm -> tm.getName())
					.filter(tName -> tName.startsWith("VIEW_HIC_TAG"))
					.collect(Collectors.toList());
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public String getTagByName() throws CPVapiException {
		Supplier<String> operation = () -> {
			List<String> tagIds = vapiInvoker.getAllTags();

			for (String tagId : tagIds) {
				TagModel tagModel = vapiInvoker.getTag(tagId);
				// Whole-name match ignoring case; returns the first matching tag id, or null when
				// none matches.
				if ("VIEW_HIC_TAG".equalsIgnoreCase(tagModel.getName())) {
					return tagId;
				}
			}

			return null;
		};

		VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public List<String> getVmTagsByPolicy(Set<String> policies) throws CPVapiException {

		// Tag types are fixed to VM tags, while the policy set passes through as given.
		Set<String> tagTypes = new HashSet<>();
		tagTypes.add(VIRTUAL_MACHINE_TAG);

		Supplier<List<String>> operation = () -> {
			List<TagUsageTypes.Summary> tags = vapiInvoker.getObjectsTaggedWithPolicies(policies, tagTypes);

			// Maps each usage summary to its tag id; as a list, a tag reported more than once
			// stays repeated.
			return tags.stream()
					.map(tus -> tus.getTag())
					.collect(Collectors.toList());
		};

		VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);

		return vapiExceptionHandler.invoke();
	}

	@Override
	public void shutdown() {
		// Logs out the invoker's session; the factory calls this only when no other registered
		// config shares the subsystem.
		vapiInvoker.shutdown();		
	}

	private DynamicID getVMDynamicID(String vmId) {
		return new DynamicID(VIRTUAL_MACHINE, vmId);
	}

}
