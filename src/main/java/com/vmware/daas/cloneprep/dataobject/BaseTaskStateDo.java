/*
 * A concrete task state with no fields of its own; cloning copies the id, name, progress counters,
 * fault, result, failed action index and update time into a new instance.
 */
package com.vmware.daas.cloneprep.dataobject;

public class BaseTaskStateDo extends TaskStateDo {

    public BaseTaskStateDo(String taskId) {
        super(taskId);
    }

    public BaseTaskStateDo(String taskId, String taskName) {
        super(taskId, taskName);
    }

    @Override
    public TaskStateDo clone() {
        // The copy starts from only the id and name, so each setter below replaces a constructor
        // default.
        BaseTaskStateDo clone = new BaseTaskStateDo(getTaskId(), getTaskName());
        clone.setNextActionIndex(getNextActionIndex());
        clone.setTotalShares(getTotalShares());
        clone.setSharesDone(getSharesDone());
        // A null fault is not copied, so the clone keeps whatever fault its constructor set.
        if (getFault() != null) {
            clone.setFault(getFault());
        }
        if (clone.getResult() != getResult()) {
            clone.setResult(getResult());
        }
        clone.setFailedActionIndex(getFailedActionIndex());
        clone.setLastUpdateTime(getLastUpdateTime());
        return clone;
    }

}
