/*
 * NetRequest calls one of these per request: onSuccess with the answer body, or onFailure with the
 * error.
 */
package com.talletia.signal.net;

/**
 * The answer to a NetRequest, delivered on the main thread.
 */
public abstract class HttpCallback<T> {

    public abstract void onSuccess(T t);

    public abstract void onFailure(String message, String errorNo);
}
