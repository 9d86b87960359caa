/*
 * Turns one Cmd into a list of byte arrays for sending.
 */
package com.lanbevel.sxaiglasses.looper.encoder;

import com.lanbevel.sxaiglasses.core.data.Cmd;

import java.util.List;

public interface IEncoder {
    List<byte[]> encode(Cmd cmd);
}
