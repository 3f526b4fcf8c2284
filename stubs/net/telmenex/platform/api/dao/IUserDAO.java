// Stand-in for the platform.
package net.telmenex.platform.api.dao;

import net.telmenex.model.context.IUser;

public interface IUserDAO {

	IUser lookupEmailAddress(String emailAddress);
}
