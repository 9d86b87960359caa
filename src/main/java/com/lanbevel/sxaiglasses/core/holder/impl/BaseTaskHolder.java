/*
 * Base for task holders that supplies a static helper packing a value into a typed Message on a
 * Cmd, keyed by the cmd's id. It also fixes matchVersionTaskHolder to return null so subclasses
 * cannot override it.
 */
package com.lanbevel.sxaiglasses.core.holder.impl;

import com.lanbevel.sxaiglasses.core.data.BooleanMessage;
import com.lanbevel.sxaiglasses.core.data.BytesMessage;
import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.IntMessage;
import com.lanbevel.sxaiglasses.core.data.LongMessage;
import com.lanbevel.sxaiglasses.core.data.Message;
import com.lanbevel.sxaiglasses.core.data.StringMessage;
import com.lanbevel.sxaiglasses.core.holder.ITaskHolder;

import java.io.Serializable;

public abstract class BaseTaskHolder implements ITaskHolder {

    /**
     * Wraps the given value in the message type matching its runtime type and sets it on the cmd.
     */
    public static void assignMessage(Cmd cmd, Object input) {
        int cmdId = cmd.getCmdId();
        Message message;
        // Null input still yields a plain Message carrying null, so setMessage is called in every
        // case.
        if (input == null) {
            message = new Message<>(cmdId, null);
        } else {
            if (input instanceof Integer) {
                message = new IntMessage(cmdId, (Integer) input);
            } else if (input instanceof String) {
                message = new StringMessage(cmdId, (String) input);
            } else if (input instanceof Boolean) {
                // Unboxed to a primitive; the earlier null check keeps this from throwing.
                message = new BooleanMessage(cmdId, ((Boolean) input).booleanValue());
            } else if (input instanceof Long) {
                message = new LongMessage(cmdId, (Long) input);
            } else if (input instanceof byte[]) {
                message = new BytesMessage(cmdId, (byte[]) input);
            } else {
                // Any other type, for example a Short or an int[], falls back to a generic Message
                // holding the object as is.
                message = new Message<>(cmdId, input);
            }
        }
        cmd.setMessage(message);
    }

    /**
     * Final, so no subclass can change it and the lookup always yields null here.
     */
    @Override
    public final ITaskHolder matchVersionTaskHolder(Cmd cmd) {
        return null;
    }
}
