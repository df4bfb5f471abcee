/*
 * Starts an in-memory LDAP directory from AdStandIn and the REST application on a free port, then
 * drives the ad/ endpoints with JSON over HTTP/1.1. Results are checked both in the HTTP response
 * and by reading entries back from the directory. The static server, directory and base URL are
 * shared by every test, so each test uses its own account names (VDI-T1 to VDI-T4) and does not
 * depend on test order. Failures come back as HTTP 500 with an errorType field and a message in
 * the body.
 */
package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.ad.AdServiceImpl;
import com.vmware.daas.cloneprep.ad.CPAdsAuthException;
import com.vmware.daas.cloneprep.rest.server.ServerMain;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.vcsim.ad.AdStandIn;

/**
 * The ad/ jobs through the REST application (ServerMain.createApp() on a free
 * port) against the LDAP stand-in, read back from the directory.
 */
class AdJobsTest {

   private static final String COMPUTERS = "CN=Computers,DC=example,DC=local";
   private static final String DESKTOPS = "OU=Desktops,DC=example,DC=local";
   private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

   private static InMemoryDirectoryServer ldap;
   private static HttpServer rest;
   private static String base;

   @BeforeAll
   static void start() throws Exception {
      System.setProperty("cloneprep.ad.ldap.connectionType", "SIMPLE");
      ldap = AdStandIn.start(0);
      // Binding port 0 picks a free port; the socket is closed when the try block ends so the
      // Grizzly server can bind that same port next.
      try (ServerSocket s = new ServerSocket(0)) {
         base = "http://localhost:" + s.getLocalPort() + "/";
      }
      rest = GrizzlyHttpServerFactory.createHttpServer(URI.create(base), ServerMain.createApp());
      // send prefixes "ad/", so this POSTs an empty body to ad/service; it must answer 204 before
      // any test runs.
      assertEquals(204, send("POST", "service", "{}").statusCode());
   }

   @AfterAll
   static void stop() {
      rest.shutdownNow();
      ldap.shutDown(true);
      System.clearProperty("cloneprep.ad.ldap.connectionType");
   }

   private static String conn(String password, String container) {
      return "{\"adConnId\":{\"fqdn\":\"example.local\",\"userName\":\"administrator\","
            + "\"domainControllers\":[\"localhost:" + ldap.getListenPort() + "\"]},"
            + "\"password\":\"" + password + "\",\"containerPath\":\"" + container + "\",\"encryptionMethod\":24}";
   }

   /**
    * Always connects with the valid password to CN=Computers. `more` is spliced in after
    * accountIdentitySpec, so it must be empty or start with a comma.
    */
   private static String account(String name, String more) {
      return "{\"adConnSpec\":" + conn("Passw0rd", "CN=Computers") + ",\"accountIdentitySpec\":{\"accountName\":\""
            + name + "\"}" + more + "}";
   }

