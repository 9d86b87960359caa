package com.lanbevel.sxaiglasses.services.debug.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

/**
 * Answer to QUERY_CONFIG_PARAM: one key and its value.
 */
public class ConfigParamMessage extends Message<ConfigParamMessage.ConfigParam> {
    public ConfigParamMessage(int cmdId, ConfigParam data) {
        super(cmdId, data);
    }

    public static class ConfigParam implements Serializable {
        public final String key;
        public final String value;

        public ConfigParam(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
