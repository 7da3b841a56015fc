package calrevik.util;

/**
 * Handler of assertion failures reported by Assert.
 */
public class Minder {

	public static void panic(String message) {
		throw new Error("Assertion failed: " + message);
	}
}
