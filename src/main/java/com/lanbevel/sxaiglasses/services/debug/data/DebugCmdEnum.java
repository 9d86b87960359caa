/*
 * Numeric ids of the debug commands, all inside DebugService's 0x7000 to 0x7FFF route; the speed
 * tests on every transport share SPEED_TEST.
 */
package com.lanbevel.sxaiglasses.services.debug.data;

public enum DebugCmdEnum {
    SIMULATE_EVENT(0x7000),
    GET_GLASSES_ALL_STATUS(0x7001),
    GET_GLASSES_LOG(0x7003), // 取出日志
    SPEED_TEST(0x7004), // 速度测试

    QUERY_CONFIG_PARAM(0x7005),
    SET_CONFIG_PARAM(0x7006),

    GET_BT_VISIBILIITY(0x7007),
    SET_BT_VISIBILIITY(0x7008),
    ;
    public final int cmdId;
    DebugCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
