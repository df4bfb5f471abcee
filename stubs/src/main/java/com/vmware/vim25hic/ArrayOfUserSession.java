/*
 * Stand-in for the vSphere SDK data object ArrayOfUserSession (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfUserSession {

   protected List<UserSession> userSession;

   public ArrayOfUserSession() {
   }

   public List<UserSession> getUserSession() {
      if (userSession == null) {
         userSession = new ArrayList<UserSession>();
      }
      return this.userSession;
   }
}
