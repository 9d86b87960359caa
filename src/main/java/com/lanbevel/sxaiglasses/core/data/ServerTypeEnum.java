/*
 * Connection kinds with explicit int values 0, 1 and 2, equal to their ordinals.
 */
package com.lanbevel.sxaiglasses.core.data;

public enum ServerTypeEnum {
    BLUETOOTH(0), SPP(1),COC(2);

    public final int value;

    ServerTypeEnum(int value) {
        this.value = value;
    }
}
