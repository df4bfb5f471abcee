package com.vmware.daas.cloneprep.workflowengine;

import org.apache.commons.lang3.StringUtils;

/**
 * This class defines the service end point.
 * In CloneVm workflow service end points could be Virtual Center, or AD server etc
 */
public class ServiceEndPoint {

   /**
    * Defines the type of service end point.
    */
   public enum ServiceEndPointType {
      VirtualCenter,
      AD,
      Other
   }

   protected ServiceEndPointType mSrvEndPointType;
   protected String mSrvEndPointUrl;
   public static ServiceEndPoint OTHER = new ServiceEndPoint(
      ServiceEndPointType.Other, "");


   /**
    * A null URL is stored as an empty string, so getUrl never returns null and hashCode can call
    * methods on it.
    */
   public ServiceEndPoint(ServiceEndPointType srvEndPointType, String srvEndPointUrl) {
      mSrvEndPointType = srvEndPointType;
      if (null != srvEndPointUrl) {
         mSrvEndPointUrl = srvEndPointUrl;
      } else {
         mSrvEndPointUrl = "";
      }
   }

   /**
    * Returns the type of this service end point.
    *
    * @return the type of this service end point, one of the ServiceEndPointType
    */
   public ServiceEndPointType getType() {
      return mSrvEndPointType;
   }

   /**
    * Returns the service url for this service end point.
    *
    * @return the service url for this service end point
    */
   public String getUrl() {
      return mSrvEndPointUrl;
   }

   @Override
   public boolean equals(Object obj) {
      boolean ret = false;

      if ( obj instanceof ServiceEndPoint) {
         ServiceEndPoint srvEndPoint = (ServiceEndPoint)obj;

         // Types must match exactly; only the URL comparison ignores case.
         if ( this.mSrvEndPointType == srvEndPoint.mSrvEndPointType) {
            ret = StringUtils.equalsIgnoreCase(this.mSrvEndPointUrl, srvEndPoint.mSrvEndPointUrl);
         }
      }

      return ret;
   }

   @Override
   public int hashCode() {
      // The type is left out, so endpoints that differ only in type share a hash code.
      return mSrvEndPointUrl.toLowerCase().trim().hashCode();
   }
}
