/*
 * Concrete task state with no fields of its own; its clone builds a fresh instance from the task
 * id alone.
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
        BaseTaskStateDo clone = new BaseTaskStateDo(getTaskId());
        return clone;
    }

}
