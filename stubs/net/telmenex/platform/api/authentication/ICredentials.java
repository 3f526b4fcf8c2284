// Stand-in for the platform.
package net.telmenex.platform.api.authentication;

public interface ICredentials {
}
