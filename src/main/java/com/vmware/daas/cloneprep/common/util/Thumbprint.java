package com.vmware.daas.cloneprep.common.util;

/**
 * Represents a computed thumbprint together with the algorithm
 * used to compute it.
 */
public class Thumbprint {
  /**
   * Any of the specified algorithms may be used to compute the thumbprint.
   */
  public enum Algorithm {
    /** Default encoding, no digest. */
    DER_BASE64_PEM(null),
    /** SHA-1 digest. */
    SHA_1("SHA-1"),
    /** SHA-256 digest. */
    SHA_256("SHA-256");
    
    /** For digest algorithms, the standard algorithm name, null for default-encoding algorithms. */
    public final String digest;

    Algorithm(String digest) {
      this.digest = digest;
    }
    
    /**
     * fromString uses this when the algorithm part is absent or empty.
     */
    public static Algorithm getDefault() {
      return DER_BASE64_PEM;
    }
  }
  
  private final Algorithm algorithm;
  private final String thumbprint;
  
  public Thumbprint(Algorithm algorithm, String thumbprint) {
    // Every instance has an algorithm and a non-empty thumbprint, and both fields are final.
    if (algorithm == null) throw new IllegalArgumentException("Missing algorithm");
    this.algorithm = algorithm;
    if (thumbprint == null || thumbprint.isEmpty()) throw new IllegalArgumentException("Missing thumbprint");
    this.thumbprint = thumbprint;
  }

  public Algorithm getAlgorithm() {
    return algorithm;
  }

  public String getThumbprint() {
    return thumbprint;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
    result = prime * result + ((thumbprint == null) ? 0 : thumbprint.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof Thumbprint)) return false;
    Thumbprint other = (Thumbprint) obj;
    if (algorithm != other.algorithm) return false;
    if (thumbprint == null) {
      if (other.thumbprint != null) return false;
    } else if (!thumbprint.equals(other.thumbprint)) return false;
    return true;
  }
  
  private static final String ALG_SEP = "#";
  /**
   * The character class makes '#' literal for String.split. "AB:CD#SHA_256" splits into "AB:CD"
   * and "SHA_256".
   */
  private static final String ALG_SEP_PATTERN = "[\\" + ALG_SEP + "]";

  /**
   * Returns the thumbprint, the separator and the enum name of the algorithm.
   */
  @Override
  public String toString() {
    // Note: change String.split call below if separator becomes regex-string
    return thumbprint + ALG_SEP + algorithm.toString();
  }

  /**
   * Inverse of toString method.
   */
  public static Thumbprint fromString(String representation) {
    // Note: change to literal split separator if separator becomes non-regex string
    String[] elements = representation.split(ALG_SEP_PATTERN, -1);
    // Limit -1 keeps trailing empty parts. So "AB:CD#" gives an empty algorithm that falls back to
    // the default, and "" gives one empty part that is rejected as missing.
    Algorithm algo = Algorithm.getDefault();
    switch (elements.length) {
      case 0:
        break;
      case 2:
        if (!elements[1].isEmpty()) {
          // This expects the enum name written by toString, e.g. SHA_256 rather than SHA-256. An
          // unknown name throws IllegalArgumentException.
          algo = Algorithm.valueOf(elements[1]);
        }
        // Process any thumbprint value seamlessly
      case 1:
        if (!elements[0].isEmpty()) {
          return new Thumbprint(algo, elements[0]);
        }
        // Report once, for default case
      default:
        break;
    }
    // This is reached for an empty thumbprint or for three or more parts, e.g. "a#b#c".
    throw new IllegalArgumentException((elements.length > 2) ? "Too many separators" : "Missing thumbprint");
  }
}
