/*
 * Message subtype carrying a String payload alongside its command id.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class StringMessage extends Message<String> implements Serializable {
    public StringMessage(int cmdId, String data) {
        super(cmdId, data);
    }
}
