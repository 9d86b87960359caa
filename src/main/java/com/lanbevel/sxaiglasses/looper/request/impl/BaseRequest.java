/*
 * Shared request state and timeout handling for the command requests: a callback, an optional
 * Lifecycle, a timeout task and an always flag. onResult, onFail and timeOut report to the
 * callback when one is set and then detach from the Lifecycle through unbindLifecycle; cancel and
 * lifecycle ON_DESTROY drop the timer and detach without reporting. Always requests stay bound
 * after a result so they can receive further ones, and setAlways cancels their pending timeout.
 */
package com.lanbevel.sxaiglasses.looper.request.impl;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback;
import com.lanbevel.sxaiglasses.looper.request.IRequest;

import timer.TimeoutTask;
import timer.TimerHolder;

public abstract class BaseRequest<T> implements IRequest<T>, LifecycleEventObserver {

    public int timeoutSecond = 0;

    public boolean always;

    public int sessionId;

    public Lifecycle lifecycle;

    public ResponseCallback callback;

    public TimeoutTask timeoutTask = new TimeoutTask(this);

    public BaseRequest() {
        this.always = false;
    }

    @Override
    public final IRequest bindLifecycle(Lifecycle lc) {
        this.lifecycle = lc;
        lifecycle.addObserver(this);
        return this;
    }

    @Override
    public void cancel() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = null;
        unbindLifecycle(false);
    }

    public final void scheduleTimeout() {
        // Zero means unset, so the default is 5 seconds: timeoutSecond 0 schedules after 5000 ms,
        // timeoutSecond 3 after 3000 ms. The earlier task is cancelled first so a request has a
        // single live timer.
        int delaySeconds = timeoutSecond == 0 ? 5 : timeoutSecond;
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new TimeoutTask(this);
        TimerHolder.instance.timer.schedule(timeoutTask, delaySeconds * 1000L);
    }

    @Override
    public final void onFail() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        if (callback == null) {
            return;
        }
        callback.onFail();
        unbindLifecycle(false);
    }

    @Override
    public final void onResult(Object resp) {
        timeoutTask.cancel();
        if (callback == null) {
            return;
        }
        callback.onResult(resp);
        unbindLifecycle(true);
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Destroying the bound owner cancels the request, dropping its timer and its observer
        // registration.
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.cancel();
        }
    }

    @Override
    public void send(int module, byte[] data, int sessionTag, int tag) {
        // Only the session id is kept here; subclasses combine it with their command id to build
        // registry keys.
        this.sessionId = sessionTag;
    }

    @Override
    public final IRequest setCallback(ResponseCallback resp) {
        this.callback = resp;
        return this;
    }

    @Override
    public final IRequest setTimeOutSecond(int t) {
        // Always requests ignore new timeouts. Otherwise scheduleTimeout puts a fresh task in place
        // of the cancelled one.
        if (!always) {
            this.timeoutSecond = t;
            scheduleTimeout();
        }
        return this;
    }

    @Override
    public IRequest setAlways() {
        this.always = true;
        if (this.timeoutTask != null) {
            timeoutTask.cancel();
        }
        return this;
    }

    @Override
    public void timeOut() {
        if (callback == null) {
            return;
        }
        callback.timeOut();
        unbindLifecycle(false);
    }

    public final void unbindLifecycle(boolean forever) {
        // Example: an always request getting onResult passes forever=true and stays observed;
        // cancel, onFail and timeOut pass false, so the observer is removed either way.
        if (this.lifecycle != null && !(forever && always)) {
            lifecycle.removeObserver(this);
            lifecycle = null;
        }
    }
}
