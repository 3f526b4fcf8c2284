// Stand-in for the platform that loads this plug-in: runs its jobs from standard input.
package net.telmenex.platform;

import io.dropwizard.auth.basic.BasicCredentials;

import java.io.FileReader;
import java.util.Properties;
import java.util.Scanner;

import net.telmenex.model.context.IUser;
import net.telmenex.model.context.RoleType;
import net.telmenex.platform.api.authentication.ICredentials;
import net.telmenex.platform.api.authentication.IRegistration;
import net.telmenex.platform.base.ServiceContext;
import net.telmenex.plugin.service.stormpath.authn.StormpathDirectoryService;

public class ConsoleHost {

	public final ServiceContext context;
	public final StormpathDirectoryService service = new StormpathDirectoryService();

	public ConsoleHost(Properties serviceParameters) {
		context = new ServiceContext(serviceParameters);
		service.setContext(context);
	}

	public static void main(String[] args) throws Exception {
		Properties serviceParameters = new Properties();
		serviceParameters.load(new FileReader(args[0]));
		ConsoleHost host = new ConsoleHost(serviceParameters);
		try {
			host.service.start();
		} catch (Exception e) {
			System.out.println("start failed: " + e);
		}
		System.out.println("healthy " + host.service.isHealthy());
		Scanner input = new Scanner(System.in);
		while (input.hasNextLine()) {
			try {
				System.out.println(host.run(input.nextLine()));
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		host.service.stop();
	}

	/** Runs one command line and returns what it prints. */
	public String run(String line) {
		String[] words = line.trim().split("\\s+");
		User user = new User(null, words[words.length > 1 ? 1 : 0], null, null);
		switch (words[0]) {
			case "register":
				service.createDirectory(new Registration(words[1], words[2]));
				var directory = context.getDAOFactory().getAccountDirectoryDAO().findByAccount(words[1]);
				return "directory " + directory.getDirectoryHref() + " admins " + directory.getAdminGroupHref() + " users " + directory.getUserGroupHref();
			case "user":
				user = new User(words[1], words[2], words[3], words[4]);
				context.getDAOFactory().users().put(words[2], user);
				return "password " + service.createUser(user, RoleType.valueOf(words[5]));
			case "login":
				return "authenticated " + service.authenticate(new Credentials(words[1], words[2])).getUser().getEmailAddress();
			case "enabled":
				return "enabled " + service.isUserEnabled(user);
			case "password":
				service.setPassword(user, words[2]);
				return "password set";
			case "reset":
				service.sendPasswordResetEmail(user);
				return "reset mail sent";
			case "health":
				return "healthy " + service.isHealthy();
			default:
				throw new IllegalArgumentException("unknown command " + words[0]);
		}
	}

	record User(String getAccount, String getEmailAddress, String getGivenName, String getSurname) implements IUser {
	}

	record Registration(String getAccount, String getRealm) implements IRegistration {
	}

	static class Credentials extends BasicCredentials implements ICredentials {

		Credentials(String username, String password) {
			super(username, password);
		}
	}
}
