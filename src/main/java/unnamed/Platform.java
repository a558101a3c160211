/*
 * Asks the phone to open a URL through the MIDlet's platformRequest; failures surface as
 * ConnectionNotFoundException.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class Platform {
	public static void openUrl(MIDlet midlet, String url) throws ConnectionNotFoundException {
		midlet.platformRequest(url);
	}
}
