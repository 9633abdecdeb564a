package util;

/**
 * network.HttpClient under this package's name (getCookies and the rest are its static methods).
 */
public class HttpClient extends network.HttpClient {
}
