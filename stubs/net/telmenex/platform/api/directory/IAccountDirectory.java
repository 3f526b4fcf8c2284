// Stand-in for the platform.
package net.telmenex.platform.api.directory;

public interface IAccountDirectory {

	String getAccount();
	void setAccount(String account);
	String getDirectoryHref();
	void setDirectoryHref(String directoryHref);
	String getAdminGroupHref();
	void setAdminGroupHref(String adminGroupHref);
	String getUserGroupHref();
	void setUserGroupHref(String userGroupHref);
	String getRealm();
	void setRealm(String realm);
	String getUrn();
	void setUrn(String urn);
}
