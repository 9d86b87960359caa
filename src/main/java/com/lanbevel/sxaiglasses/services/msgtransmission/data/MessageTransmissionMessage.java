/*
 * Wraps incoming message bytes as a String payload decoded as UTF-8. Malformed byte sequences
 * become replacement characters rather than errors, and a null array throws NullPointerException.
 */
package com.lanbevel.sxaiglasses.services.msgtransmission.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class MessageTransmissionMessage extends Message<String> implements Serializable {

    public MessageTransmissionMessage(int cmdId, byte[] src) {
        super(cmdId, new String(src, StandardCharsets.UTF_8));
    }
}
