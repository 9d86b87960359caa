// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.TokenResultListener).
package com.mobile.auth.gatewayauth;

/** Receives each outcome of a token request as the SDK's result JSON ({code, msg, token}). */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
