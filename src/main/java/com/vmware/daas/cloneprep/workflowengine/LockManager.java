/*
 * Coordinates shared and exclusive locks between workflow tasks through two static maps guarded by
 * the class monitor. One map sends each held lock combination to the set of tasks owning it, and
 * the other sends an owned combination to the tasks waiting on it. A task's InterTaskLock holds
 * one or more combinations, and acquireLock takes all of them or gains none. A combination is
 * shared only when the holder and the requester both want it for reading; otherwise the requester
 * blocks or fails, as its lock decides. releaseLock drops ownership and, once the last owner
 * leaves, hands the waiting tasks back to the caller, split into those that inherit the releaser's
 * result and those that resume.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockManager  {
	/**
	 * Lookups use Combination equality, so a requested combination finds an entry only if the guid
	 * matches and one of the two locks contends on the other; a set holds several tasks only when
	 * they share reads.
	 */
	private static final Map<InterTaskLock.Combination, Set<Task>> lockOwnersMap       =
			new HashMap<InterTaskLock.Combination, Set<Task>>();
	/**
	 * Keyed by the owner's combination; an entry is removed only when the last owner releases that
	 * combination.
	 */
	private static final Map<InterTaskLock.Combination, Set<Task>> blockedTasksMap     =
			new HashMap<InterTaskLock.Combination, Set<Task>>();
	private static final Logger                                   log                  =
			Logger.getLogger(LockManager.class);

	public static final String                                   GLOBAL_IMAGE_LINKS_PREFIX
		                                                                                = "ImageLinks-";

	public static abstract class InterTaskLock {
		/**
		 * One guid-and-mode pair inside a lock; it keeps a back reference to its lock so that
		 * equality can ask whether the two locks contend at all.
		 */
		public static class Combination {
			private final String    lockGuid;
			private final LOCK_TYPE type;
			private final InterTaskLock enclosingLock;

			public Combination(String lockGuid, LOCK_TYPE type, InterTaskLock interTaskLock) {
				this.lockGuid = lockGuid;
				this.type = type;
				this.enclosingLock = interTaskLock;
			}

			/**
			 * Hashing by guid alone puts every combination with the same guid in one bucket,
			 * leaving equals to decide by contention.
			 */
			@Override
			public int hashCode() {
				return this.lockGuid.hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null || getClass() != obj.getClass())
					return false;
				final Combination other = (Combination) obj;
				if (! this.enclosingLock.contendsOn(other.enclosingLock) &&
				    ! other.enclosingLock.contendsOn(this.enclosingLock)) {
					return false;
				}
				return lockGuid.equals(other.lockGuid);
			}

			public boolean isWriteLock() {
				if (this.type == LOCK_TYPE.WRITE) {
					return true;
				}
				return false;
			}

			/**
			 * True for guids built by ImageLinkLock, which all begin with the image-links prefix.
			 */
			public boolean isImageLinkCombination() {
				if (this.lockGuid.startsWith(GLOBAL_IMAGE_LINKS_PREFIX)) {
					return true;
				}
				return false;
			}

			@Override
			public String toString() {
				return "Combination [lockGuid=" + lockGuid + ", type=" + type + "]";
			}
		}

		public static enum LOCK_TYPE {
			READ, WRITE;
		}

		/**
		 * SUCCESS means the task now owns every combination, BLOCK means it was queued behind an
		 * owner, and FAIL_TASK means it was marked failed instead of waiting.
		 */
		public static enum LOCKING_RESULT {
			SUCCESS, BLOCK, FAIL_TASK;
		}

		/**
		 * Tells releaseLock how a waiting task is handed back: it takes over the releaser's
		 * result, or it runs again.
		 */
		public static enum UNLOCKING_RESULT {
			INHERIT_RESULT, RESUME;
		}

		/**
		 * Task class of the lock's owner; the contention, failure and unblocking rules of
		 * subclasses decide by it.
		 */
		protected final Class<? extends Task> taskClz;
		private final List<Combination>       combinations = new ArrayList<Combination>();

		/**
		 * Every lock starts with one combination; further ones come only from addCombination.
		 */
		public InterTaskLock(String lockGuid, LOCK_TYPE type, Class<? extends Task> taskClz) {
			super();
			this.taskClz = taskClz;
			this.combinations.add(new Combination(lockGuid, type, this));
		}

		/**
		 * Calls Assert.fail when the new pair matches an existing combination under Combination
		 * equality, then appends it.
		 */
		public void addCombination(String lockGuid, LOCK_TYPE type) {
			Combination newCombination = new Combination(lockGuid, type, this);
			if (findMatchingCombination(newCombination) != null) {
				Assert.fail("New combination "+newCombination.toString() +
				            "not unique for this lock " + this.toString());
			}
			this.combinations.add(new Combination(lockGuid, type, this));
		}

		/**
		 * Returns the first of this lock's combinations equal to the given one, or null if none
		 * matches; attemptSharingOwnedLock uses it to learn the owner's mode for the contested
		 * guid.
		 */
		public Combination findMatchingCombination(Combination requiredCombination) {
			for (Combination myCombination : this.combinations) {
				if (myCombination.equals(requiredCombination)) {
					return myCombination;
				}
			}
			return null;
		}

		public boolean isAnyWriteLock() {
			for (Combination combinationLock : this.combinations) {
				if (combinationLock.type == LOCK_TYPE.WRITE) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			for (Combination combinationLock: this.combinations) {
				result = prime * result + combinationLock.hashCode();
			}
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;

			final InterTaskLock other = (InterTaskLock) obj;
			if (other.combinations == null) {
				return false;
			}
			return (this.combinations.size() == other.combinations.size() &&
			        this.combinations.containsAll(other.combinations));
		}

		@Override
		public String toString() {
			return "InterTaskLock [taskClz=" + taskClz.getSimpleName() + ", combinations="
			       + Arrays.toString(combinations.toArray()) + "]";
		}

		/**
		 * Combination equality calls this both ways, so either side answering true makes same-guid
		 * combinations match.
		 */
		protected abstract boolean contendsOn(InterTaskLock otherLock);

		/**
		 * Consulted by attemptSharingOwnedLock only after a read/write conflict has been found.
		 */
		protected boolean failWhenBlockedOn(InterTaskLock otherLock) {
			// unless overridden, tasks do not fail when they get blocked
			return false;
		}

		/**
		 * Called from releaseLock on each waiting task's lock, with the lock being released as the
		 * argument.
		 */
		protected UNLOCKING_RESULT unblockedBy(InterTaskLock otherLock) {
			// unless overridden, blocked tasks of the same task class inherit the result; others resume
			if (this.taskClz == otherLock.taskClz) {
				return UNLOCKING_RESULT.INHERIT_RESULT;
			} else {
				return UNLOCKING_RESULT.RESUME;
			}
		}

		/**
		 * True only for a lock with exactly one combination, when that combination carries the
		 * image-links prefix.
		 */
		public boolean isImageLinkLock() {
			if (this.combinations.size() == 1 &&
				this.combinations.get(0).isImageLinkCombination()) {
					return true;
			}
			return false;
		}

	}

	/**
	 * Result of releaseLock; only LockManager can create and fill it, and the getters hand out the
	 * lists themselves.
	 */
	public static class UnblockedTasks {
		private final List<Task> inheritResultTasks = new ArrayList<Task>();
		private final List<Task> resumeTasks        = new ArrayList<Task>();

		private UnblockedTasks() {}

		private void addInheritResultTask(Task blockedTask) {
			this.inheritResultTasks.add(blockedTask);
		}

		private void addResumeTask(Task blockedTask) {
			this.resumeTasks.add(blockedTask);
		}

		public List<Task> getInheritResultTasks() {
			return inheritResultTasks;
		}

		public List<Task> getResumeTasks() {
			return resumeTasks;
		}
	}

	/**
	 * Picks write mode for tasks that prime, unprime, sweep or recover, and read mode for lookup
	 * and for single-clone create or resync; any other task class hits Assert.fail. Two lookups on
	 * one image can therefore share the lock, while a sweep or a prime excludes every other listed
	 * task on that image.
	 */
	public final static InterTaskLock createImageLinkLock(InternalVmLookupUtil.MasterVmProperties masterVmProps,
	                                                      Class<? extends Task> taskClz) {
		InterTaskLock.LOCK_TYPE lockType = InterTaskLock.LOCK_TYPE.READ;
		if (taskClz == PrimeInternalVmsWrapperTask.class
		    || taskClz == UnprimeInternalVmsTask.class
		    || taskClz == SweepReplicaVmTask.class
		    || taskClz == SweepParentVmTask.class
		    || taskClz == SweepInternalTemplateVmTask.class
		    || taskClz == ForceSweepParentVmTask.class
		    || taskClz == RecoverParentTemplateTask.class
		    || taskClz == ForceRecoverParentTemplateTask.class
		   ) {
			lockType = InterTaskLock.LOCK_TYPE.WRITE;
		} else if (taskClz == InternalVmLookupTask.class
				|| taskClz == CreateSingleCloneWrapperTask.class
			    || taskClz == ResyncSingleCloneWrapperTask.class
			   ) {
			lockType = InterTaskLock.LOCK_TYPE.READ;
		} else {
			Assert.fail("ImageLinks lock is incorrectly being acquired by " + taskClz.getSimpleName());
		}
		return new ImageLinkLock(masterVmProps, lockType, taskClz);
	}

	/**
	 * Lock over one image's links; its guid is the image-links prefix plus the flattened image
	 * properties, so all tasks touching the same image compete for the same guid.
	 */
	public static class ImageLinkLock extends InterTaskLock {
		private final InternalVmLookupUtil.MasterVmProperties masterVmProps;

		public ImageLinkLock(InternalVmLookupUtil.MasterVmProperties masterVmProps,
		                     InterTaskLock.LOCK_TYPE lockType,
		                     Class<? extends Task> taskClz) {
			super(GLOBAL_IMAGE_LINKS_PREFIX + masterVmProps.flattenImage(), lockType, taskClz);
			this.masterVmProps = masterVmProps;
		}

		@Override
		protected boolean contendsOn(InterTaskLock otherLock) {
			if (otherLock.taskClz == PrimeInternalVmsWrapperTask.class
			    || otherLock.taskClz == UnprimeInternalVmsTask.class
			    || otherLock.taskClz == SweepReplicaVmTask.class
			    || otherLock.taskClz == SweepParentVmTask.class
			    || otherLock.taskClz == SweepInternalTemplateVmTask.class
			    || otherLock.taskClz == ForceSweepParentVmTask.class
			    || otherLock.taskClz == RecoverParentTemplateTask.class
			    || otherLock.taskClz == ForceRecoverParentTemplateTask.class
			    || otherLock.taskClz == InternalVmLookupTask.class
			    || otherLock.taskClz == CreateSingleCloneWrapperTask.class
			    || otherLock.taskClz == ResyncSingleCloneWrapperTask.class
			   ) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected InterTaskLock.UNLOCKING_RESULT unblockedBy(InterTaskLock otherLock) {
			if (this.taskClz == PrimeInternalVmsWrapperTask.class &&
				otherLock.taskClz == PrimeInternalVmsWrapperTask.class &&
				this.masterVmProps.flattenAll().equals(((ImageLinkLock)otherLock).masterVmProps.flattenAll())) {
				return InterTaskLock.UNLOCKING_RESULT.INHERIT_RESULT;
			} else {
				return InterTaskLock.UNLOCKING_RESULT.RESUME;
			}
		}

		@Override
		protected boolean failWhenBlockedOn(InterTaskLock otherLock) {
			if (this.taskClz == SweepReplicaVmTask.class ||
			    this.taskClz == SweepParentVmTask.class ||
			    this.taskClz == SweepInternalTemplateVmTask.class ||
			    this.taskClz == RecoverParentTemplateTask.class
			   ) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds the image-link lock from the VM's master metadata; when the metadata is absent or
	 * cannot be parsed, it logs and returns null, so callers must accept running the sweep with no
	 * lock.
	 */
	public static final InterTaskLock createImageLinkLockForSweeping(CPVirtualMachine vm,
	                                                                 Class<? extends Task> taskClz) {
		try {
			if (vm.getMasterMetaData() == null) {
				throw new CPException("Null masterMetaData");
			}
			InternalVmLookupUtil.MasterVmProperties masterVmCoreProps =
			    InternalVmLookupUtil.parseMasterVmCoreProperties(vm.getMasterMetaData());
			return createImageLinkLock(masterVmCoreProps, taskClz);
		} catch (CPException e) {
			log.warn("Error defining lock for sweeping " + taskClz.getSimpleName()
			         + "vmMoid: " + vm.getMoid() + " vmName: " + vm.getName()
			         + " - " + e.getMessage());
			log.warn("Will sweep " + vm.getMoid() + " without locking.");
			return null;
		}
	}

	/**
	 * URL-decodes the blob as UTF-8 and appends the datastore with no separator, e.g. blob "a%2Fb"
	 * with datastore "ds1" gives "a/bds1".
	 */
	public static String getMasterVMDSGuid(String encryptedMasterVmBlob, String datastore)
			throws CPException
	{
		String decodedMasterMetaData;
		try {
			decodedMasterMetaData = URLDecoder.decode(encryptedMasterVmBlob, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CPRuntimeException(e);
		}
		return decodedMasterMetaData + datastore;
	}

	/**
	 * Same key as getMasterVMDSGuid, with the host appended directly after the datastore.
	 */
	public static String getMasterVMDSHostGuid(String encryptedMasterVmBlob,
	                                           String datastore,
	                                           String host)
			throws CPException
	{
		return getMasterVMDSGuid(encryptedMasterVmBlob, datastore) + host;
	}

	/**
	 * A single-combination lock goes straight to lockSingleCombination. A multi-combination lock
	 * is first checked and then committed in a second pass, so a task that blocks or fails on one
	 * combination gains none of them. Only SUCCESS marks the task as a lock owner, and the
	 * class-wide synchronization keeps the check and the commit on one consistent map state.
	 */
	public synchronized static InterTaskLock.LOCKING_RESULT acquireLock(Task task) {
		InterTaskLock requiredLock = task.getInterTaskLock();

		if (requiredLock.combinations.size() == 1) {
			InterTaskLock.LOCKING_RESULT result = lockSingleCombination(task);
			if (result == InterTaskLock.LOCKING_RESULT.SUCCESS) {
				task.setLockOwner(true);
			}
			return result;
		}

		InterTaskLock.LOCKING_RESULT result = checkLockingAllCombinations(task);
		if (result == InterTaskLock.LOCKING_RESULT.SUCCESS) {
			commitLockingAllCombinations(task);
			task.setLockOwner(true);
			if (log.isDebugEnabled()) {
				log.debug("Task: " + task.getTaskId() + " successfully acquired the combination lock : " +
				          requiredLock.toString());
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("Task: "+task.getTaskId()
				         +" could not acquire the combination lock: "+
				          requiredLock.toString());
			}
		}
		return result;
	}

	private synchronized static InterTaskLock.LOCKING_RESULT lockSingleCombination(Task task) {
		InterTaskLock requiredLock = task.getInterTaskLock();
		InterTaskLock.Combination requiredCombination = requiredLock.combinations.get(0);

		// An existing entry means some task holds this guid in a contending lock; without one, the
		// task becomes the first owner at once.
		if (lockOwnersMap.containsKey(requiredCombination)) {
			Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);

			if (ownerTasks.contains(task)) {
				// reentrant acquire lock: Already owner. Return as SUCCESS;
				return InterTaskLock.LOCKING_RESULT.SUCCESS;
			}

			InterTaskLock.LOCKING_RESULT result = attemptSharingOwnedLock(task, requiredLock,
			                                                              requiredCombination,
			                                                              ownerTasks);
			// Only a sharing SUCCESS adds the task to the owners; on BLOCK,
			// attemptSharingOwnedLock has already queued it.
			if (result == InterTaskLock.LOCKING_RESULT.SUCCESS) {
				ownerTasks.add(task);
				if (log.isDebugEnabled()) {
					log.debug("Task: " + task.getTaskId() + " successfully added to list of owners for: " +
					           requiredLock.toString());
				}
			}
			return result;
		}
		lockOwnersMap.put(requiredCombination, new HashSet<Task>(Arrays.asList(task)));
		if (log.isDebugEnabled()) {
			log.debug("Task: " + task.getTaskId() + " became the sole owner of: " +
			          requiredLock.toString());
		}
		return InterTaskLock.LOCKING_RESULT.SUCCESS;
	}

	/**
	 * Dry run over all combinations: it adds no owners, but a conflicting combination still queues
	 * the task in blockedTasksMap or marks it failed before returning. Unowned combinations are
	 * skipped, since the commit creates them.
	 */
	private synchronized static InterTaskLock.LOCKING_RESULT checkLockingAllCombinations(Task task) {
		InterTaskLock requiredLock = task.getInterTaskLock();

		for (InterTaskLock.Combination requiredCombination : requiredLock.combinations) {
			if (lockOwnersMap.containsKey(requiredCombination)) {
				Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);

				if (ownerTasks.contains(task)) {
					// reentrant acquire lock: Already owner. Continue with next combination
					continue;
				}

				InterTaskLock.LOCKING_RESULT result = attemptSharingOwnedLock(task, requiredLock,
				                                                              requiredCombination,
				                                                              ownerTasks);
				if (result == InterTaskLock.LOCKING_RESULT.SUCCESS) {
					continue;   // This combination was successfully shared.
					            // Must attempt to share other combinations too!
				}
				return result;  // result == BLOCK or FAIL_TASK
			}
		}

		// All combinations successfully shared
		return InterTaskLock.LOCKING_RESULT.SUCCESS;
	}

	/**
	 * Runs only after checkLockingAllCombinations returned SUCCESS, so each combination is either
	 * free or shareable; the task is added to existing owner sets, where a set ignores repeats for
	 * reentrant ones, and new sets are made for free ones.
	 */
	private synchronized static void commitLockingAllCombinations(Task task) {
		InterTaskLock requiredLock = task.getInterTaskLock();

		for (InterTaskLock.Combination requiredCombination : requiredLock.combinations) {
			if (lockOwnersMap.containsKey(requiredCombination)) {
				Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);
				ownerTasks.add(task);
			} else {
				lockOwnersMap.put(requiredCombination, new HashSet<Task>(Arrays.asList(task)));
			}
		}
	}

	private synchronized static InterTaskLock.LOCKING_RESULT attemptSharingOwnedLock(Task task,
            InterTaskLock requiredLock,
            InterTaskLock.Combination requiredCombination,
            Set<Task> ownerTasks) {

		// Any one owner serves as the reference, because a combination gains a second owner only
		// through read-with-read sharing, so multiple owners all hold it in read mode.
		Task ownerTask = new ArrayList<Task>(ownerTasks).get(0);
		InterTaskLock ownedLock = ownerTask.getInterTaskLock();
		InterTaskLock.Combination ownedCombination = ownedLock.findMatchingCombination(
				requiredCombination);

		// Sharing succeeds only for read with read. An InternalVmLookupTask holding the image lock
		// for reading lets a CreateSingleCloneWrapperTask in, but refuses a
		// PrimeInternalVmsWrapperTask that wants write.
		if (! (requiredCombination.isWriteLock() || ownedCombination.isWriteLock())) {
			return InterTaskLock.LOCKING_RESULT.SUCCESS;
		}

		// At least one of the required and owned locks is a Write Lock, cannot share.
		if (requiredLock.failWhenBlockedOn(ownedLock)) {
			if (log.isDebugEnabled()) {
				log.debug("Task: "+task.getTaskId()
				         +" is FAILING because the needed lock combination: "+
				          requiredLock.taskClz.getSimpleName() +":"+ requiredCombination.toString()
				          +" is currently owned by task: " + ownerTask.getTaskId());
			}
			// The task itself is flagged as failed, so the reason travels with the task as well as
			// in the FAIL_TASK result.
			task.setFailedDueToLocking();
			return InterTaskLock.LOCKING_RESULT.FAIL_TASK;
		}

		// default: Block this task on the task that owns the lock.
		if (log.isDebugEnabled()) {
			log.debug("Task: "+task.getTaskId()
			         +" is being BLOCKED because the needed lock combination: "+
			          requiredLock.taskClz.getSimpleName() +":"+ requiredCombination.toString()
			          +" is currently owned by task: " + ownerTask.getTaskId());
		}
		// The waiting task is filed under the owner's combination, which releaseLock later looks
		// up using its own combination objects.
		Set<Task> blockedTasks = blockedTasksMap.get(ownedCombination);
		if (blockedTasks == null) {
			blockedTasks = new HashSet<Task>();
			blockedTasksMap.put(ownedCombination, blockedTasks);
		}
		blockedTasks.add(task);
		return InterTaskLock.LOCKING_RESULT.BLOCK;
	}

	/**
	 * For each of the task's combinations, a task that is one of several owners just leaves the
	 * set, and the waiting tasks stay queued. The sole owner removes the entry and sorts all its
	 * waiting tasks by their lock's unblockedBy against the released lock. Unblocked tasks are
	 * only returned here; they are not made owners.
	 */
	public synchronized static UnblockedTasks releaseLock(Task task) {
		InterTaskLock ownedLock = task.getInterTaskLock();
		if (log.isDebugEnabled()) {
			log.debug("Task: "+task.getTaskId() + " is releasing the lock : " +
			          ownedLock.toString());
		}
		UnblockedTasks unblockedTasks = new UnblockedTasks();
		for (InterTaskLock.Combination ownedCombination : ownedLock.combinations) {
			Set<Task> ownerTasks = lockOwnersMap.get(ownedCombination);

			if (ownerTasks.size() == 1) {
				// task is the last/sole owner of the lock. So, can release.
				Set<Task> blockedTasks = blockedTasksMap.get(ownedCombination);
				if (blockedTasks != null) {
					// unblock tasks that were blocked on this lock
					// remove from blocked map, add to unblockedTasks
					for (Task blockedTask : blockedTasks) {
						switch(blockedTask.getInterTaskLock().unblockedBy(ownedLock)) {
						case INHERIT_RESULT:
							// For an image-link lock this happens only between two prime tasks
							// with the same master VM properties.
							blockedTask.setInheritResults(); // can inherit results from the owner
							unblockedTasks.addInheritResultTask(blockedTask);

							if (log.isDebugEnabled()) {
								log.debug("Task: "+blockedTask.getTaskId()
										  + " will be inheriting results from task : " +
						                  task.getTaskId());
							}
							break;
						case RESUME:
							unblockedTasks.addResumeTask(blockedTask);

							if (log.isDebugEnabled()) {
								log.debug("Task: "+blockedTask.getTaskId()
								           + " will be resuming executing after acquiring : "+
								           blockedTask.getInterTaskLock().toString());
							}
							break;
						}
					}
				}
				// Removing both entries frees the guid, so the next acquirer becomes the sole
				// owner and a later conflict starts a fresh blocked set.
				blockedTasksMap.remove(ownedCombination);
				lockOwnersMap.remove(ownedCombination);
			} else {
				// others own shared lock, simply unlock
				ownerTasks.remove(task);
			}
		}
		// Cleared after all combinations are handled, mirroring the flag that acquireLock sets
		// only on SUCCESS.
		task.setLockOwner(false);
		return unblockedTasks;
	}
}
