/*
 * Keeps one logged-in vAPI session and the six service stubs built from it, and passes each public
 * call straight to the matching stub. The constructor logs in through connect and then builds the
 * stubs with createServices; that order matters because each stub is made from the helper's stub
 * factory and the session stub configuration that login produces. reconnect logs out, logs in
 * again and rebuilds every stub. The running flag and the latch let one caller do that work while
 * other callers wait for it. The stub fields are replaced on each reconnect, so later calls use
 * the new session.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vcenter.compute.Policies;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.Capabilities;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsage;
import com.vmware.vcenter.compute.policies.TagUsageTypes;
import com.vmware.vdi.logger.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VapiInvoker {

	private static final Logger logger = Logger.getLogger(VapiSubsystem.class);

	private final VimClientConfig vimClientConfig;

	/**
	 * True while a reconnect is in progress; the compare-and-set in reconnect lets only one thread
	 * run it at a time.
	 */
	private AtomicBoolean running;
	
	/**
	 * Counted down when a reconnect ends, whether it succeeded or threw, and then replaced by a
	 * fresh latch for the next round.
	 */
	private CountDownLatch initCompleteLatch;

	private VapiAuthenticationHelper vapiAuthHelper;
	/**
	 * Session-bearing configuration returned by login; every stub in createServices is created
	 * with it.
	 */
	private StubConfiguration sessionStubConfig;

	private Capabilities capabilitiesService;
	private Category categoriesService;
	private Tag taggingService;
	private TagAssociation tagAssociationService;
	private Policies policiesService;
	private TagUsage tagUsageService;

	public VapiInvoker(VimClientConfig vimClientConfig) throws CPVapiException {
		this.vimClientConfig = vimClientConfig;
		running = new AtomicBoolean(false);
		initCompleteLatch = new CountDownLatch(1);

		connect();
		createServices();
	}

	/**
	 * Logs out through the helper made by the most recent connect.
	 */
	public void shutdown(){
		vapiAuthHelper.logout();
	}

	public void reconnect() throws CPVapiException {

		if (logger.isDebugEnabled()) {
			logger.debug("call made to reconnect method");
		}

		// getAndSet returns the old value, so only the thread that flips false to true reconnects;
		// threads arriving meanwhile take the else branch and wait.
		if (!running.getAndSet(true)) {
			logger.info("Performing a reconnect to vapi. serviceUrl={}, username={}",
					vimClientConfig.getVapiServiceUrl(), vimClientConfig.getUsername());

			try {
				// Old session is logged out first, then a new helper logs in, then the stubs are
				// rebuilt against the new session configuration.
				shutdown();
				connect();
				createServices();

			} finally {
				// Being in finally, waiters are released and the flag cleared even when login
				// throws, while the exception still propagates; counting down before swapping the
				// latch frees threads already blocked on the old one.
				initCompleteLatch.countDown();
				initCompleteLatch = new CountDownLatch(1);
				running.set(false);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("call made to reconnect method. Waiting for reconnect to complete"); 
			}

			try {
				// Waits at most ten seconds and returns without reporting whether the other
				// thread's reconnect finished.
				initCompleteLatch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {

			}
		}
	}

	private void connect() throws CPVapiException {
		// A new helper on every connect, so a later shutdown logs out the newest session.
		vapiAuthHelper = new VapiAuthenticationHelper();

		HttpConfiguration httpConfig = buildHttpConfiguration();

		sessionStubConfig = vapiAuthHelper.login(vimClientConfig, httpConfig);
	}

	private void createServices() {
		capabilitiesService = createService(Capabilities.class);
		categoriesService = createService(Category.class);
		taggingService = createService(Tag.class);
		tagAssociationService = createService(TagAssociation.class);
		policiesService = createService(Policies.class);
		tagUsageService = createService(TagUsage.class);
	}

	public String getServiceUrl() {
		// Returns the general service URL from the config, not the vAPI service URL that reconnect
		// logs.
		return vimClientConfig.getServiceUrl();
	}

	public List<CapabilitiesTypes.Summary> getAllCapabilities() {
		return capabilitiesService.list();
	}

	public CapabilitiesTypes.Info getCapability(String capabilityId) {
		return capabilitiesService.get(capabilityId);
	}

	public List<PoliciesTypes.Summary> getPolicies() {
		return policiesService.list();
	}

	public String createPolicy(Structure createPolicySpec) {
		return policiesService.create(createPolicySpec);
	}

	public List<String> getAllCategories() {
		return categoriesService.list();
	}

	public String createCategory(CategoryTypes.CreateSpec createCategorySpec) {
		return categoriesService.create(createCategorySpec);
	}

	public CategoryModel getCategory(String categoryId) {
		return categoriesService.get(categoryId);
	}

	public String createTag(TagTypes.CreateSpec createTagSpec) {
		return taggingService.create(createTagSpec);
	}

	public List<String> getAllTags() {
		return taggingService.list();
	}

	public TagModel getTag(String tagId) {
		return taggingService.get(tagId);
	}

	public void attachTagToObject(String tagId, DynamicID dynamicID) {
		tagAssociationService.attach(tagId, dynamicID);
	}

	public List<String> getAttachedTags(DynamicID dynamicID) {
		return tagAssociationService.listAttachedTags(dynamicID);
	}

	public List<TagAssociationTypes.TagToObjects> getObjectsWithTagIds(List<String> tagIds) {
		return tagAssociationService.listAttachedObjectsOnTags(tagIds);
	}

	public List<TagUsageTypes.Summary> getObjectsTaggedWithPolicies(Set<String> policies, Set<String> tagTypes) {
		TagUsageTypes.FilterSpec usageTypeSpec = getTagUsageFilterSpec(policies, tagTypes);
		return tagUsageService.list(usageTypeSpec);
	}

	private HttpConfiguration buildHttpConfiguration() {
		// Chooses the Apache HTTP client as the transport library; no other setting is changed.
		HttpConfiguration httpConfig = new HttpConfiguration.Builder()
				.setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_CLIENT).getConfig();

		return httpConfig;
	}

	private <T extends Service> T createService(Class<T> clazz) {
		return vapiAuthHelper.getStubFactory().createStub(clazz, sessionStubConfig);
	}

	/**
	 * Both sets are put into the filter as given, so the usage query matches on the policies and
	 * tag types together.
	 */
	private TagUsageTypes.FilterSpec getTagUsageFilterSpec(Set<String> policies, Set<String> tagTypes) {
		TagUsageTypes.FilterSpec.Builder builder = new TagUsageTypes.FilterSpec.Builder();

		builder.setPolicies(policies);
		builder.setTagTypes(tagTypes);

		return builder.build();
	}

}
