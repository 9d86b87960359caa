/*
 * SUCCESS is 0 and PARAM_ERROR is 3, so declaration order does not follow code order.
 */
package com.lanbevel.sxaiglasses.core.data;

public enum StatusEnum {
    PARAM_ERROR(3), SUCCESS(0);

    public final int status;

    StatusEnum(int status) {
        this.status = status;
    }
}
