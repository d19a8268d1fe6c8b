package app.callback;

/**
 * Receives the outcome of a checkout call: the resulting object, or a String naming the error.
 */
public interface ResultCallback<T> {

    void onResult(Object result);
}
