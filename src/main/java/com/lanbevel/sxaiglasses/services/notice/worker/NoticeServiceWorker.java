/*
 * Builds the outgoing requests of the notice service: each sending method encodes its arguments
 * into a byte payload and passes it, with a NoticeCmdEnum id, to the inherited createRequest. The
 * notice push packs length-prefixed fields in a fixed order. Removal and the per-app switch send
 * comma-joined text, and the icon resync sends a length prefix, the app name, then raw icon bytes.
 * subscribeResyncAppIcon listens on the same command id that resyncAppIconData sends on.
 */
package com.lanbevel.sxaiglasses.services.notice.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.notice.data.NoticeCmdEnum;

import java.nio.ByteOrder;

import pritatix.ByteConverter;

import notification.NotificationListenerHelper;

/**
 * @Description 消息提醒服务工作类
 */
public class NoticeServiceWorker extends BaseServiceWorker {

    /**
     * 跳转到开启消息通知服务
     */
    public void jumpToEnableNoticeListenerService() {
        NotificationListenerHelper.ensureListenerEnabled();
    }

    /**
     * 将接收到通知发送给眼镜端
     * <p>
     * 数据格式如下：
     * id长度占1个字节，之后为id对应的具体值
     * title长度占1个字节，之后为title对应的具体值
     * appName长度占1个字节，之后为appName对应的具体值
     * summary长度占1个字节，之后为summary对应的具体值
     * content长度占2个字节，之后为content对应的具体值
     * 消息类型占1个字节，固定为8
     * 消息发送时间
     * 图标不为空时，最后为图标长度及图标数据
     *
     * @param id          消息唯一标识
     * @param appName     Android系统下渠道包名
     * @param title       通知标题
     * @param contentText 通知内容
     * @param subText     通知摘要
     * @param postTime    消息发送日期
     * @param icon        消息渠道包应用图标数据，可以为空
     */
    public IRequest<Integer> postNoticeToGlasses(int id,
                                                 String appName,
                                                 String title,
                                                 String subText,
                                                 String contentText,
                                                 long postTime,
                                                 byte[] icon) {
        // The id is written with its real byte count in front, so it follows the same
        // length-prefix pattern as the string fields.
        byte[] idArray = ByteConverter.intToBytes(id, ByteConverter.DEFAULT_ORDER);
        // & 0xff keeps only the low byte, so one-byte prefixes hold 0 to 255; a 300-byte field
        // would be announced as 44.
        byte[] idLengArray = {(byte) (idArray.length & 0xff)};
        byte[] appNameArray = string2Bytes(appName);
        byte[] appNameLengArray = {(byte) (appNameArray.length & 0xff)};
        byte[] titleArray = string2Bytes(title);
        byte[] titleLengArray = {(byte) (titleArray.length & 0xff)};
        byte[] subTextArray = string2Bytes(subText);
        byte[] subTextLengArray = {(byte) (subTextArray.length & 0xff)};
        byte[] contentTextArray = string2Bytes(contentText);
        // Content gets a two-byte big-endian length instead of one byte, so longer bodies than the
        // other fields can be announced.
        byte[] contentTextLengthArray = ByteConverter.shortToBytes(contentTextArray.length, ByteOrder.BIG_ENDIAN);
        byte[] postTimeArray = ByteConverter.longToBytes(postTime);
        // Fixed type value 8, as the documented format requires.
        byte[] notificationTypeArray = {(byte) 8};
        byte[] data;
        // A null or empty icon is treated as absent, so the payload ends at postTime with no icon
        // length field.
        if (icon == null || icon.length == 0) {
            // Written order is id, title, appName, subText, content, type byte, postTime; title
            // goes before appName even though the parameters list appName first.
            data = ByteConverter.concat(idLengArray, idArray, titleLengArray, titleArray, appNameLengArray, appNameArray, subTextLengArray, subTextArray, contentTextLengthArray, contentTextArray, notificationTypeArray, postTimeArray);
        } else {
            // Icon length is two bytes big-endian, placed after postTime and just before the icon
            // bytes.
            byte[] iconLengArray = ByteConverter.shortToBytes(icon.length, ByteOrder.BIG_ENDIAN);
            // Same twelve parts as the no-icon branch plus the icon length and icon, giving 14
            // slots.
            byte[][] items = new byte[14][];
            items[0] = idLengArray;
            items[1] = idArray;
            items[2] = titleLengArray;
            items[3] = titleArray;
            items[4] = appNameLengArray;
            items[5] = appNameArray;
            items[6] = subTextLengArray;
            items[7] = subTextArray;
            items[8] = contentTextLengthArray;
            items[9] = contentTextArray;
            items[10] = notificationTypeArray;
            items[11] = postTimeArray;
            items[12] = iconLengArray;
            items[13] = icon;
            data = ByteConverter.concat(items);
        }
        return createRequest(NoticeCmdEnum.NOTICE_INCOME.cmdId, data);
    }

