/*
 * Builds the LED requests: the two getters send only the command id with a null payload, and the
 * two setters first turn the brightness into bytes with int2Bytes. Each request is typed Integer
 * because LedSettingTaskHolder answers all four ids, the set ones included, with the first reply
 * byte as an int.
 */
package com.lanbevel.sxaiglasses.services.led.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.led.data.LedCmdEnum;

/**
 * Led服务工作者
 */
public class LedServiceWorker extends BaseServiceWorker {

    /**
     * 获取摄像头led的亮度
     *
     * @return Led亮度
     */
    public IRequest<Integer> getCameraLedLightBrightness() {
        return createRequest(LedCmdEnum.GET_CAMERA_LED_BRIGHTNESS.cmdId, null);
    }

    /**
     * 获取通知灯的亮度
     *
     * @return Led亮度
     */
    public IRequest<Integer> getNoticeLedLightBrightness() {
        return createRequest(LedCmdEnum.GET_NOTICE_LED_BRIGHTNESS.cmdId, null);
    }

    /**
     * 设置摄像头Led亮度
     *
     * @param value 亮度
     * @return Led亮度
     */
    public IRequest<Integer> setCameraLedLightBrightness(int value) {
        // Whatever int2Bytes produces is sent as is; no range check on value is done here.
        byte[] data = int2Bytes(value);
        return createRequest(LedCmdEnum.SET_CAMERA_LED_BRIGHTNESS.cmdId, data);
    }

    /**
     * 设置通知灯亮度
     *
     * @param value 亮度
     * @return Led亮度
     */
    public IRequest<Integer> setNoticeLedLightBrightness(int value) {
        byte[] data = int2Bytes(value);
        return createRequest(LedCmdEnum.SET_NOTICE_LED_BRIGHTNESS.cmdId, data);
    }

}
