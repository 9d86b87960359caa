/*
 * Contract for a command request: fluent setters configure lifecycle binding, callback, timeout
 * and always mode, send starts it, and onResult, onFail, timeOut or cancel report or end it.
 */
package com.lanbevel.sxaiglasses.looper.request;

import androidx.lifecycle.Lifecycle;

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback;

public interface IRequest<T> {

    IRequest<T> bindLifecycle(Lifecycle lifecycle);

    void cancel();

    void timeOut();

    void onResult(Object resp);

    void onFail();

    void send(int module, byte[] data, int port, int type);

    IRequest<T> setCallback(ResponseCallback<T> callback);

    IRequest<T> setTimeOutSecond(int second);

    IRequest<T> setAlways();

}
