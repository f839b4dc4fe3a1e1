/*
 * Each report calls one of the two methods, chosen by whether the request failed.
 */
package unnamed;

/**
 * Told how a request to the push server ended.
 */
public interface ResultListener {

    void onResult(RequestResult result);

    void onFailure(RequestResult result, Throwable t);
}
