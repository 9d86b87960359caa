/*
 * Carries a token, a packet index and a list of raw byte packets.
 */
package com.lanbevel.sxaiglasses.interceptor.data;

import java.io.Serializable;
import java.util.List;

public class MsgPacketsData implements Serializable {
    public int packetIndex;

    public String token;

    public List<byte[]> packetData;
}
