// Stand-in for the platform.
package net.telmenex.platform.base;

public abstract class AbstractService {

	protected ServiceContext context;

	protected AbstractService(String id, String name) {
	}

	/** The platform hands in the context before start(). */
	public void setContext(ServiceContext context) {
		this.context = context;
	}
}
