/*
 * Maps each transfer command id from CmdEnum to the decoder that parses that command's packets.
 * The map is filled once in the constructor and read with handlers.get(cmdId), which returns null
 * for any id not registered here.
 */
package dispatch;

import android.util.SparseArray;

import com.lanbevel.wifi.transmission.data.CmdEnum;

import torrezo.MediaListPacketDecoder;
import torrezo.RequestMediaListDecoder;
import torrezo.RequestTransmissionDecoder;
import torrezo.TransmissionFileDecoder;
import torrezo.TransmissionFinishDecoder;
import torrezo.TransmissionStatusDecoder;
import torrezo.TransmissionStreamDecoder;

public final class TransferDecoderSet {

    /**
     * The initial capacity is the number of CmdEnum constants. Seven ids are registered, and
     * putting a second decoder under an existing id would replace the first one.
     */
    public final SparseArray handlers = new SparseArray<>(CmdEnum.values().length);

    public TransferDecoderSet() {
        handlers.put(CmdEnum.TRANSMISSION_STATUS.cmdId, new TransmissionStatusDecoder());
        handlers.put(CmdEnum.REQUEST_TRANSMISSION_FILE.cmdId, new RequestTransmissionDecoder());
        handlers.put(CmdEnum.TRANSMISSION_FILE.cmdId, new TransmissionFileDecoder());
        handlers.put(CmdEnum.TRANSMISSION_FINISH.cmdId, new TransmissionFinishDecoder());
        handlers.put(CmdEnum.REQUEST_MEDIA_LIST.cmdId, new RequestMediaListDecoder());
        handlers.put(CmdEnum.MEDIA_LIST_INCOME.cmdId, new MediaListPacketDecoder());
        handlers.put(CmdEnum.TRANSMISSION_STREAM.cmdId, new TransmissionStreamDecoder());
    }
}
