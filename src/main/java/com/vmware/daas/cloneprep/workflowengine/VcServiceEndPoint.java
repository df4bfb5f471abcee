package com.vmware.daas.cloneprep.workflowengine;

/**
 * VC specific endpoint. WFE endpoint may need to be tailored to scenarios where
 * WFE supports per-cluster concurrency controls for a given VC.
 */
public class VcServiceEndPoint extends ServiceEndPoint {
   private final ServiceEndPoint baseEndPoint;
   private final String          clusterMoid;
   private final int             clusterConcurrency;

   public VcServiceEndPoint(String srvEndPointUrl, String clusterMoid, int clusterSize) {
      // The endpoint id joins the URL and cluster moid with a colon, e.g. "vcA" and "c1" give
      // "vcA:c1". This keeps clusters distinct, while baseEndPoint names the whole VC.
      super(ServiceEndPointType.VirtualCenter,
            srvEndPointUrl + ":"
                  + clusterMoid);
      baseEndPoint =
            new ServiceEndPoint(ServiceEndPointType.VirtualCenter, srvEndPointUrl);
      this.clusterMoid = clusterMoid;
      // Concurrency is fixed from clusterSize once, at construction.
      this.clusterConcurrency = WorkflowEngine.getConcurrencyForClusterSize(clusterSize);
   }

   protected ServiceEndPoint getBaseEndPoint() {
      return baseEndPoint;
   }

   protected String getClusterMoid() {
      return clusterMoid;
   }

   public int getClusterConcurrency() {
      return clusterConcurrency;
   }
}
