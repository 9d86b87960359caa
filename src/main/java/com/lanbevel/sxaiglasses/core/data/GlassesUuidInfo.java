/*
 * Immutable bundle of connection identifiers: service, write and read UUID strings, an SPP UUID
 * string and an integer PSM.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class GlassesUuidInfo implements Serializable {
    private final String serviceUuid;
    private final String writeUuid;
    private final String readUuid;
    private final String sppUuid;
    private final int psm;

    /**
     * Arguments go in the order service, write, read, SPP, then psm; the four String parameters
     * are easy to swap, and none is checked here.
     */
    public GlassesUuidInfo(String serviceUuid, String writeUuid, String readUuid, String sppUuid, int psm) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.readUuid = readUuid;
        this.sppUuid = sppUuid;
        this.psm = psm;
    }

    public int getPsm() {
        return psm;
    }

    public String getReadUuid() {
        return readUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getSppUuid() {
        return sppUuid;
    }

    public String getWriteUuid() {
        return writeUuid;
    }
}
