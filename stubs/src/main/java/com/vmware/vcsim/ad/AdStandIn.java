/*
 * Stand-in for an Active Directory domain controller (LDAP side only).
 * It is UnboundID's own InMemoryDirectoryServer, listening on localhost,
 * without schema checking, seeded from ad.ldif (domain DC=example,DC=local).
 * Two AD habits the NGVC code meets are added with a server interceptor:
 * a simple bind may name the user by its userPrincipalName
 * (administrator@EXAMPLE.LOCAL) instead of a DN, and a unicodePwd shorter
 * than AD's default minimum length (7) is refused with a constraint violation.
 * The bind password is the user's userPassword.
 */
package com.vmware.vcsim.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;
import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class AdStandIn {

   private static final Logger logger = Logger.getLogger(AdStandIn.class);

   public static final String BASE_DN = "DC=example,DC=local";
   public static final int DEFAULT_PORT = 10389;
   private static final int MIN_PASSWORD_LENGTH = 7;

   private AdStandIn() {
   }

   /** Usage: AdStandIn [port]; serves until the process ends. */
   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      start(port);
      System.out.println("AD stand-in (LDAP) on localhost:" + port + ", domain example.local, base " + BASE_DN);
      Thread.currentThread().join();
   }

   /** Starts the directory on localhost:port (0 picks a free port, see getListenPort()). */
   public static InMemoryDirectoryServer start(int port) throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
      config.setSchema(null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
            InetAddress.getByName("localhost"), port, null));
      AdHabits habits = new AdHabits();
      config.addInMemoryOperationInterceptor(habits);
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      habits.server = server;
      server.importFromLDIF(true, new LDIFReader(AdStandIn.class.getResourceAsStream("/ad.ldif")));
      server.startListening();
      logger.info("AD stand-in listening on localhost:" + server.getListenPort());
      return server;
   }

   private static final class AdHabits extends InMemoryOperationInterceptor {
      private volatile InMemoryDirectoryServer server;

      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
         SimpleBindRequest bind = request.getRequest();
         String name = bind.getBindDN();
         if (name.indexOf('@') > 0 && name.indexOf('=') < 0) {
            SearchResultEntry user = server.searchForEntry(BASE_DN, SearchScope.SUB,
                  Filter.createEqualityFilter("userPrincipalName", name));
            if (user == null) {
               throw new LDAPException(ResultCode.INVALID_CREDENTIALS,
                     "80090308: LdapErr: AcceptSecurityContext error, data 52e");
            }
            request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
         }
      }

      @Override
      public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
         checkPassword(request.getRequest().getAttribute("unicodePwd"));
      }

      @Override
      public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
         for (Modification mod : request.getRequest().getModifications()) {
            if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
               checkPassword(mod.getAttribute());
            }
         }
      }

      // unicodePwd holds the password in double quotes, as UTF-16LE.
      private static void checkPassword(Attribute unicodePwd) throws LDAPException {
         if (unicodePwd == null) {
            return;
         }
         for (byte[] value : unicodePwd.getValueByteArrays()) {
            String quoted = new String(value, StandardCharsets.UTF_16LE);
            if (quoted.length() - 2 < MIN_PASSWORD_LENGTH) {
               throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION,
                     "0000052D: Constraint violation - check_password_restrictions: password too short");
            }
         }
      }
   }
}
