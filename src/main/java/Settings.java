/**
 * Holds one global flag, shared through a static field and true at start.
 */
public final class Settings {

	public static boolean enabled = true;
}
