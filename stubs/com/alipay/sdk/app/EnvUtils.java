// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app.EnvUtils): keeps the chosen
// environment; the PayTask stand-in pays in neither.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
