/*
 * Storage command ids; each constant carries the numeric id that the worker sends and the holders
 * compare against.
 */
package com.lanbevel.sxaiglasses.services.storage.data;

public enum StorageCmdEnum {
    GET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS(0x1114),
    SET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS(0x1115),
    GET_NEW_USER_GUIDE_SWITCH_STATUS(0x1118),
    SET_NEW_USER_GUIDE_SWITCH_STATUS(0x1119),
    SET_NEW_USER_GUIDE_STEP(0x1120),
    ;

    public final int cmdId;
    StorageCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
