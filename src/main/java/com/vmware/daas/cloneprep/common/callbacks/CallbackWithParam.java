/*
 * Base for deferred callbacks: subclasses use the argument stored at construction when invoke
 * runs.
 */
package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Callback class with parameters.
 */
public abstract class CallbackWithParam<T> {

   protected T callbackParam;

   public CallbackWithParam(T param) {
      callbackParam = param;
   }

   public abstract void invoke() throws CPException;
}
