/*
 * Stand-in for the vSphere SDK JAXB registry of com.vmware.vim25hic, so that
 * JAXBContext.newInstance("com.vmware.vim25hic") finds the package.
 */
package com.vmware.vim25hic;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Has no create methods, unlike the SDK's generated registry.
 */
@XmlRegistry
public class ObjectFactory {

   public ObjectFactory() {
   }
}
