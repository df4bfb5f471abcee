package com.vmware.daas.cloneprep.common;

/**
 * An interface to be implemented by any domain object that maps to an externalizable type. The object which will
 * implement this interface will provide a way to "transform" itself to its external representation.
 */
public interface Externalizable<TypeExternal> {

   /**
    * Transform the current object into the external representation.
    *
    * @return the external representation into which this object has become
    */
   TypeExternal transform();
}
