/*
 * Stand-in for the vSphere SDK data object HostServiceTicket (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class HostServiceTicket {

   protected String service;
   protected String host;
   protected Integer port;
   protected String sessionId;
   protected String sslThumbprint;

   public HostServiceTicket() {
   }

   public String getService() {
      return service;
   }

   public void setService(String value) {
      this.service = value;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String value) {
      this.host = value;
   }

   public Integer getPort() {
      return port;
   }

   public void setPort(Integer value) {
      this.port = value;
   }

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String value) {
      this.sessionId = value;
   }

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String value) {
      this.sslThumbprint = value;
   }
}
