/*
 * Sends one request for a page of the peer's media list through TransmissionChannel.INSTANCE. The
 * page number and page size are passed as shorts and go into a RequestMediaListPacket tagged with
 * the REQUEST_MEDIA_LIST command id; the task does nothing else.
 */
package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestMediaListPacket;

import obdatec.TransmissionChannel;

public final class RequestMediaListTask implements Runnable {

    public final short page;
    public final short pageSize;


    public RequestMediaListTask(short page, short pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }


    @Override
    public final void run() {
        Packet requestMediaListPacket = new RequestMediaListPacket(page, pageSize);
        requestMediaListPacket.setCmdId(CmdEnum.REQUEST_MEDIA_LIST.cmdId);
        TransmissionChannel.INSTANCE
                .send(requestMediaListPacket);
    }

}
