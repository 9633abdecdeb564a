package errors;

/**
 * The server answered with an HTTP error.
 */
public class ServerException extends Exception {
   public ServerException(String message) { super(message); }
}
