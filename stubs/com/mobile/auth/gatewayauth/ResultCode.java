// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.ResultCode).
package com.mobile.auth.gatewayauth;

/** Result codes of the token request. */
public final class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_GET_TOKEN_FAIL = "600011";
    public static final String CODE_ERROR_USER_CANCEL = "700000";

    private ResultCode() {
    }
}
