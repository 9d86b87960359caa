package com.dravovel.lh_ali_auth.common;

/**
 * Status codes the plugin reports itself, each with its message. The SDK's own codes come with the
 * SDK's message.
 */
public enum StatusAll {
    Status500001("500001", "请先对插件进行监听！"),
    Status500003("500003", "请先初始化SDK！"),
    // The message takes the SDK version through String.format.
    Status500004("500004", "插件启动监听成功，当前SDK版本：%s");

    private final String value;
    private final String msg;

    StatusAll(String value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return msg;
    }

    /** The message of a code; an empty string for a code the plugin does not know. */
    public static String getName(String code) {
        for (StatusAll status : values()) {
            if (status.value.equals(code)) {
                return status.msg;
            }
        }
        return "";
    }
}
