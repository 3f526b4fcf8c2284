/*
 * Connects the platform's directory-service contract to a Stormpath tenant. start builds a client
 * from the service parameters and loads one application, which every other method then reads, so
 * start must run first. Registering a realm creates a remote directory, maps it to the
 * application, adds admin and user groups and stores their hrefs in a local account-directory
 * record. createUser later finds that record by the user's account to place a new account in the
 * directory and in one group. Login, password changes and status checks reach accounts through the
 * application, the last two by case-insensitive email match.
 */
package net.telmenex.plugin.service.stormpath.authn;

import com.stormpath.sdk.account.Account;
import com.stormpath.sdk.account.AccountList;
import com.stormpath.sdk.account.AccountStatus;
import com.stormpath.sdk.account.Accounts;
import com.stormpath.sdk.api.ApiKey;
import com.stormpath.sdk.api.ApiKeys;
import com.stormpath.sdk.application.Application;
import com.stormpath.sdk.authc.AuthenticationRequest;
import com.stormpath.sdk.authc.UsernamePasswordRequest;
import com.stormpath.sdk.client.Client;
import com.stormpath.sdk.client.ClientBuilder;
import com.stormpath.sdk.client.Clients;
import com.stormpath.sdk.directory.Directory;
import com.stormpath.sdk.directory.DirectoryStatus;
import com.stormpath.sdk.group.Group;
import com.stormpath.sdk.group.GroupStatus;
import com.stormpath.sdk.resource.ResourceException;
import com.stormpath.sdk.tenant.Tenant;

import io.dropwizard.auth.basic.BasicCredentials;
import io.dropwizard.lifecycle.Managed;

import java.net.UnknownHostException;

