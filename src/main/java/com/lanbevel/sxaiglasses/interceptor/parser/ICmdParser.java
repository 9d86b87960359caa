package com.lanbevel.sxaiglasses.interceptor.parser;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

/**
 * 解析glasses指令
 */
public interface ICmdParser {
    /**
     * 解析字节数组转指令
     */
    Cmd parserCmd(ReceiveMsgData data);
}
