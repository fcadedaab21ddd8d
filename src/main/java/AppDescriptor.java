/**
 * Gives access to the application descriptor's attributes; the caller of PlatformUtil hands one in.
 */
public interface AppDescriptor {

	/**
	 * Returns the attribute's value, or null when it is not set.
	 */
	String getAttribute(String name);
}
