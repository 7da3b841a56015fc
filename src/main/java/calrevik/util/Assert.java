package calrevik.util;

/**
 * 
 * Generic assert-style statements. Just like assert() in C.
 * Check static final constant ASSERTIONS_ENABLED to verify if assertions
 * are enabled globally for the application. Extra code that may be too 
 * expensive to compute normally and is only useful for debugging should be
 * enveloped within an if(Assert.ASSERTIONS_ENABLED) clause.
 */


public class Assert {

	/**
    * We are optimizing assertions away by enveloping in if(DEBUG) statements.
    */
	public final static boolean ASSERTIONS_ENABLED = false;

  /**
   * Use ASSERTIONS_ENABLED instead unless your really need to.
   */
  public final static boolean DEBUG_CHECKS_ENABLED = false;

	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;

	/**
	 * Higher levels are more verbose. check traces each call only at LEVEL_DEBUG (4) or above.
	 */
	protected static int verboseMode = LEVEL_INFO;

	public static int getVerboseMode() 
	{ 
		return verboseMode; 
	}

	/**
	 * Returns the previous level so a caller can restore it afterwards.
	 */
	public static int setVerboseMode(int newVerboseMode) 
	{ 
		int oldVerboseMode = verboseMode;
		verboseMode = newVerboseMode;
		return oldVerboseMode; 
	}

	//------------------------
	// public interface : assertions

	public static void check (boolean cond)
	{
		check(cond, null);
	}

	public static void check (boolean cond, String detailMsg)
	{
		// Both flags are compile-time false constants, so every check body is dead code. Boolean
		// checks follow ASSERTIONS_ENABLED; the long, double and Object checks follow
		// DEBUG_CHECKS_ENABLED.
		if (ASSERTIONS_ENABLED) {
			if (verboseMode >= LEVEL_DEBUG) {
				System.out.println("CHECK: " + cond);
			}
			if (!cond)
				panic("Assert " + cond +
				      (detailMsg != null ? (":\n   " + detailMsg) : ""));
		}
	}

	/**
	 * int, short and byte arguments widen to long here. Only zero fails.
	 */
	public static void check (long val) 
	{ 
		check(val, null); 
	}

	public static void check (long val, String detailMsg) 
	{
		if (DEBUG_CHECKS_ENABLED) {
			if (verboseMode >= LEVEL_DEBUG) {
				System.out.println("CHECK: " + (val != 0));
			}
			if (val == 0)
				panic("Assert " + (val != 0) +
			           (detailMsg != null ? (":\n   " + detailMsg) : ""));
		}
	}

	public static void check (double val) 
	{ 
		check(val, null); 
	}

	/**
	 * -0.0 also fails, because it equals 0. NaN passes, because NaN != 0 is true.
	 */
	public static void check (double val, String detailMsg) 
	{
		if (DEBUG_CHECKS_ENABLED) {
			if (verboseMode >= LEVEL_DEBUG) {
				System.out.println("CHECK: " + (val != 0));
			}
			if (val == 0)
				panic("Assert " + (val != 0) +
			           (detailMsg != null ? (":\n   " + detailMsg) : ""));
		}
	}

	public static void check (Object value) 
	{ 
		check (value, null); 
	}

	public static void check (Object value, String detailMsg) 
	{
		if (DEBUG_CHECKS_ENABLED) {
			if (verboseMode >= LEVEL_DEBUG) {
				System.out.println("CHECK: " + (value != null));
			}
			if (value == null)
				panic("Assert " + (value != null ) +
			         (detailMsg != null ? (":\n   " + detailMsg) : ""));
		}
	}

	//------------------------
	// tests

	public static void main(String[] args)
	{
		// Datatype-independant cheks.

		check(true);
		// With the flags off, these failing calls do nothing. With the flags on, the first one
		// reaches Minder.panic.
		check(false);
		check(false, "Boolean condition should be true");

		// Long (includes int, short, byte) checks.

		check(1L);
		check(0L);
		check(0L, "Long should be different than zero");

		// Double (includes float) checks.

		check(1.0);
		check(0.0);
		check(0.0, "Double should be different than zero");

    // Object reference checks.

		check(new Assert());
		check((Object)null);
		check((Object)null, "Reference to object should not be null");
	}

	//------------------------
	// service methods

	private static final void panic (String s)
	{
		Minder.panic(s);
	}

	//------------------------
}
