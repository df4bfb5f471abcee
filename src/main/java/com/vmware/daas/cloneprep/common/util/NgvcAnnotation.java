package com.vmware.daas.cloneprep.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holder class for source-level annotations.
 */

public class NgvcAnnotation {
  /**
   * Marks code that should only be used by tests.
   */

  @Retention(RetentionPolicy.SOURCE)
  public @interface ForTestOnly {
  }

  /**
   * Marks code whose visibility is relaxed for tests.
   */

  @Retention(RetentionPolicy.SOURCE)
  public @interface VisibleForTesting {
  }

  /**
   * Marks code that needs fixing.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface FixMe {
    /**
     * All annotations here use SOURCE retention, so the compiler drops them and reflection never
     * sees them.
     */
    String reason() default "Fix Me Please!!!";
  }

  /**
   * Mark the code as porting is not yet completed.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PortingIncomplete {
    String reason() default "Porting is not yet completed.";
  }

  /**
   * Refers to the corresponding C# code.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface CSharpRef {
    /**
     * There is no default, so every use must supply a value.
     */
    String value();
  }

  /**
   * Marks code where JNDI lookup is disabled.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface DisableJndi {
  }
}
