package util;

/**
 * Receives the outcome of a dialog or task: the value, or null when there is none (a cancel).
 */
public interface ResultCallback<T> {
   void onResult(Object sender, T result);
}
