/*
 * Exposes AdService operations as JAX-RS endpoints under the ad path. Each method unpacks a JSON
 * spec or query parameter and delegates to the AdService fetched from ServiceFactory on every
 * call. AdFault and InitializationFault thrown by the service propagate unchanged to the JAX-RS
 * layer. The resource keeps no state of its own.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.AdComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdCreateComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdGroupSpec;
import com.vmware.daas.cloneprep.service.AdMoveComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdResetComputerAccountPasswordSpec;
import com.vmware.daas.cloneprep.service.AdResetComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.AdServiceInitSpec;
import com.vmware.daas.cloneprep.service.AdUsersSpec;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("ad")
public class AdResource {

   @Path("service")
      @POST
      public void initialize(AdServiceInitSpec initSpec) throws InitializationFault {
         // A null spec selects the no-argument initialize; otherwise the spec-driven one runs.
         if (initSpec == null) {
            getAdService().initialize();
         } else {
            getAdService().initialize(initSpec);
         }
      }

   @Path("connection")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public void validateAdConnection(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
         // The container path is read from the same connection spec and passed as a separate
         // argument.
         getAdService().validateAdConnection(adConnSpec, adConnSpec.containerPath);
      }

   @Path("computerAccount/resetPassword")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public void resetComputerAccountPassword(AdResetComputerAccountPasswordSpec resetPasswordSpec)
      throws AdFault {
         // Only the account name is taken from the identity spec, and the new password comes from
         // the outer spec.
         getAdService().resetComputerAccountPassword(resetPasswordSpec.adConnSpec,
               resetPasswordSpec.accountIdentitySpec.accountName, resetPasswordSpec.password);
      }

   @Path("computerAccount/create")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public String createComputerAccount(AdCreateComputerAccountSpec createAccountSpec)
      throws AdFault {
         // The container path comes from the connection spec here. move and reset instead read a
         // container path from their own spec.
         return getAdService().createComputerAccount(createAccountSpec.adConnSpec,
               createAccountSpec.adConnSpec.containerPath,
               createAccountSpec.accountIdentitySpec.accountName,
               createAccountSpec.password,
               createAccountSpec.description);
      }

   @Path("computerAccount/move")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public String moveComputerAccount(AdMoveComputerAccountSpec moveAccountSpec)
      throws AdFault {
         return getAdService().moveComputerAccount(moveAccountSpec.adConnSpec,
               moveAccountSpec.containerPath, moveAccountSpec.accountIdentitySpec.accountName);
      }

   @Path("computerAccount/delete")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public void deleteComputerAccount(AdComputerAccountSpec deleteAccountSpec)
      throws AdFault {
         // Passes the identity spec's isLinuxVm flag along with the account name. No container
         // path is involved.
         getAdService().deleteComputerAccount(deleteAccountSpec.adConnSpec,
               deleteAccountSpec.accountIdentitySpec.accountName,
               deleteAccountSpec.accountIdentitySpec.isLinuxVm);
      }

   @Path("computerAccount/reset")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      public String resetComputerAccount(AdResetComputerAccountSpec resetAccountSpec)
      throws AdFault {
         return getAdService().resetComputerAccount(resetAccountSpec.adConnSpec,
               resetAccountSpec.containerPath,
               resetAccountSpec.accountIdentitySpec.accountName,
               resetAccountSpec.password);
      }

   /**
    * A read-only check sent as PUT with a JSON body. As with create, the container path comes from
    * the connection spec.
    */
   @Path("computerAccount/exists")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      @Produces(MediaType.APPLICATION_JSON)
      public boolean computerAccountExists(AdComputerAccountSpec accountSpec)
      throws AdFault {
         return getAdService().computerAccountExists(accountSpec.adConnSpec,
               accountSpec.adConnSpec.containerPath,
               accountSpec.accountIdentitySpec.accountName);
      }

   /**
    * The resulting URL is ad/computerAccountgeneratePassword. linuxVm is a primitive, so an absent
    * query parameter arrives as false.
    */
   @Path("computerAccountgeneratePassword")
      @GET
      @Produces({MediaType.APPLICATION_JSON})
      public String generateComputerAccountDomainPassword(@QueryParam("linuxVm") boolean isLinuxVm) {
         return getAdService().generateComputerAccountDomainPassword(isLinuxVm);
      }

   /**
    * The resulting URL is ad/computerAccountvalidateComputerAccountName. An absent accountName
    * query parameter arrives as null and is passed on as is.
    */
   @Path("computerAccountvalidateComputerAccountName")
      @GET
      @Produces({MediaType.APPLICATION_JSON})
      public boolean validateComputerAccountName(@QueryParam("accountName") String accountName)
      throws AdFault{
         return getAdService().validateComputerAccountName(accountName);
      }

   /**
    * The whole AdGroupSpec is handed to the service unchanged, and the returned AdGroup is
    * serialized as JSON.
    */
   @Path("userAndGroup/usersUnderGroup")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      @Produces(MediaType.APPLICATION_JSON)
      public AdGroup getGroupMembership(AdGroupSpec groupSpec)
      throws AdFault {
         return getAdService().getGroupMembership(groupSpec);
      }

   @Path("userAndGroup/users")
      @PUT
      @Consumes(MediaType.APPLICATION_JSON)
      @Produces(MediaType.APPLICATION_JSON)
      public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec)
      throws AdFault {
         return getAdService().getAdUsersInfo(adUsersSpec);
      }
   /**
    * Fetched from the factory on each call rather than held in a field.
    */
   private AdService getAdService() {
      return ServiceFactory.getInstance().getAdService();
   }
}
