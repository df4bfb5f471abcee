/*
 * Entry point whose main method only calls Collections.emptyList and discards the result.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import java.util.Collections;

public class Test {
   public static void main(String[] argv) {

      Collections.emptyList();
   }
}
