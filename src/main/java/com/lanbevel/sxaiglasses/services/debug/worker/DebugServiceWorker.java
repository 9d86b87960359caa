/*
 * Builds debug requests from DebugCmdEnum ids through BaseServiceWorker helpers, and the matching
 * holders decode the replies. The speed test reuses one id across three builders: createRequest,
 * createRequestCoc and createRequestSpp. It can also send a 100 KiB patterned buffer. A config
 * setting goes out as one "key,value" string.
 */
package com.lanbevel.sxaiglasses.services.debug.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.debug.data.ConfigParamMessage;
import com.lanbevel.sxaiglasses.services.debug.data.DebugCmdEnum;

public class DebugServiceWorker extends BaseServiceWorker {
    public IRequest<Integer> simulateEvent(int eventId) {
        return createRequest(DebugCmdEnum.SIMULATE_EVENT.cmdId,
                int2Bytes(eventId));
    }

    public IRequest<String> getGlassesAllStatus() {
        return createRequest(DebugCmdEnum.GET_GLASSES_ALL_STATUS.cmdId, null);
    }

    public IRequest<byte []> speedTestBle() {
        return createRequest(DebugCmdEnum.SPEED_TEST.cmdId, null);
    }
    public IRequest<byte []> speedTestCoc() {
        return createRequestCoc(DebugCmdEnum.SPEED_TEST.cmdId, null);
    }
    public IRequest<byte []> speedTestSpp() {
        return createRequestSpp(DebugCmdEnum.SPEED_TEST.cmdId, null);
    }
    public IRequest<byte []> speedTestSendBle() {
        // 100*1024 is 102400 bytes, and each byte is the low 8 bits of its index, so 0x00 to 0xFF
        // repeats 400 times.
        byte [] buffer = new byte[100*1024];

        for(int i = 0; i < 100*1024; i++) {
            buffer[i] = (byte)(i & 0xff);
        }
        return createRequest(DebugCmdEnum.SPEED_TEST.cmdId, buffer);

    }

    public IRequest<byte []> getGlassesLog() {
        return createRequest(DebugCmdEnum.GET_GLASSES_LOG.cmdId, null);
    }

    // 查询配置
    public IRequest<ConfigParamMessage.ConfigParam> queryConfigParam(String key) {
        // The reply comes back as a ConfigParam that ConfigParamTaskHolder builds by splitting
        // "key,value" text.
        return createRequest(DebugCmdEnum.QUERY_CONFIG_PARAM.cmdId,
                string2Bytes(key));
    }

    // 设置配置
    public IRequest<Boolean> setConfigParam(String key, String value) {
        // "volume" and "5" become "volume,5"; a comma inside the key or value is not escaped.
        String content = key.concat(",").concat(value);
        return createRequest(DebugCmdEnum.SET_CONFIG_PARAM.cmdId,
                string2Bytes(content));
    }

    public IRequest<Integer> getBTVisibility() {
        return createRequest(DebugCmdEnum.GET_BT_VISIBILIITY.cmdId, null);
    }

    public IRequest<Integer> setBTVisibility(int visibility) {
        // The value is encoded by int2Bytes, and BTVisibilityTaskHolder reports the reply's first
        // byte as the result.
        return createRequest(DebugCmdEnum.SET_BT_VISIBILIITY.cmdId, int2Bytes(visibility));
    }
}
