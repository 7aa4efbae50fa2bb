/*
 * Callback contract for one HTTP request's outcome, matched to its request by id.
 */
package app.util;

/**
 * Receives the outcome of an HTTP request: the caller's request id, the final status code and the
 * response body.
 */
public interface ResultCallback {

    void onResult(int requestId, int responseCode, String body);
}
