/*
 * A cacheable holder of a folder's name and managed object id; only subclasses or code in the same
 * package can set them.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import java.util.List;

public class Folder implements Cacheable {

    protected String name;
    protected String moid;

    public String getName() {
        return this.name;
    }

    public String getMoid() {
        return this.moid;
    }

    public List<VirtualMachine> getVirtualMachines() {
        return null;
    }
}
