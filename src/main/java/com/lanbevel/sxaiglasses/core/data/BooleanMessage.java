/*
 * Message subtype whose payload is a boolean, boxed to Boolean when passed to the superclass
 * constructor.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class BooleanMessage extends Message<Boolean> implements Serializable {

    public BooleanMessage(int cmdId, boolean data) {
        super(cmdId, data);
    }
}
