/*
 * Builds touch requests. The shooting-button getter sends no payload, the setter encodes its int
 * with int2Bytes, and the touch-event method creates a subscription request instead of a one-shot
 * request.
 */
package com.lanbevel.sxaiglasses.services.touch.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.touch.data.TouchCmdEnum;

public class TouchServiceWorker extends BaseServiceWorker {
    public IRequest<Integer> getShootingButtonEvent() {
        return createRequest(TouchCmdEnum.GET_SHOOTING_BUTTON_EVENT.cmdId, null);
    }

    public IRequest<Integer> setShootingButtonEvent(int event) {
        return createRequest(TouchCmdEnum.SET_SHOOTING_BUTTON_EVENT.cmdId, int2Bytes(event));
    }

    public IRequest<Integer> subscribeTouchEvent() {
        return createSubscribeDataRequest(TouchCmdEnum.NOTICE_PHONE_TOUCH_EVENT.cmdId);
    }
}
