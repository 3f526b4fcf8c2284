// Stand-in for the platform: the context it hands a service, with in-memory DAOs.
package net.telmenex.platform.base;

import java.util.HashMap;
import java.util.Map;

import net.telmenex.model.context.IUser;
import net.telmenex.platform.api.dao.IAccountDirectoryDAO;
import net.telmenex.platform.api.dao.IUserDAO;
import net.telmenex.platform.api.directory.IAccountDirectory;

public record ServiceContext(Configuration getConfiguration, DAOFactory getDAOFactory) {

	public ServiceContext(Map<Object, Object> serviceParameters) {
		this(new Configuration(serviceParameters), new DAOFactory(new HashMap<>(), new HashMap<>()));
	}

	public record Configuration(Map<Object, Object> getServiceParameters) {
	}

	/** Users by email address and account directories by account. */
	public record DAOFactory(Map<String, IUser> users, Map<String, IAccountDirectory> accountDirectories) {

		public IUserDAO getUserDAO() {
			return users::get;
		}

		public IAccountDirectoryDAO getAccountDirectoryDAO() {
			return new IAccountDirectoryDAO() {

				@Override
				public IAccountDirectory findByAccount(String account) {
					return accountDirectories.get(account);
				}

				@Override
				public IAccountDirectory insert(IAccountDirectory accountDirectory) {
					accountDirectory.setUrn("urn:accountdirectory:" + accountDirectory.getAccount());
					accountDirectories.put(accountDirectory.getAccount(), accountDirectory);
					return accountDirectory;
				}
			};
		}
	}
}
