package com.lanbevel.sxaiglasses.core.runtime;

public interface TotalDataSizeFilter {

    void registerCmd(int cmdId, int dataSize);

    /**
     * Looked up by cmd id; defaultSize is returned when no size is registered for it.
     */
    int getTotalDataSize(int cmdId, int defaultSize);
}
