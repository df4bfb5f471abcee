/*
 * Wraps the VM configuration options reported for one version and resource pool, and caches the
 * hardware version when the object is built. It answers two lookups against those options: whether
 * a device's class is one of the default devices, and whether a guest OS id appears among the
 * guest descriptors.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.GuestOsDescriptor;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Allowed configuration options for a VM on a specific ESX/VC version and a specific host/cluster
 */
public class VmConfigOptions
{
   public VmConfigOptions(final String version,
                          final String resourcePoolMoId,
                          final VirtualMachineConfigOption options)
   {
      // The given version must match the version inside options; options itself is dereferenced
      // without a null check.
      Assert.notNullOrEmpty(version, "Version cannot be null or empty.");
      Assert.that(StringUtils.isNotEmpty(resourcePoolMoId), "Invalid resourcePool");
      Assert.that(version.equals(options.getVersion()), "Version mismatch.");

      mVersion = version;
      mHdwVersion = options.getHardwareOptions().getHwVersion();
      mResourcePoolMoId = resourcePoolMoId;
      mOptions = options;
   }

   public VirtualMachineConfigOption getOptions()
   {
      return mOptions;
   }

   public String getVersion()
   {
      return mVersion;
   }

   public int getHardwareVersion()
   {
      return mHdwVersion;
   }

   public String getResourcePoolMoId()
   {
      return mResourcePoolMoId;
   }

   /**
    * Matches on the exact runtime class only, so a subclass of a default device's class does not
    * count, and the default device's own settings are not compared.
    */
   public boolean isDefaultDevice(VirtualDevice dev)
   {
      List<VirtualDevice> defDevices = mOptions.getDefaultDevice();
      for(VirtualDevice defDevice : defDevices)
      {
         if(defDevice.getClass() == dev.getClass())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * StringUtils.equals handles null, so a null guestId matches only a descriptor whose id is also
    * null.
    */
   public boolean isGuestSupported(String guestId)
   {
      List<GuestOsDescriptor> guestDiscriptors = mOptions.getGuestOSDescriptor();
      for (GuestOsDescriptor descriptor : guestDiscriptors)
      {
         if(StringUtils.equals(guestId, descriptor.getId()))
         {
            return true;
         }
      }
      return false;
   }

   private final String mVersion;
   private final int mHdwVersion;
   private final String mResourcePoolMoId;
   private final VirtualMachineConfigOption mOptions;
}
