/*
 * User command ids; the values skip 0x5002, so they are not contiguous.
 */
package com.lanbevel.sxaiglasses.services.user.data;

public enum UserCmdEnum {
    GET_USER_INFO(0x5000),
    SET_USER_INFO(0x5001),
    CHECK_ACCOUNT(0x5003),
    ;

    public final int cmdId;

    UserCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
