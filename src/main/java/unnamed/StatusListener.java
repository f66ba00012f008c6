/*
 * Stateless callbacks: start, error text, result string, completion.
 */
package unnamed;

/**
 * Search box events.
 */
public interface StatusListener {
    void onStart();

    void onError(String text);

    void onComplete();

    void onResult(String result);
}
