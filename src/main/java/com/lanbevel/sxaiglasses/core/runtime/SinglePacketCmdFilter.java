/*
 * Registry of cmd ids flagged single-packet, with a membership query.
 */
package com.lanbevel.sxaiglasses.core.runtime;

public interface SinglePacketCmdFilter {

    void registerCmd(int cmdId);

    boolean isSinglePacketCmd(int cmdId);
}
