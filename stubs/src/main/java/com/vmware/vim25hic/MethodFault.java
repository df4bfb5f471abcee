/*
 * Stand-in for the vSphere SDK fault MethodFault (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class MethodFault {

   protected List<LocalizableMessage> faultMessage;

   public MethodFault() {
   }

   public List<LocalizableMessage> getFaultMessage() {
      if (faultMessage == null) {
         faultMessage = new ArrayList<LocalizableMessage>();
      }
      return this.faultMessage;
   }
}
