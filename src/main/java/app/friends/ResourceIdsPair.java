package app.friends;

/**
 * Resource id constants.
 */
public final class ResourceIdsPair {
	/**
	 * Set in static blocks, so these are not compile-time constants and other classes read them at
	 * run time.
	 */
	public static final int firstId; static { firstId = (int) 0x7f050007; }
	public static final int secondId; static { secondId = (int) 0x7f050008; }
}
