package app.friends;

/**
 * The device's id, sent with the logins.
 */
public class DeviceInfo {
   public static String id = "";
}
