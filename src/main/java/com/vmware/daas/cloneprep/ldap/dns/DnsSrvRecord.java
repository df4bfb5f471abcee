package com.vmware.daas.cloneprep.ldap.dns;

import java.util.Objects;

/**
 * A DNS SRV record as returned by a lookup: "priority weight port target."
 * e.g. "0 100 389 dc1.example.com.".
 */
public class DnsSrvRecord {
   private final int priority;
   private final int weight;
   private final int port;
   private final String address;

   /**
    * @param record the SRV record text, "priority weight port target"
    * @throws IllegalArgumentException if the text is not an SRV record
    */
   public DnsSrvRecord(String record) {
      // Null parses as zero fields and is rejected like malformed text. Any run of whitespace
      // separates fields.
      String[] parts = (record == null) ? new String[0] : record.trim().split("\\s+");
      if (parts.length != 4) {
         throw new IllegalArgumentException("Not a DNS SRV record: " + record);
      }
      // Only priority, weight and port must be integers. No range is checked, so a negative port
      // is kept.
      try {
         this.priority = Integer.parseInt(parts[0]);
         this.weight = Integer.parseInt(parts[1]);
         this.port = Integer.parseInt(parts[2]);
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("Not a DNS SRV record: " + record, e);
      }
      String target = parts[3];
      // the target is a fully qualified name ending with the root "."
      if (target.endsWith(".")) {
         target = target.substring(0, target.length() - 1);
      }
      this.address = target;
   }

   /**
    * @return the host name of the server, without the trailing dot
    */
   public String getAddress() {
      return this.address;
   }

   public int getPort() {
      return this.port;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      DnsSrvRecord other = (DnsSrvRecord) obj;
      // Equal when port and host match, ignoring case. Priority and weight do not count, so
      // duplicate servers collapse in sets.
      return this.port == other.port && this.address.equalsIgnoreCase(other.address);
   }

   @Override
   public int hashCode() {
      // Lowercased so the hash agrees with the case-insensitive equals.
      return Objects.hash(this.address.toLowerCase(), this.port);
   }

   @Override
   public String toString() {
      return "priority=" + this.priority + ", weight=" + this.weight + ", port=" + this.port
            + ", address=" + this.address;
   }
}
