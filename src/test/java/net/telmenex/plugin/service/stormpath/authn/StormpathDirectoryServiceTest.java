/*
 * Runs StormpathDirectoryService against a StormpathServer on a free local port, driving it
 * through ConsoleHost text commands and comparing the replies. startService runs once for the
 * class and registers account acme, whose directory record all tests share. Tests check what the
 * service created by reading the server's resources map, which is keyed by href. Server state is
 * not reset between tests, so each test uses its own email address.
 */
package net.telmenex.plugin.service.stormpath.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.stormpath.sdk.resource.ResourceException;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import net.telmenex.platform.ConsoleHost;
import net.telmenex.platform.api.directory.IAccountDirectory;

import org.junit.BeforeClass;
import org.junit.Test;

import stormpath.StormpathServer;

public class StormpathDirectoryServiceTest {

	private static StormpathServer stormpath;
	private static ConsoleHost host;
	private static IAccountDirectory directory;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 takes any free port, which baseUrl then carries.
		stormpath = new StormpathServer(0);
		// host reads stormpath.baseUrl, so the server must exist first.
		host = host(stormpath.applicationHref);
		host.service.start();
		host.run("register acme Acme");
		directory = host.context.getDAOFactory().getAccountDirectoryDAO().findByAccount("acme");
	}

	private static ConsoleHost host(String applicationHref) {
		Properties parameters = new Properties();
		parameters.put("stormpathApiKeys", "stubs/apiKey.properties");
		parameters.put("stormpathApplicationHref", applicationHref);
		parameters.put("stormpathBaseUrl", stormpath.baseUrl);
		return new ConsoleHost(parameters);
	}

	/** Returns the new user's password. */
	private static String createUser(String email, String role) {
		// The reply is "password " followed by the generated password, so substring(9) cuts those
		// nine characters: "password X" yields "X".
		return host.run("user acme " + email + " Given Surname " + role).substring(9);
	}

	private static Object groupOf(String email) {
		// Finds a server resource with a group link whose account link resolves to an account with
		// exactly this email, and returns that group's href, or null.
		return stormpath.resources.values().stream().filter(r -> r.containsKey("group")
				&& email.equals(stormpath.resources.get(((Map<?, ?>) r.get("account")).get("href")).get("email")))
				.map(r -> ((Map<?, ?>) r.get("group")).get("href")).findFirst().orElse(null);
	}

	@Test
	public void startLoadsTheApplicationOrFails() {
		assertEquals("healthy true", host.run("health"));
		// No resource has this href, so the stub answers 404; the test expects start to throw
		// UnknownHostException and the host to stay unhealthy.
		ConsoleHost unknown = host(stormpath.baseUrl + "/applications/999");
		assertThrows(UnknownHostException.class, unknown.service::start);
		assertEquals("healthy false", unknown.run("health"));
	}

	@Test
	public void createDirectoryRecordsTheRealmsDirectoryAndGroups() {
		assertEquals("Acme", stormpath.resources.get(directory.getDirectoryHref()).get("name"));
		assertEquals("Acme Admins", stormpath.resources.get(directory.getAdminGroupHref()).get("name"));
		assertEquals("Acme Users", stormpath.resources.get(directory.getUserGroupHref()).get("name"));
	}

	@Test
	public void createUserPutsEachRoleInItsGroup() {
		createUser("admin@example.com", "Administrator");
		createUser("user@example.com", "User");
		assertEquals(directory.getAdminGroupHref(), groupOf("admin@example.com"));
		assertEquals(directory.getUserGroupHref(), groupOf("user@example.com"));
	}

	@Test
	public void authenticateNeedsTheRightPassword() {
		String password = createUser("login@example.com", "User");
		assertEquals("authenticated login@example.com", host.run("login login@example.com " + password));
		assertThrows(ResourceException.class, () -> host.run("login login@example.com x" + password));
	}

	@Test
	public void isUserEnabledForCreatedUsersOnly() {
		createUser("enabled@example.com", "User");
		// The stub server matches emails ignoring case, so the mixed-case address still finds the
		// account.
		assertEquals("enabled true", host.run("enabled Enabled@Example.com"));
		assertEquals("enabled false", host.run("enabled nobody@example.com"));
	}

	@Test
	public void setPasswordReplacesTheOldOne() {
		String oldPassword = createUser("password@example.com", "User");
		host.run("password password@example.com NewPassword1");
		assertEquals("authenticated password@example.com", host.run("login password@example.com NewPassword1"));
		assertThrows(ResourceException.class, () -> host.run("login password@example.com " + oldPassword));
	}

	@Test
	public void sendPasswordResetEmailReachesTheUser() {
		createUser("reset@example.com", "User");
		host.run("reset reset@example.com");
		// Only this test requests resets, so the shared list holds exactly this one address.
		assertEquals("[reset@example.com]", stormpath.resetMails.toString());
	}
}
