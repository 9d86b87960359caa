/*
 * Builds requests for the user service by turning arguments into a command id and an optional byte
 * payload, which the base worker's createRequest wraps into a typed request. Text arguments are
 * joined with commas in a fixed field order and converted with string2Bytes, while the
 * parameterless calls send a null payload.
 */
package com.lanbevel.sxaiglasses.services.user.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.user.data.UserCmdEnum;
import com.lanbevel.sxaiglasses.services.user.data.UserInfoMessage;

public class UserServiceWorker extends BaseServiceWorker {

    public IRequest<Integer> checkAccount(String username, String password) {
        // Fields go out in the order username then password, separated by one comma, and nothing
        // escapes a comma inside a value.
        String message = username + "," + password;
        byte[] data = string2Bytes(message);

        return createRequest(UserCmdEnum.CHECK_ACCOUNT.cmdId, data);
    }

    public IRequest<UserInfoMessage.UserInfo> getUserInfo() {
        // A null payload means the command id alone carries the request.
        return createRequest(UserCmdEnum.GET_USER_INFO.cmdId, null);
    }

    public IRequest<Integer> setUserInfo(String nickname, String signature, String birthday, String gender, String height) {
        // Fields are joined in this exact order, so the receiver's split position decides each
        // field's meaning.
        String message = nickname + "," + signature + "," + birthday + "," + gender + "," + height;
        byte[] data = string2Bytes(message);

        return createRequest(UserCmdEnum.SET_USER_INFO.cmdId, data);
    }

    public IRequest<Integer> deleteUserInfo() {
        return createRequest(UserCmdEnum.SET_USER_INFO.cmdId, null);
    }
}
