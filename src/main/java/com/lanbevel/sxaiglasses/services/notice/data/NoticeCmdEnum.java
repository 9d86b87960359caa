/*
 * Numeric command ids for the notice service, passed by the worker to createRequest through cmdId.
 * The list jumps from 0x2002 to 0x2004, so 0x2003 has no constant.
 */
package com.lanbevel.sxaiglasses.services.notice.data;

/**
 * 消息提醒命令定义
 */
public enum NoticeCmdEnum {
    // 推送提醒消息
    NOTICE_INCOME(0x2000),
    // 移除提醒消息
    NOTICE_REMOVE(0x2001),
    // 重新同步APP渠道图标数据
    NOTICE_RESYNC_APP_ICON(0x2002),
    // 获取消息提醒开关
    NOTICE_GET_SWITCH(0x2004),
    // 设置消息提醒开关
    NOTICE_SET_SWITCH(0x2005),
    // 获取各渠道消息开关集合数据
    NOTICE_GET_APP_SWITCH_LIST(0x2006),
    // 设置各渠道消息开关
    NOTICE_SET_APP_SWITCH(0x2007);

    public final int cmdId;

    NoticeCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
