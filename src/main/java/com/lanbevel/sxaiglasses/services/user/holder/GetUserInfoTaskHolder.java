/*
 * Decodes a get-user-info reply from UTF-8 text into a UserInfo and stores it on the command as a
 * UserInfoMessage.
 */
package com.lanbevel.sxaiglasses.services.user.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.user.data.UserInfoMessage;

import java.nio.charset.StandardCharsets;

public class GetUserInfoTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd requestInfo) {
        String info;
        // A null or empty payload becomes an empty string, which leaves all five fields null.
        if (null == requestInfo.getData() || requestInfo.getData().length <= 0) {
            info = "";
        } else {
            info = new String(requestInfo.getData(), StandardCharsets.UTF_8);
        }

        // Payload is comma-separated: id,token,name,phone,deviceId
        String id = null, token = null, name = null, phone = null, deviceId = null;
        if (!info.isEmpty()) {
            // Fields are filled by position, and any missing trailing fields stay null: "7,abc"
            // sets only id 7 and token abc. split drops trailing empty strings, so "7,,,," also
            // gives one element, and a comma inside a value shifts every later field.
            String[] arr = info.split(",");
            if (arr.length > 0) id = arr[0];
            if (arr.length > 1) token = arr[1];
            if (arr.length > 2) name = arr[2];
            if (arr.length > 3) phone = arr[3];
            if (arr.length > 4) deviceId = arr[4];
        }

        UserInfoMessage.UserInfo userInfo = new UserInfoMessage.UserInfo(id, token, name, phone, deviceId);
        requestInfo.setMessage(new UserInfoMessage(requestInfo.getCmdId(), userInfo));
    }
}
