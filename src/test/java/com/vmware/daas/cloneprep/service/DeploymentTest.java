/*
 * Checks two things about Deployment. Its console listing prints a header and then one
 * tab-separated row for each deployment with that deployment's feature set. Its reverse lookup
 * takes a feature-set value and returns the names of every deployment that uses it.
 */
package com.vmware.daas.cloneprep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeploymentTest {

   @Test
   void mainPrintsEveryDeploymentWithItsFeatureSet() {
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Sends System.out to an autoflushing buffer so that everything main prints is captured. The
      // finally block puts the real stream back even if main throws.
      System.setOut(new PrintStream(out, true));
      try {
         Deployment.main(new String[0]);
      } finally {
         System.setOut(old);
      }
      String text = out.toString();
      // The header must be tab-separated. Below, 0x1260 is appended as an int, so the expected row
      // reads AZURE, two tabs, then the decimal value 4704, then a line separator.
      assertTrue(text.startsWith("Deployment\tfeatureSet"));
      // AZURE = DISABLE_ALARM | MODE_B | CREATE_IN_DC_ROOT_FOLDER | SKIP_KMSERVER_VERIFICATION
      assertTrue(text.contains("AZURE\t\t" + 0x1260 + System.lineSeparator()), text);
      // Expects one header line plus one line per Deployment constant. split drops trailing empty
      // strings, so the last line separator adds no extra element.
      assertEquals(Deployment.values().length + 1, text.split(System.lineSeparator()).length);
   }

   @Test
   void featureSetMapsBackToEveryDeploymentSharingIt() {
      // GOOGLE and ORACLE share a feature set, so the lookup returns both names in that order. AWS
      // maps to itself alone, and BigInteger.ONE matches no deployment, so the lookup gives null.
      assertEquals(Arrays.asList("GOOGLE", "ORACLE"),
            Deployment.getDeploymentType(Deployment.ORACLE.getFeatureSet()));
      assertEquals(Arrays.asList("AWS"), Deployment.getDeploymentType(Deployment.AWS.getFeatureSet()));
      assertNull(Deployment.getDeploymentType(BigInteger.ONE));
      assertTrue(Feature.SPACE_RECLAMATION.isSupported(Feature.getDefaultFeatureSet()));
   }
}
