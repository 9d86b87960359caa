/*
 * Message subtype carrying an Integer payload; being boxed, the payload may be null.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class IntMessage extends Message<Integer> implements Serializable {
    public IntMessage(int cmdId, Integer data) {
        super(cmdId, data);
    }
}
