/*
 * Holds one LDAP attribute's values as either text or raw bytes. Each subclass serves only its own
 * pair of accessors and throws UnsupportedOperationException from the other pair, so callers check
 * isBinary() first.
 */
package com.vmware.daas.cloneprep.ldap;

public abstract class LdapAttributeValue {
  public abstract String getValue();
  public abstract String[] getValues();
  public abstract byte[] getBinaryValue();
  public abstract byte[][] getBinaryValues();

  public boolean isBinary() {
    return this instanceof BinaryValue;
  }

  public static class StringValue extends LdapAttributeValue {
    private final String[] values;

    /**
     * The varargs array is kept as given, not copied. getValue() returns element zero and throws
     * ArrayIndexOutOfBoundsException when the value was built with no arguments.
     */
    public StringValue(String ... values) {
      this.values = values;
    }
    @Override
    public String getValue() {
      return this.values[0];
    }
    @Override
    public String[] getValues() {
      return this.values;
    }
    @Override
    public byte[] getBinaryValue() {
      throw new UnsupportedOperationException();
    }
    @Override
    public byte[][] getBinaryValues() {
      throw new UnsupportedOperationException();
    }
  }

  public static class BinaryValue extends LdapAttributeValue {

    private final byte[][] values;

    /**
     * Same contract as StringValue: the array is kept uncopied, and getBinaryValue() returns its
     * first element.
     */
    public BinaryValue(byte[] ... values) {
      this.values = values;
    }
    @Override
    public String getValue() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String[] getValues() {
      throw new UnsupportedOperationException();
    }
    @Override
    public byte[] getBinaryValue() {
      return this.values[0];
    }
    @Override
    public byte[][] getBinaryValues() {
      return this.values;
    }
  }
}
