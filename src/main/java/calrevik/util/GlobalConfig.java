package calrevik.util;

/**
 * Process-wide product information and flags.
 * The process is on the client side until the server start-up says otherwise.
 */
public class GlobalConfig {

	private static final String PRODUCT_NAME = "Calrevik";
	private static final String PRODUCT_VERSION = "4.0";
	private static final String PRODUCT_BUILD = "1";

	private static boolean runningOnClientSide = true;

	public static String getProductName() {
		return PRODUCT_NAME;
	}

	public static String getProductVersion() {
		return PRODUCT_VERSION;
	}

	public static String getProductBuild() {
		return PRODUCT_BUILD;
	}

	public static boolean isRunningOnNT() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isRunningOnClientSide() {
		return runningOnClientSide;
	}

	public static void setRunningOnServerSide() {
		runningOnClientSide = false;
	}
}
