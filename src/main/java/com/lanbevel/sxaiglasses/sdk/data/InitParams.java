/*
 * Carries the SDK start-up settings (log switch, interceptors, glasses type and custom UUIDs) and
 * can only be created through the nested Builder. The private constructor copies the builder's
 * four fields once, at build(). The interceptor list is passed over by reference, not copied, so
 * interceptors added to the same Builder after build() also show up in instances built earlier.
 */
package com.lanbevel.sxaiglasses.sdk.data;

import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.GlassesUuidInfo;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InitParams implements Serializable {

    private boolean enableLog;

    /**
     * Null when no interceptor was added, because Builder creates its list lazily; callers of
     * getInterceptors must handle null.
     */
    private List<IInterceptor> interceptors;

    private GlassesTypeEnum glassesType;

    private GlassesUuidInfo uuidInfo;

    private InitParams(Builder builder) {
        enableLog = builder.enableLog;
        interceptors = builder.interceptors;
        glassesType = builder.glassesType;
        uuidInfo = builder.uuidInfo;
    }

    public GlassesTypeEnum getGlassesType() {
        return glassesType;
    }

    public List<IInterceptor> getInterceptors() {
        return interceptors;
    }

    public GlassesUuidInfo getUuidInfo() {
        return uuidInfo;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public static class Builder implements Serializable {

        /**
         * Logging is on unless setLogEnable(false) is called, while the other fields start as
         * null.
         */
        private boolean enableLog = true;

        private List<IInterceptor> interceptors;

        private GlassesTypeEnum glassesType;

        private GlassesUuidInfo uuidInfo;

        public Builder addInterceptor(IInterceptor interceptor) {
            // The list is created on the first add, so a Builder with no interceptors yields null
            // rather than an empty list.
            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }

            interceptors.add(interceptor);
            return this;
        }

        public InitParams build() {
            return new InitParams(this);
        }

        public Builder customizeUUID(GlassesUuidInfo uuidInfo) {
            this.uuidInfo = uuidInfo;
            return this;
        }

        public Builder setGlassesType(GlassesTypeEnum glassesType) {
            this.glassesType = glassesType;
            return this;
        }

        public Builder setLogEnable(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }
    }

}
