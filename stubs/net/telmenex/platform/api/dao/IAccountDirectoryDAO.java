// Stand-in for the platform.
package net.telmenex.platform.api.dao;

import net.telmenex.platform.api.directory.IAccountDirectory;

public interface IAccountDirectoryDAO {

	IAccountDirectory findByAccount(String account);

	/** Stores the record and returns it with its URN set. */
	IAccountDirectory insert(IAccountDirectory accountDirectory);
}
