// Stand-in for the platform.
package net.telmenex.platform.api.service;

import net.telmenex.model.context.IUser;
import net.telmenex.model.context.RoleType;
import net.telmenex.platform.api.authentication.IAuthenticatedUser;
import net.telmenex.platform.api.authentication.ICredentials;
import net.telmenex.platform.api.authentication.IRegistration;

public interface IDirectoryService {

	void sendPasswordResetEmail(IUser user);
	void setPassword(IUser user, String newPassword);
	void setPassword(IUser user, String resetToken, String newPassword);
	void setEnabled(IUser user, boolean flag);
	RoleType lookupUserRole(IUser user);
	String createUser(IUser user, RoleType roleType);
	IAuthenticatedUser exchangeToken(String bearerAccessToken);
	boolean isHealthy();
	boolean isUserEnabled(IUser user);
	IAuthenticatedUser authenticate(ICredentials credentials);
	void createDirectory(IRegistration registration);
}
