package core;

/**
 * The server settings under this package's name: the same members as app.friends.AppConfig.
 */
public class AppConfig extends app.friends.AppConfig {
}
