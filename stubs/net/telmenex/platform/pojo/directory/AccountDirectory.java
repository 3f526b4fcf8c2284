// Stand-in for the platform.
package net.telmenex.platform.pojo.directory;

import net.telmenex.platform.api.directory.IAccountDirectory;

public class AccountDirectory implements IAccountDirectory {

	private String account;
	private String directoryHref;
	private String adminGroupHref;
	private String userGroupHref;
	private String realm;
	private String urn;

	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getDirectoryHref() { return directoryHref; }
	public void setDirectoryHref(String directoryHref) { this.directoryHref = directoryHref; }
	public String getAdminGroupHref() { return adminGroupHref; }
	public void setAdminGroupHref(String adminGroupHref) { this.adminGroupHref = adminGroupHref; }
	public String getUserGroupHref() { return userGroupHref; }
	public void setUserGroupHref(String userGroupHref) { this.userGroupHref = userGroupHref; }
	public String getRealm() { return realm; }
	public void setRealm(String realm) { this.realm = realm; }
	public String getUrn() { return urn; }
	public void setUrn(String urn) { this.urn = urn; }
}
