/*
 * Holds the protocol version, a non-final static int set to 2 that code can reassign.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class SxConstants implements Serializable {
    /**
     * 协议版本号
     */
    public static int PROTOCOL_VERSION_CODE = 2;
}
