/*
 * Carries decoded user details as a message: the outer class binds a command id to an immutable
 * UserInfo, and both classes implement Serializable.
 */
package com.lanbevel.sxaiglasses.services.user.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class UserInfoMessage extends Message<UserInfoMessage.UserInfo> implements Serializable {
    public UserInfoMessage(int cmdId, UserInfo data) {
        super(cmdId, data);
    }

    public static class UserInfo implements Serializable {
        private final String deviceId, id, name, phone, token;

        /**
         * The parameters come in the order id, token, name, phone, deviceId, which differs from
         * the order the fields are declared in, so callers must follow the parameter order.
         */
        public UserInfo(String id, String token, String name, String phone, String deviceId) {
            this.deviceId = deviceId;
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.token = token;
        }

        /**
         * Returns true only when both id and deviceId are null, whatever name, phone and token
         * hold; an empty payload therefore yields true.
         */
        public boolean checkIsNull() {
            return id == null && deviceId == null;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getToken() {
            return token;
        }
    }
}
