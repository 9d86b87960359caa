/*
 * Decodes config parameter replies. A query reply is UTF-8 text split into a key and value,
 * wrapped in a ConfigParamMessage. Any other reply becomes a boolean success flag.
 */
package com.lanbevel.sxaiglasses.services.debug.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.data.ConfigParamMessage;
import com.lanbevel.sxaiglasses.services.debug.data.DebugCmdEnum;

import kotlin.text.Charsets;

public class ConfigParamTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        if(cmd.getCmdId() == DebugCmdEnum.QUERY_CONFIG_PARAM.cmdId) {
            byte[] data = cmd.getData();
            String content = new String(data, Charsets.UTF_8);
            String key, value;
            // An empty payload skips splitting and gives an empty key and value.
            if(content.isEmpty()) {
                key = "";
                value = "";
            } else {
                // Splits on every comma: "volume,5" gives key "volume" and value "5", "a,b,c"
                // drops "c", and a lone "a" leaves the value empty.
                final String[] configParams = content.split(",");
                key = configParams.length > 0 ? configParams[0] : "";
                value = configParams.length > 1 ? configParams[1] : "";
            }
            ConfigParamMessage.ConfigParam configParam = new ConfigParamMessage.ConfigParam(key, value);
            cmd.setMessage(new ConfigParamMessage(cmd.getCmdId(), configParam));
        } else {
            // True only when the first byte is 0x00.
            boolean bRet = cmd.getData()[0] == 0x00;
            BaseTaskHolder.assignMessage(cmd, bRet);
        }
    }
}
