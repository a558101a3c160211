package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The "more games" link comes from the MIDlet property More-Games-URL; "none" or no property
 * means there is none.
 */
public final class MoreGames {
	public static String url;

	public static String readUrl(MIDlet midlet) {
		return midlet.getAppProperty("More-Games-URL");
	}

	public static boolean isAvailable() {
		return url != null && !url.equals("none");
	}
}
