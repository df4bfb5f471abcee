/*
 * Stand-in for the vSphere Automation SDK (vAPI) HTTP configuration, written from the
 * project's callers: the library type (switched on by CPJsonProtocolConnectionFactory)
 * and the SSL configuration builder used by SslUtil.
 */
package com.vmware.vapi.protocol;

public class HttpConfiguration {

   public enum LibType {
      APACHE_HTTP_CLIENT
   }

   private final LibType libraryType;

   private HttpConfiguration(LibType libraryType) {
      this.libraryType = libraryType;
   }

   public LibType getLibraryType() {
      return libraryType;
   }

   public static class Builder {

      private LibType libraryType = LibType.APACHE_HTTP_CLIENT;

      public Builder setLibraryType(LibType libraryType) {
         this.libraryType = libraryType;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(libraryType);
      }
   }

   public static class SslConfiguration {

      /**
       * This stub keeps the two flags but never reads them, so disabling certificate validation or
       * hostname verification changes no connection; in the vAPI SDK the SSL configuration decides
       * how the HTTP client checks the server's certificate and host name.
       */
      private final boolean certificateValidation;
      private final boolean hostnameVerification;

      private SslConfiguration(boolean certificateValidation, boolean hostnameVerification) {
         this.certificateValidation = certificateValidation;
         this.hostnameVerification = hostnameVerification;
      }

      public static class Builder {

         private boolean certificateValidation = true;
         private boolean hostnameVerification = true;

         public Builder disableCertificateValidation() {
            certificateValidation = false;
            return this;
         }

         public Builder disableHostnameVerification() {
            hostnameVerification = false;
            return this;
         }

         public SslConfiguration getConfig() {
            return new SslConfiguration(certificateValidation, hostnameVerification);
         }
      }
   }
}
