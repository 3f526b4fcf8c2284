// Stand-in for the platform.
package net.telmenex.model.context;

public enum RoleType {
	Administrator, User
}
