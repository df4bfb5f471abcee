package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;

/**
 * AD operations exposed as a service of type "AD". moveComputerAccount declares
 * AdEntryNotFoundFault apart from AdFault so callers can react to a missing account; being a
 * subclass, it must be caught first. computerAccountExists and validateAdConnection take a
 * container DN, while create, move and reset take an RDN. generateComputerAccountDomainPassword
 * and validateComputerAccountName declare no fault. The group and user queries take a single spec
 * object rather than separate arguments.
 */
@VmodlService(type = "AD")
public interface AdService {

    // Initialize the AD service
    public void initialize() throws InitializationFault;

    // Initialize the AD service with the init specification.
    public void initialize(AdServiceInitSpec initSpec) throws InitializationFault;

    // Validate the AD connection and the container.
    public void validateAdConnection(AdConfig.AdConnectionSpec adConnSpec, String containerDn) throws AdFault;

    // Reset the password of a computer account.
    public String resetComputerAccountPassword(AdConfig.AdConnectionSpec adConnSpec, String accountName,
                                               String password) throws AdFault;

    // Create a computer account in the container.
    public String createComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerRdn,
                                        String accountName, String initialPassword, String description)
            throws AdFault;

    // Move a computer account to the target container.
    public String moveComputerAccount(AdConfig.AdConnectionSpec adContConnSpec, String targetContainerRdn,
                                      String accountName) throws AdEntryNotFoundFault, AdFault;

    // Delete a computer account.
    public void deleteComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String accountName,
                                      boolean isLinuxVm) throws AdFault;

    // Reset a computer account in the container.
    public String resetComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerRdn,
                                       String accountName, String password) throws AdFault;

    // Check if a computer account exists in the container.
    public boolean computerAccountExists(AdConfig.AdConnectionSpec adConnSpec, String containerDn, String name)
            throws AdFault;

    // Generate a secure AD domain password for VMs.
    public String generateComputerAccountDomainPassword(boolean isLinux);

    // Validate a computer account name.
    public boolean validateComputerAccountName(String name);

    // Get the users of an AD group.
    public AdGroup getGroupMembership(AdGroupSpec adGroupSpec) throws AdFault;

    // Get the AD users in the containers.
    public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault;
}
