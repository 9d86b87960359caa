/*
 * Serializes a Packet into a frame: the Protocol.BT_PREFIX marker, a version byte of 0 and the int
 * command id, then whatever the writer registered for that command id appends. A 4-byte checksum
 * over all bytes after the version byte closes the frame. Encode time is logged on success, and an
 * exception is reported to every registered transmission listener as an encode error.
 */
package ixmenia;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import obdatec.TransmissionListenerHolder;
import common.ChecksumUtil;
import dispatch.TransferWriterSet;
import weltetec.PacketWriter;
import welrovik.Protocol;
import welrovik.WifiLogger;

public final class PacketEncoder extends MessageToByteEncoder<Object> {

  public final TransferWriterSet handlers = new TransferWriterSet();

  @Override
  public final void encode(ChannelHandlerContext context, Object msg, ByteBuf buffer) {
    // The cast is outside the try, so a message that is not a Packet throws out of encode rather
    // than reaching the listeners.
    Packet packet = (Packet) msg;
    try {
      var encodeStart = System.currentTimeMillis();
      // checksum starts after the header and the version byte
      var checkStart = buffer.writerIndex() + 3;
      var cmdId = packet.getCmdId();
      buffer.writeBytes(Protocol.BT_PREFIX);
      buffer.writeByte(0);
      buffer.writeInt(cmdId);
      PacketWriter writer = (PacketWriter) handlers.handlers.get(packet.getCmdId());
      if (writer != null) {
        writer.write(buffer, packet);
      }
      // Example: if the writer appends 9 bytes, the checksum covers 13 bytes, the 4-byte command
      // id plus those 9.
      var calcCrcLength = buffer.writerIndex() - checkStart;
      var checksum = ChecksumUtil.calculate(buffer, checkStart, calcCrcLength);
      buffer.writeInt(checksum);
      var message =
          "encode time = " + (System.currentTimeMillis() - encodeStart)
              + ", length = " + calcCrcLength;
      Log.v("WifiTransmission", message);
      WifiLogger.log("INFO", message);
    } catch (Exception e) {
      // Bytes already written before the failure are not rolled back here.
      var code = ErrorCode.ENCODE_ERROR;
      var errorMessage = e.getMessage();
      for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
        listener.onError(code, errorMessage);
      }
    }
  }
}
