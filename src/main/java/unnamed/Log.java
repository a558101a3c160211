/*
 * Writes messages, and errors after an "Error: " prefix, to standard output.
 */
package unnamed;

public final class Log {
	public static void log(String message) {
		System.out.println(message);
	}

	public static void logError(Throwable e) {
		System.out.println(new StringBuffer().append("Error: ").append(e).toString());
	}
}