   /**
    * A null json sends no body, which the GET calls use.
    */
   private static HttpResponse<String> send(String method, String path, String json) throws Exception {
      HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + "ad/" + path))
            .header("Content-Type", "application/json").header("Accept", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(json));
      return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
   }

   private static void assertFault(HttpResponse<String> r, String errorType, String text) {
      assertEquals(500, r.statusCode(), r.body());
      assertTrue(r.body().contains("\"errorType\":\"" + errorType + "\""), r.body());
      assertTrue(r.body().contains(text), r.body());
   }

   /**
    * Creating an account answers with the host of the domain controller used, here "localhost".
    */
   private static void create(String name) throws Exception {
      HttpResponse<String> r = send("PUT", "computerAccount/create",
            account(name, ",\"password\":\"Secret-123\",\"description\":\"clone " + name + "\""));
      assertEquals("localhost", r.body());
   }

   private static String password(String dn) throws Exception {
      // unicodePwd holds the password in double quotes as UTF-16LE bytes, so "Secret-123" reads
      // back as "\"Secret-123\"".
      return new String(ldap.getEntry(dn).getAttributeValueBytes("unicodePwd"), "UTF-16LE");
   }

   @Test
   void validateConnection() throws Exception {
      assertEquals(204, send("PUT", "connection", conn("Passw0rd", "CN=Computers")).statusCode());
      // A bad password and a missing container give different errorType values: AdFault for the
      // first, AdEntryNotFoundFault for the second.
      assertFault(send("PUT", "connection", conn("wrong", "CN=Computers")), "AdFault", "password was incorrect");
      assertFault(send("PUT", "connection", conn("Passw0rd", "OU=Nowhere")), "AdEntryNotFoundFault",
            "OU=Nowhere,DC=example,DC=local");

      // Calls the service class directly, without REST, with the user name in user@domain form;
      // the AdFault it throws carries CPAdsAuthException as its cause.
      AdConfig.AdConnectionSpec spec = new AdConfig.AdConnectionSpec();
      spec.adConnId = new AdConfig.AdConnectionId();
      spec.adConnId.fqdn = "example.local";
      spec.adConnId.userName = "administrator@example.local";
      spec.adConnId.domainControllers = new String[] { "localhost:" + ldap.getListenPort() };
      spec.password = "bad";
      AdFault f = assertThrows(AdFault.class, () -> new AdServiceImpl().validateAdConnection(spec, "CN=Computers"));
      assertInstanceOf(CPAdsAuthException.class, f.getCause());
   }

   @Test
   void createAndExists() throws Exception {
      create("VDI-T1");
      SearchResultEntry e = ldap.getEntry("CN=VDI-T1," + COMPUTERS);
      assertEquals("VDI-T1$", e.getAttributeValue("sAMAccountName"));
      assertEquals("4096", e.getAttributeValue("userAccountControl"));
      assertEquals("24", e.getAttributeValue("msDS-SupportedEncryptionTypes"));
      assertEquals("\"Secret-123\"", password(e.getDN()));
      // created again while disabled: the account is enabled again
      ldap.modify(e.getDN(), new Modification(ModificationType.REPLACE, "userAccountControl", "4098"));
      // A second create of an existing name succeeds and rewrites userAccountControl, rather than
      // failing as a duplicate.
      create("VDI-T1");
      assertEquals("4096", ldap.getEntry(e.getDN()).getAttributeValue("userAccountControl"));
      // exists answers a bare true or false in the body.
      assertEquals("true", send("PUT", "computerAccount/exists", account("VDI-T1", "")).body());
      assertEquals("false", send("PUT", "computerAccount/exists", account("NO-SUCH-PC", "")).body());
   }

   @Test
   void moveAndReset() throws Exception {
      create("VDI-T2");
      assertEquals("localhost", send("PUT", "computerAccount/move",
            account("VDI-T2", ",\"containerPath\":\"OU=Desktops\"")).body());
      assertNotNull(ldap.getEntry("CN=VDI-T2," + DESKTOPS));
      // reset with containerPath CN=Computers moves VDI-T2 back out of Desktops and sets the new
      // password, which the next line reads at the Computers DN.
      send("PUT", "computerAccount/reset", account("VDI-T2", ",\"containerPath\":\"CN=Computers\",\"password\":\"Secret-456\""));
      assertEquals("\"Secret-456\"", password("CN=VDI-T2," + COMPUTERS));
      // an account that is not there is created, then moved to the container asked for
      send("PUT", "computerAccount/reset", account("VDI-T3", ",\"containerPath\":\"OU=Desktops\",\"password\":\"Secret-789\""));
      assertNotNull(ldap.getEntry("CN=VDI-T3," + DESKTOPS));
      // Unlike reset, move does not create a missing account: it faults and names the account.
      assertFault(send("PUT", "computerAccount/move", account("GHOST-9", ",\"containerPath\":\"OU=Desktops\"")),
            "AdEntryNotFoundFault", "GHOST-9");
   }

   @Test
   void resetPasswordAndDelete() throws Exception {
      create("VDI-T4");
      assertEquals(204, send("PUT", "computerAccount/resetPassword",
            account("VDI-T4", ",\"password\":\"Secret-000\"")).statusCode());
      assertEquals("\"Secret-000\"", password("CN=VDI-T4," + COMPUTERS));
      // The directory rejects "short" with a constraint violation, which reaches the client as an
      // AdFault.
      assertFault(send("PUT", "computerAccount/resetPassword", account("VDI-T4", ",\"password\":\"short\"")),
            "AdFault", "Constraint violation");
      assertEquals(204, send("PUT", "computerAccount/delete", account("VDI-T4", "")).statusCode());
      assertNull(ldap.getEntry("CN=VDI-T4," + COMPUTERS));
      // Deleting an account that is already gone still answers 204.
      assertEquals(204, send("PUT", "computerAccount/delete", account("VDI-T4", "")).statusCode());
   }

   @Test
   void generatePassword() throws Exception {
      // The path has no slash between computerAccount and generatePassword. Only the length of the
      // generated password is checked, against the constant in AdOperation.
      assertEquals(AdOperation.DOMAIN_MACHINE_PWD_LENGTH,
            send("GET", "computerAccountgeneratePassword", null).body().length());
      // linuxVm=true selects the separate Linux length constant.
      assertEquals(AdOperation.DOMAIN_MACHINE_PWD_LENGTH_LINUX,
            send("GET", "computerAccountgeneratePassword?linuxVm=true", null).body().length());
   }

   @Test
   void usersAndGroups() throws Exception {
      // Looks up two users by cn under CN=Users; the response reports each user's logon name and
      // account state.
      String users = send("PUT", "userAndGroup/users", "{\"adConnSpec\":" + conn("Passw0rd", "CN=Users")
            + ",\"adContainerUserList\":[{\"containerPath\":\"CN=Users\",\"userCnList\":[\"Alice Smith\",\"Bob Jones\"]}]}")
            .body();
      assertTrue(users.contains("\"logonName\":\"alice@example.local\"") && users.contains("\"state\":\"DISABLED\""), users);
      String group = send("PUT", "userAndGroup/usersUnderGroup", "{\"adConnSpec\":" + conn("Passw0rd", "CN=Users")
            + ",\"groupName\":\"VDI Users\"}").body();
      // The count below is the number of pieces minus one: two "logonName" keys split the body
      // into three pieces, so 3 - 1 = 2 users.
      assertTrue(group.contains("\"dn\":\"CN=VDI Users,CN=Users,DC=example,DC=local\""), group);
      // the nested group Helpdesk is a member but not a user
      assertEquals(2, group.split("\"logonName\"").length - 1, group);
   }
}
