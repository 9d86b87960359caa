/*
 * Message subtype carrying a Long payload, which may be null.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class LongMessage extends Message<Long> implements Serializable {
    public LongMessage(int cmdId, Long data) {
        super(cmdId, data);
    }
}
