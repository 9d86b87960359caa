// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.AuthRegisterViewConfig).
package com.mobile.auth.gatewayauth;

import android.view.View;

/** A view the app adds to the auth page, the part of the page it goes in, and its click handler. */
public class AuthRegisterViewConfig {
    public interface RootViewId {
        int ROOT_VIEW_ID_TITLE_BAR = 0;
        int ROOT_VIEW_ID_BODY = 1;
    }

    public final View view;
    public final int rootViewId;
    public final CustomInterface customInterface;

    AuthRegisterViewConfig(Builder builder) {
        view = builder.view;
        rootViewId = builder.rootViewId;
        customInterface = builder.customInterface;
    }

    public static class Builder {
        private View view;
        private int rootViewId;
        private CustomInterface customInterface;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            this.rootViewId = rootViewId;
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            this.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(this);
        }
    }
}
