/*
 * Holds two int resource ids as constants, each set in a static initializer.
 */
package app.friends;

/**
 * Resource id constants.
 */
public final class ResourceIdsPair {
	public static final int searchInActionBar; static { searchInActionBar = 0x7f050007; }
	public static final int secondId; static { secondId = 0x7f050008; }
}
