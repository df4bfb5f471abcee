package com.vmware.daas.cloneprep.common.callbacks;

/**
 * For each action we will define a class that provides the invoke method to allow for execution of the action later
 */
public interface CanActionBeExecuted {
   /**
    * Returns whether the action can be executed, as the interface name asks.
    */
   boolean invoke();
}
