/*
 * Generic result callback: implementers must supply onResult, while onFail and timeOut default to
 * doing nothing.
 */
package com.lanbevel.sxaiglasses.core.callback;

public interface ResponseCallback<T> {
    void onResult(T result);

    default void onFail() {

    }

    default void timeOut() {

    }
}
