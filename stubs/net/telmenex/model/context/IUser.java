// Stand-in for the platform.
package net.telmenex.model.context;

public interface IUser {

	String getEmailAddress();

	String getGivenName();

	String getSurname();

	String getAccount();
}
