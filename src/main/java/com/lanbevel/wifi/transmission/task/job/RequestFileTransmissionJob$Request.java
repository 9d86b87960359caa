/*
 * Queued item for RequestTransmissionTask: the id of the file to request and the byte offset to
 * start from.
 */
package com.lanbevel.wifi.transmission.task.job;

import java.io.Serializable;

class RequestFileTransmissionJob$Request implements Serializable {

    long fileId;
    long startPosition;


    public RequestFileTransmissionJob$Request(long fileId, long startPosition) {
        this.fileId = fileId;
        this.startPosition = startPosition;
    }

}
