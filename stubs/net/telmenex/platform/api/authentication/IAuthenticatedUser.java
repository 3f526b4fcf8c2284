// Stand-in for the platform.
package net.telmenex.platform.api.authentication;

import net.telmenex.model.context.IUser;

public interface IAuthenticatedUser {

	IUser getUser();
}
