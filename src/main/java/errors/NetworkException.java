package errors;

/**
 * The server could not be reached or did not answer.
 */
public class NetworkException extends Exception {
   public NetworkException(String message, Throwable cause) { super(message, cause); }
}
