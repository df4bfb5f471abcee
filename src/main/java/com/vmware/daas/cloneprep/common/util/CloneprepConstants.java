package com.vmware.daas.cloneprep.common.util;

/**
 * Constants used by the cloneprep component
 * 
 */
public class CloneprepConstants {

   /**
    * Exactly two clone kinds; the comments give each value's full name.
    */
   public static enum CloneType {
      // InstantClone
      INSTANT,
      // FullClone
      FULL
   }
}
