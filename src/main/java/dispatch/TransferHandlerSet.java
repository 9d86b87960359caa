/*
 * Maps each transfer command id to the handler that acts on that command once it is decoded. It
 * mirrors the decoder and writer sets key for key, so all three can be looked up with the same
 * cmdId.
 */
package dispatch;

import android.util.SparseArray;

import com.lanbevel.wifi.transmission.data.CmdEnum;

import valdania.RequestMediaListHandler;
import valdania.RequestTransmissionHandler;
import valdania.TransmissionFileHandler;
import valdania.TransmissionFinishHandler;
import valdania.TransmissionMediaListHandler;
import valdania.TransmissionStatusHandler;
import valdania.TransmissionStreamHandler;

public final class TransferHandlerSet {

    public final SparseArray handlers = new SparseArray<>(CmdEnum.values().length);

    /**
     * The insertion order differs from the decoder and writer sets. This has no effect, because
     * SparseArray keeps its keys sorted and lookup depends only on the id.
     */
    public TransferHandlerSet() {
        handlers.put(CmdEnum.TRANSMISSION_STATUS.cmdId, new TransmissionStatusHandler());
        handlers.put(CmdEnum.TRANSMISSION_FILE.cmdId, new TransmissionFileHandler());
        handlers.put(CmdEnum.REQUEST_TRANSMISSION_FILE.cmdId, new RequestTransmissionHandler());
        handlers.put(CmdEnum.TRANSMISSION_FINISH.cmdId, new TransmissionFinishHandler());
        handlers.put(CmdEnum.REQUEST_MEDIA_LIST.cmdId, new RequestMediaListHandler());
        handlers.put(CmdEnum.MEDIA_LIST_INCOME.cmdId, new TransmissionMediaListHandler());
        handlers.put(CmdEnum.TRANSMISSION_STREAM.cmdId, new TransmissionStreamHandler());
    }
}