    /**
     * 移除眼镜端的消息
     *
     * @param id         消息的唯一标识
     * @param senderData 数据发送者数据
     */
    public IRequest<Integer> removeGlassesNotice(int id, String senderData) {
        // Payload is the text id,senderData; for example, id 5 and "abc" give "5,abc", and a null
        // senderData becomes the text "null".
        String contentJson = id + "," + senderData;
        byte[] bytes = string2Bytes(contentJson);
        return createRequest(NoticeCmdEnum.NOTICE_REMOVE.cmdId, bytes);
    }

    /**
     * 获取消息开关状态
     */
    public IRequest<Integer> getNoticeSwitchStatus() {
        // Query with no payload.
        return createRequest(NoticeCmdEnum.NOTICE_GET_SWITCH.cmdId, null);
    }

    /**
     * 设置眼镜消息开关
     */
    public IRequest<Integer> setNoticeSwitchStatus(int status) {
        // The status is encoded by the inherited int2Bytes before sending.
        byte[] bytes = int2Bytes(status);
        return createRequest(NoticeCmdEnum.NOTICE_SET_SWITCH.cmdId, bytes);
    }

    /**
     * 获取各渠道消息开关集合数据
     */
    public IRequest<String> getAppNoticeSwitchList() {
        return createRequest(NoticeCmdEnum.NOTICE_GET_APP_SWITCH_LIST.cmdId, null);
    }

    /**
     * 设置各渠道消息开关集合数据
     */
    public IRequest<Integer> setAppNoticeSwitch(int id, String data) {
        // Same comma-joined text layout as removal; for example, id 3 and "1" give "3,1".
        String contentText = id + "," + data;
        byte[] bytes = string2Bytes(contentText);
        return createRequest(NoticeCmdEnum.NOTICE_SET_APP_SWITCH.cmdId, bytes);
    }

    /**
     * 通知手机同步渠道icon
     *
     * @param appName 渠道包名
     * @param appIcon 图标数据
     */
    public IRequest<Integer> resyncAppIconData(String appName, byte[] appIcon) {
        byte[] btArray = string2Bytes(appName);
        // The name length goes through int2Bytes, and the width of that prefix fixes the offset at
        // which the name starts.
        byte[] btLenArray = int2Bytes(new int[]{btArray.length});
        // Buffer sized for prefix, name and icon; a null icon adds no bytes.
        byte[] data = new byte[btLenArray.length + btArray.length + (appIcon != null ? appIcon.length : 0)];
        System.arraycopy(btLenArray, 0, data, 0, btLenArray.length);
        System.arraycopy(btArray, 0, data, btLenArray.length, btArray.length);
        // The null check guards the copy; an empty icon has nothing to copy anyway.
        if (appIcon != null && appIcon.length > 0) {
            System.arraycopy(appIcon, 0, data, btLenArray.length + btArray.length, appIcon.length);
        }
        return createRequest(NoticeCmdEnum.NOTICE_RESYNC_APP_ICON.cmdId, data);
    }

    /**
     * 订阅手机重新同步渠道icon请求数据
     */
    public IRequest<String> subscribeResyncAppIcon() {
        return createSubscribeDataRequest(NoticeCmdEnum.NOTICE_RESYNC_APP_ICON.cmdId);
    }


}
