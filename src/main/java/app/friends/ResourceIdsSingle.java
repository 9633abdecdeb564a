/*
 * Holds one int resource id constant, set in a static initializer.
 */
package app.friends;

/**
 * Resource id constant.
 */
public final class ResourceIdsSingle {
	public static final int resourceId; static { resourceId = 0x7f010020; }
}
