/*
 * Checks received message data within an InterceptorChain and reports a boolean result.
 */
package com.lanbevel.sxaiglasses.interceptor;

import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

import interceptor.InterceptorChain;

public interface IInterceptor {

    boolean intercept(InterceptorChain manager, ReceiveMsgData receiveMsgData);
}
