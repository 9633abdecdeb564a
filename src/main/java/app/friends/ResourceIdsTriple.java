/*
 * Holds three int resource id constants with consecutive values, each set in its own static
 * initializer.
 */
package app.friends;

/**
 * Resource id constants.
 */
public final class ResourceIdsTriple {
	public static final int firstId; static { firstId = 0x7f07019d; }
	public static final int secondId; static { secondId = 0x7f07019e; }
	public static final int thirdId; static { thirdId = 0x7f07019f; }
}
