package com.vmware.daas.cloneprep.ldap;

/**
 * An LDAP server (domain controller) to connect to: host name and port.
 */
public class LdapServer {
   private final String hostName;
   private final int port;

   public LdapServer(String hostName, int port) {
      this.hostName = hostName;
      this.port = port;
   }

   public String getHostName() {
      return this.hostName;
   }

   public int getPort() {
      return this.port;
   }

   @Override
   public String toString() {
      // Formats as host:port, e.g. "dc1.example.com:389".
      return this.hostName + ":" + this.port;
   }
}