import net.telmenex.model.context.IUser;
import net.telmenex.model.context.RoleType;
import net.telmenex.platform.api.authentication.IAuthenticatedUser;
import net.telmenex.platform.api.authentication.ICredentials;
import net.telmenex.platform.api.authentication.IRegistration;
import net.telmenex.platform.api.dao.IAccountDirectoryDAO;
import net.telmenex.platform.api.dao.IUserDAO;
import net.telmenex.platform.api.directory.IAccountDirectory;
import net.telmenex.platform.api.service.IDirectoryService;
import net.telmenex.platform.base.AbstractService;
import net.telmenex.platform.pojo.authentication.AuthenticatedUser;
import net.telmenex.platform.pojo.directory.AccountDirectory;
import net.telmenex.util.HashUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A directory service implementation that relies on Stormpath
 * (http://stormpath.com/)
 */
public class StormpathDirectoryService extends AbstractService implements IDirectoryService, Managed {

	private static final Logger LOG = LoggerFactory.getLogger(StormpathDirectoryService.class);

	/**
	 * Both fields are set only in start and stay null until it succeeds; isHealthy and the getters
	 * read them.
	 */
	private Client client;
	private Application application;

	public StormpathDirectoryService() {
		super("64abfb90d8a44ed7bd172e640f580b5b", "Stormpath Directory Service");
	}
	
	/**
	 * The client is built before the application is fetched because the application is loaded
	 * through the client's data store; a null base URL keeps the SDK default. Any failure while
	 * loading the application is rethrown as an UnknownHostException, so start ends with an
	 * exception instead of returning with application still null.
	 */
	@Override
	public void start() throws Exception {
		// All values come from the service parameters: a path to the API key file, the href of
		// the application to load and, optionally, the base URL of the Stormpath REST service.
		String apiKeysPath = (String) context.getConfiguration().getServiceParameters().get("stormpathApiKeys");
		String appHref = (String) context.getConfiguration().getServiceParameters().get("stormpathApplicationHref");
		String baseUrl = (String) context.getConfiguration().getServiceParameters().get("stormpathBaseUrl");

		LOG.info("Verifying Stormpath directory services...");

		ApiKey apiKey = ApiKeys.builder().setFileLocation(apiKeysPath).build();
		ClientBuilder clientBuilder = Clients.builder().setApiKey(apiKey);
		if (baseUrl != null) {
			clientBuilder.setBaseUrl(baseUrl);
		}
		client = clientBuilder.build();

		LOG.info("Loading Stormpath application from href {}", appHref);

		try {
			application = client.getDataStore().getResource(appHref, Application.class);
			LOG.info("Loaded Stormpath application {}", application.getName());
		} catch (Exception e) {
			e.printStackTrace();
			// The message is taken from the cause when there is one, otherwise from the exception
			// itself.
			if (e.getCause() != null) {
				LOG.error("Unable to locate Stormpath application: {}", e.getCause().getMessage());
				throw new UnknownHostException(e.getCause().getMessage());
			} else {
				LOG.error("Unable to locate Stormpath application: {}", e.getMessage());
				throw new UnknownHostException(e.getMessage());
			}
		}
		
	}

	@Override
	public void stop() throws Exception {
	}
	
	private Client getClient() {
		return client;
	}

	private Application getApplication() {
		return application;
	}

	@Override
	public void sendPasswordResetEmail(IUser user) {
		getApplication().sendPasswordResetEmail(user.getEmailAddress());
	}

	/**
	 * Every account whose email matches the user's, ignoring case, gets the new password and is
	 * saved on its own; if no account matches, nothing changes.
	 */
	@Override
	public void setPassword(IUser user, String newPassword) {
		AccountList accountList = getApplication().getAccounts(
					  			  Accounts.where(Accounts.email().eqIgnoreCase(user.getEmailAddress())));
		
		for (Account account : accountList) {
			LOG.info("Administrator has assigned a specific password to user " + user.getEmailAddress());
			account.setPassword(newPassword);
			account.save();
		}
	}

	@Override
	public void setPassword(IUser user, String resetToken, String newPassword) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEnabled(IUser user, boolean flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RoleType lookupUserRole(IUser user) {
		throw new UnsupportedOperationException("Not Yet Implemented");
	}

	/**
	 * Returns the generated password, because it is not kept anywhere in this class. The realm's
	 * record supplies the directory and group hrefs. The account is created in the directory
	 * first, then added to the group chosen by role.
	 */
	@Override
	public String createUser(IUser user, RoleType roleType) {
		IAccountDirectory accountDirectory = context.getDAOFactory().getAccountDirectoryDAO().findByAccount(user.getAccount());

		String randomPassword = HashUtil.createRandomPassword();

		Account newAccount = createAccount(user, randomPassword);

		String href = createAccountInDirectory(accountDirectory, newAccount);

		Group group;
		// Administrator selects the admin group; every other role, including any added later,
		// falls to the user group.
		switch (roleType) {
			case Administrator:
				group = getClient().getDataStore().getResource(accountDirectory.getAdminGroupHref(), Group.class);
				break;
			default :
				group = getClient().getDataStore().getResource(accountDirectory.getUserGroupHref(), Group.class);
		}
		group.addAccount(newAccount);

		LOG.info("New user {} under realm {} with role {} created at {}", user.getEmailAddress(), accountDirectory.getRealm(), roleType, href);

		return randomPassword;
	}

	@Override
	public IAuthenticatedUser exchangeToken(String bearerAccessToken) {
		return null;
	}

	/**
	 * True only after start has set both the client and the application.
	 */
	@Override
	public boolean isHealthy() {
		return ((client != null) && (application != null));
	}

	/**
	 * If several accounts match, the status of the last one iterated decides the result. With no
	 * match the method returns false. Only ENABLED counts as enabled.
	 */
	@Override
	public boolean isUserEnabled(IUser user) {
		boolean enabled = false;
		AccountList accountList = getApplication().getAccounts(
					  			  Accounts.where(Accounts.email().eqIgnoreCase(user.getEmailAddress())));
		
		for (Account account : accountList) {
			LOG.info("User {} has a status of {}", user.getEmailAddress(), account.getStatus());
			enabled = (account.getStatus() == AccountStatus.ENABLED);
		}
		
		return enabled;
	}

	/**
	 * The credentials are cast to BasicCredentials, so any other ICredentials implementation
	 * throws ClassCastException here. A rejected login arrives as a ResourceException, which is
	 * logged with the username and rethrown. The finally block clears the request whether login
	 * succeeds or fails. The local user is looked up by the email on the authenticated account,
	 * not by the username that was submitted.
	 */
	@Override
	public IAuthenticatedUser authenticate(ICredentials genericCredentials) {
		IAuthenticatedUser authenticatedUser = null;
		BasicCredentials credentials = (BasicCredentials)genericCredentials;
		AuthenticationRequest request = new UsernamePasswordRequest(credentials.getUsername(), credentials.getPassword());
		try {
			Account account = getApplication().authenticateAccount(request).getAccount();
			IUserDAO userDAO = context.getDAOFactory().getUserDAO();
			IUser user = userDAO.lookupEmailAddress(account.getEmail());
			authenticatedUser = new AuthenticatedUser(user);
		} catch (ResourceException re) {
			LOG.warn("Failed authentication attempt detected for username {}", credentials.getUsername());
			throw re;
		} finally {
			request.clear();
		}
		return authenticatedUser;
	}

	/**
	 * The order matters: the directory must exist before it is mapped to the application and
	 * before groups can be created in it. Its href and both group hrefs then go into the local
	 * record. For example, realm "acme" gives the groups "acme Admins" and "acme Users".
	 */
	@Override
	public void createDirectory(IRegistration registration) {
		Directory realmDirectory = createRemoteDirectory(registration);
		
		getApplication().addAccountStore(realmDirectory);

		Group realmAdminGroup = createDirectoryGroup(realmDirectory, String.format("%s Admins", registration.getRealm()));

		Group realmUserGroup = createDirectoryGroup(realmDirectory, String.format("%s Users", registration.getRealm()));
		
		createAccountDirectory(registration, realmDirectory.getHref(), realmAdminGroup.getHref(), realmUserGroup.getHref());
	}

	/**
	 * The record links the registration's account and realm to the three remote hrefs that
	 * createUser reads later. The URN logged comes from the object that insert returns, not from
	 * the one built here.
	 */
	private void createAccountDirectory(IRegistration registration, String directoryHref, String adminHref, String userHref) {
		IAccountDirectory accountDirectory = new AccountDirectory();
		accountDirectory.setAccount(registration.getAccount());
		accountDirectory.setDirectoryHref(directoryHref);
		accountDirectory.setAdminGroupHref(adminHref);
		accountDirectory.setUserGroupHref(userHref);
		accountDirectory.setRealm(registration.getRealm());
		
		IAccountDirectoryDAO accountDirectoryDAO = context.getDAOFactory().getAccountDirectoryDAO();
		accountDirectory = accountDirectoryDAO.insert(accountDirectory);
		
		LOG.info("Recorded account directory information at {}", accountDirectory.getUrn().toString());
	}

	private Group createDirectoryGroup(Directory realmDirectory, String groupName) {
		// Used for both the admin and user groups; the group is only
		// instantiated locally until createGroup persists it.
		Group realmGroup = getClient().getDataStore().instantiate(Group.class);
		realmGroup.setName(groupName);
		realmGroup.setStatus(GroupStatus.ENABLED);
		realmDirectory.createGroup(realmGroup);

		LOG.info("Created {} group", groupName);

		return realmGroup;
	}

	/**
	 * The directory is named after the realm and created under the application's tenant. The
	 * instance returned by createDirectory is passed back, not the local template.
	 */
	private Directory createRemoteDirectory(IRegistration registration) {
		Tenant tenant = getApplication().getTenant();
		Directory realmDirectory = getClient().getDataStore().instantiate(Directory.class);
		realmDirectory.setName(registration.getRealm());
		realmDirectory.setStatus(DirectoryStatus.ENABLED);
		
		LOG.info("Creating directory {} for realm {}", 
					realmDirectory.getName(),
					registration.getRealm());

		return tenant.createDirectory(realmDirectory);
	}

	/**
	 * Loads the realm directory from the stored href and creates the account in it. The returned
	 * href is read from the account after creation.
	 */
	private String createAccountInDirectory(IAccountDirectory accountDirectory, Account newAccount) {
		Directory realmDirectory = client.getDataStore().getResource(accountDirectory.getDirectoryHref(), Directory.class);

		LOG.info(	"Loaded realm {} directory {}", 
					accountDirectory.getRealm(),
					realmDirectory.getName());

		realmDirectory.createAccount(newAccount);

		LOG.info("Created new account in realm {} for user {}", 
					accountDirectory.getRealm(),
					newAccount.getEmail());

		return newAccount.getHref();
	}

	/**
	 * The account exists only locally here, enabled and carrying the random password; it is stored
	 * remotely only when createAccountInDirectory adds it to a directory.
	 */
	private Account createAccount(IUser user, String randomPassword) {
		Account userAccount = getClient().getDataStore().instantiate(Account.class);
		userAccount.setGivenName(user.getGivenName());
		userAccount.setSurname(user.getSurname());
		userAccount.setEmail(user.getEmailAddress());
		userAccount.setStatus(AccountStatus.ENABLED);
		userAccount.setPassword(randomPassword);
		return userAccount;
	}
	
}
