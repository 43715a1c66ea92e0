package com.valrera.android.xsbusi.service;

/**
 * Hears the outcome of a request to the SDK's server. T is the bean that a successful reply is
 * read into.
 */
public interface RequestHandler<T> {

    void onPostRequestSuccess(String action, T bean, String rawData);

    /**
     * No answer: code is the HTTP status, or -1 when nothing answered.
     */
    void onPostRequestFail(String action, int code, String message);

    /**
     * The server answered with a code other than 0.
     */
    void onPostRequestServerError(String action, String respCode, String msg);
}
