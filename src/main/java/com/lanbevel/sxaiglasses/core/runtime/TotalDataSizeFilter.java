package com.lanbevel.sxaiglasses.core.runtime;

public interface TotalDataSizeFilter {

    void registerCmd(int cmdId, int dataSize);

    /**
     * Looked up by cmd id together with the current sequence number.
     */
    int getTotalDataSize(int cmdId, int currSn);
}
