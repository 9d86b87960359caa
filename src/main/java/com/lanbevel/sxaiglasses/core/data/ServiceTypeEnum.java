/*
 * Service categories with explicit int values 0 through 13; each value equals its constant's
 * ordinal, but value is the field to read.
 */
package com.lanbevel.sxaiglasses.core.data;

public enum ServiceTypeEnum {
    GLASSES(0), SETTING(1), TOUCH(2), VOICE(3), MEDIA(4), LED(5),STORAGE(6),AI(7),NOTICE(8),USER(9),MSG_TRANSMISSION(10),MEDIA_TRANSMISSION(11),BLUETOOTH(12),DEBUG(13);

    public final int value;

    ServiceTypeEnum(int value) {
        this.value = value;
    }
}
