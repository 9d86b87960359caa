// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.AuthUIConfig).
package com.mobile.auth.gatewayauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The look of the auth page, setting name to value. Image and animation paths name drawable and
 * anim resources of the app; colours are ARGB ints, sizes sp, offsets dp.
 */
public class AuthUIConfig {
    public final Map<String, Object> values;

    AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setPageBackgroundPath(String path) { return put("pageBackgroundPath", path); }
        public Builder setLogoImgPath(String path) { return put("logoImgPath", path); }
        public Builder setLogoHeight(int dp) { return put("logoHeight", dp); }
        public Builder setLogoWidth(int dp) { return put("logoWidth", dp); }
        public Builder setLogoOffsetY(int dp) { return put("logoOffsetY", dp); }
        public Builder setLogBtnText(String text) { return put("logBtnText", text); }
        public Builder setLogBtnBackgroundPath(String path) { return put("logBtnBackgroundPath", path); }
        public Builder setNumberColor(int color) { return put("numberColor", color); }
        public Builder setNumberSize(int sp) { return put("numberSize", sp); }
        public Builder setSwitchAccText(String text) { return put("switchAccText", text); }
        public Builder setSwitchAccTextColor(int color) { return put("switchAccTextColor", color); }
        public Builder setSloganText(String text) { return put("sloganText", text); }
        public Builder setSloganTextSize(int sp) { return put("sloganTextSize", sp); }
        public Builder setSloganTextColor(int color) { return put("sloganTextColor", color); }
        public Builder setPrivacyBefore(String text) { return put("privacyBefore", text); }
        public Builder setAppPrivacyOne(String name, String url) { return put("appPrivacyOne", new String[] {name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return put("appPrivacyTwo", new String[] {name, url}); }
        public Builder setAppPrivacyColor(int baseColor, int protocolColor) { return put("appPrivacyColor", new int[] {baseColor, protocolColor}); }
        public Builder setCheckedImgPath(String path) { return put("checkedImgPath", path); }
        public Builder setUncheckedImgPath(String path) { return put("uncheckedImgPath", path); }
        public Builder setProtocolShakePath(String animPath) { return put("protocolShakePath", animPath); }
        public Builder setWebNavColor(int color) { return put("webNavColor", color); }
        public Builder setWebNavTextColor(int color) { return put("webNavTextColor", color); }
        public Builder setNavReturnImgPath(String path) { return put("navReturnImgPath", path); }
        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { return put("authPageActIn", new String[] {enterAnim, exitAnim}); }
        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return put("authPageActOut", new String[] {enterAnim, exitAnim}); }

        public AuthUIConfig create() {
            return new AuthUIConfig(values);
        }
    }
}
