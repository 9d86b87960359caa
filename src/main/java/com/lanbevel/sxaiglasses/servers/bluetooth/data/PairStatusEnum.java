/*
 * Pairing states, each carrying a numeric status code of 0, 1 or 2.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

public enum PairStatusEnum {

    NOT_PAIR(0),

    PAIRED(1),

    PAIRING(2);

    public final int status;

    PairStatusEnum(int status) {
        this.status = status;
    }

}
