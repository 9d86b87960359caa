/*
 * Maps each transfer command id to the writer that turns an outgoing command into packet bytes. It
 * is filled in the constructor with the same seven ids as the decoder and handler sets.
 */
package dispatch;

import android.util.SparseArray;

import com.lanbevel.wifi.transmission.data.CmdEnum;

import weltetec.MediaListPacketWriter;
import weltetec.RequestMediaListPacketWriter;
import weltetec.FilePacketWriter;
import weltetec.FinishPacketWriter;
import weltetec.RequestTransmissionPacketWriter;
import weltetec.StatusPacketWriter;
import weltetec.StreamPacketWriter;

public final class TransferWriterSet {

    /**
     * Sized to the number of CmdEnum constants. Looking up an id with no writer returns null, so
     * callers must handle that case before writing.
     */
    public final SparseArray handlers = new SparseArray<>(CmdEnum.values().length);

    public TransferWriterSet() {
        handlers.put(CmdEnum.TRANSMISSION_STATUS.cmdId, new StatusPacketWriter());
        handlers.put(CmdEnum.REQUEST_TRANSMISSION_FILE.cmdId, new RequestTransmissionPacketWriter());
        handlers.put(CmdEnum.TRANSMISSION_FILE.cmdId, new FilePacketWriter());
        handlers.put(CmdEnum.TRANSMISSION_FINISH.cmdId, new FinishPacketWriter());
        handlers.put(CmdEnum.REQUEST_MEDIA_LIST.cmdId, new RequestMediaListPacketWriter());
        handlers.put(CmdEnum.MEDIA_LIST_INCOME.cmdId, new MediaListPacketWriter());
        handlers.put(CmdEnum.TRANSMISSION_STREAM.cmdId, new StreamPacketWriter());
    }
}
