// Stand-in for the platform.
package net.telmenex.platform.pojo.authentication;

import net.telmenex.model.context.IUser;
import net.telmenex.platform.api.authentication.IAuthenticatedUser;

public record AuthenticatedUser(IUser getUser) implements IAuthenticatedUser {
}
