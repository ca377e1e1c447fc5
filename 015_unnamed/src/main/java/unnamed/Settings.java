package unnamed;

/**
 * Player options: sound (static), chat and allowing others to watch (Session.options).
 */
public final class Settings {
	public static boolean soundEnabled = true;
	public boolean chatEnabled = true;
	public boolean allowWatch = false;
}
