/*
 * Turns an incoming payload into a string result through ByteConverter.bytesToString. A null or
 * zero-length payload skips the conversion and assigns null instead.
 */
package com.lanbevel.sxaiglasses.services.notice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

import pritatix.ByteConverter;

/**
 * 重新同步手机渠道图标
 */
public class NoticeResyncAppIconTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        byte[] data = cmd.getData();
        BaseTaskHolder.assignMessage(cmd, data != null && data.length > 0 ? ByteConverter.bytesToString(cmd.getData()) : null);
    }
}
