/*
 * Message subtype carrying a byte array payload alongside its command id.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class BytesMessage extends Message<byte[]> implements Serializable {
    public BytesMessage(int cmdId, byte[] data) {
        super(cmdId, data);
    }
}
