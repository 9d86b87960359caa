/*
 * Sends a Cmd with its bytes and reports its sender type.
 */
package com.lanbevel.sxaiglasses.looper.sender;

import com.lanbevel.sxaiglasses.core.data.Cmd;

/**
 * 发送命令
 */
public interface ISender {
    boolean sendMsg(Cmd cmd, byte[] data);

    int getSenderType();
}
