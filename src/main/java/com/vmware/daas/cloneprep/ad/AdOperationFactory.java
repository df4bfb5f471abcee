/*
 * Hands out AdOperation objects through one static factory: create() asks whichever factory
 * INSTANCE holds at call time, which starts as AdOperation.DefaultAdOperationFactory.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;

public abstract class AdOperationFactory {

   protected static AdOperationFactory INSTANCE = new AdOperation.DefaultAdOperationFactory();

   protected abstract AdOperation createAdOperation(
         AdConnectionSpec adConnSpec);

   private static AdOperationFactory getInstance() {
      return INSTANCE;
   }

   static AdOperation create(AdConnectionSpec adConnSpec) {
      return getInstance().createAdOperation(adConnSpec);
   }
}
