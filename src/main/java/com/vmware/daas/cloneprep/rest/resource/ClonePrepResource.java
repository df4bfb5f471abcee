/*
 * Maps REST calls under the cloneprep path to the ClonePrepService from ServiceFactory. The calls
 * cover service lifecycle, resource priming, clone operations, request tracking and
 * background-task switches. The long-running operations pass null as the service's second argument
 * and return its string result unchanged. Request progress, profiling and cancellation use the
 * request id from the URL path. Three test endpoints echo input, return a fixed string, or throw.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepService;
import com.vmware.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.VcConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("cloneprep")
public class ClonePrepResource {

   @Path("test")
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public ResourcePrimingSpec test(ResourcePrimingSpec primeSpec) {
      // Echoes the posted spec back, so the response shows how ResourcePrimingSpec survives a JSON
      // round trip.
      return primeSpec;
   }

   @Path("test1")
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public String test1(ResourcePrimingSpec primeSpec) {
      // The body is read but ignored, and the response is the fixed string test1.
      return "test1";
   }

   @Path("testException")
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public ResourcePrimingSpec testException() throws ClonePrepFault {

      // Takes no parameter despite Consumes and throws a ClonePrepFault that wraps a
      // RuntimeException on every call.
      throw new ClonePrepFault("error test", new RuntimeException("cause"));
   }

   @Path("service")
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public String getVersion() {
      // GET, POST and DELETE share the service path and are told apart only by HTTP method.
      return getCloneService().getVersion();
   }

   @Path("service")
   @POST
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepFault {
      getCloneService().initialize(initSpec);
   }

   @Path("service")
   @DELETE
   public void teardown() {
      getCloneService().teardown();
   }

   @Path("shutdownvc")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   public void shutdownVc(final VcConfig.VcConnectionSpec vcSpec) {
      // Passes the VcConnectionSpec straight through and returns no body.
      getCloneService().shutdownVc(vcSpec);
   }

   @Path("resource/prime")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String primeResources(ResourcePrimingSpec primeSpec)
         throws ClonePrepFault {
      // The second argument is null here, as in every long-running call from this resource. The
      // returned string is the service's result, unchanged.
      return getCloneService().primeResources(primeSpec, null);
   }

   @Path("resource/unprime")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String unprimeResources(ResourcePrimingSpec unprimeSpec)
         throws ClonePrepFault {
      return getCloneService().unprimeResources(unprimeSpec, null);
   }

   @Path("clone/provision")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String provisionClones(CloneProvisioningSpec provisionSpec) throws ClonePrepFault {
      return getCloneService().provisionClones(provisionSpec, null);
   }

   @Path("clone/activate")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String activateClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
      return getCloneService().activateClones(activationSpec, null);
   }

   @Path("clone/resync")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String resyncClones(CloneResyncSpec resyncSpec) throws ClonePrepFault {
      return getCloneService().resyncClones(resyncSpec, null);
   }

   @Path("clone/delete")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String deleteClones(CloneDeleteSpec deleteSpec) throws ClonePrepFault {
      return getCloneService().deleteClones(deleteSpec, null);
   }

   @Path("request/profiling/{requestId}")
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public String getRequestProfiling(@PathParam("requestId") String requestId)
         throws ClonePrepFault {
      // The path segment is handed to the service unchanged, with no checks here.
      return getCloneService().getRequestProfiling(requestId);
   }

   @Path("request/progress/{requestId}")
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public RequestProgress getRequestProgress(@PathParam("requestId") String requestId,
         @QueryParam("hasVersion") int hasVersion,
         @QueryParam("waitTimeout") int waitTimeout)
         throws ClonePrepFault {
      // Both query parameters are ints, so absent ones arrive as 0. The service receives them as
      // given.
      RequestProgress progress = getCloneService().getRequestProgress(requestId, hasVersion, waitTimeout);
      return progress;
   }

   @Path("request/progress")
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public List<RequestProgress>getAllRequests() throws ClonePrepFault {
      RequestProgress[] progresses = getCloneService().getAllRequests();
      // A null array from the service becomes an empty list, so the client always gets a JSON
      // array. Arrays.asList wraps the array without copying it.
      if (progresses == null) {
         return new ArrayList<RequestProgress>();
      }
      return Arrays.asList(progresses);
   }

   @Path("request/{requestId}")
   @DELETE
   @Produces({MediaType.APPLICATION_JSON})
   public RequestProgress cancelRequest(@PathParam("requestId") final String requestId)
         throws ClonePrepFault {
      // DELETE on the request path cancels it and returns the progress the service reports for
      // that request.
      return getCloneService().cancelRequest(requestId);
   }

   @Path("request/provisionLimits")
   @POST
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public Map<String, Integer> getNgvcProvisionLimits(ProvisioningLimitsSpec requestSpec)
         throws ClonePrepFault {
      // Sent as POST with a spec body, and answered with a map from name to integer limit.
      return getCloneService().getProvisionLimits(requestSpec);
   }

   private ClonePrepService getCloneService() {
      return ServiceFactory.getInstance().getCloneService();
   }

   @Path("request/disableTasks")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public void disableBackgroundJobs(String tasks)
         throws ClonePrepFault {
      // The body is bound as a raw string rather than parsed into an object, and handed to the
      // service as is.
      getCloneService().disableBackgroundTasks(tasks);
   }

   @Path("request/enableTasks")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public void enableBackgroundJobs(String tasks)
         throws ClonePrepFault {
      // Takes the same raw-string body as disableBackgroundJobs and passes it to the enabling
      // counterpart.
      getCloneService().enableBackgroundTasks(tasks);
   }

   @Path("resource/cleanupParents")
   @PUT
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_JSON})
   public String cleanupParents(final VcConfig.VcConnectionSpec vcSpec)
      throws ClonePrepFault{
      // Like priming and clone operations, passes null as the second argument and returns the
      // service's string.
      return getCloneService().cleanupParents(vcSpec, null);
   }
}
