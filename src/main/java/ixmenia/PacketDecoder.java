/*
 * Decodes one complete frame per call into a Packet. It treats everything from the reader index to
 * the writer index as a single frame whose last 4 bytes are the checksum. It reads the marker,
 * version, command id and data length, then lets the decoder registered for the command id build
 * the payload packet. The checksum is computed over the bytes after the version byte and before
 * the trailer, and a match is recorded on the packet. Exceptions are passed to every registered
 * transmission listener as a decode error.
 */
package ixmenia;

import android.util.Log;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import obdatec.TransmissionListenerHolder;
import common.ChecksumUtil;
import dispatch.TransferDecoderSet;
import welrovik.Protocol;
import welrovik.WifiLogger;

public final class PacketDecoder extends ByteToMessageDecoder {

  /**
   * Per-command payload decoders keyed by command id; an id without an entry produces a Packet
   * holding only the head fields.
   */
  public final TransferDecoderSet handlers = new TransferDecoderSet();

  @Override
  public final void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> list) {
    var decodeStart = System.currentTimeMillis();
    try {
      // checksum covers the bytes between the version byte and the trailing checksum
      var checkStart = buffer.readerIndex() + 3;
      // Uses writerIndex rather than the parsed length, so the buffer must hold exactly one frame;
      // e.g. a 20-byte buffer gives a checksum length of 20 - 3 - 4 = 13.
      var calcCrcLength = buffer.writerIndex() - checkStart - 4;
      var checksum = ChecksumUtil.calculate(buffer, checkStart, calcCrcLength);

      final var packet = new Packet();
      var headerBytes = new byte[Protocol.BT_PREFIX.length];
      buffer.readBytes(headerBytes);
      var version = buffer.readByte();
      var cmdId = buffer.readInt();
      var dataLength = buffer.readInt();
      packet.setHeaders(headerBytes);
      packet.setVersion(version);
      packet.setCmdId(cmdId);
      packet.setDataLength(dataLength);

      final var packetReader = (torrezo.PacketDecoder) handlers.handlers.get(packet.getCmdId());
      var finalPacket = (packetReader == null) ? null : packetReader.decode(buffer);
      if (finalPacket != null) {
        finalPacket.setHeaders(packet.getHeaders());
        finalPacket.setVersion(packet.getVersion());
        finalPacket.setCmdId(packet.getCmdId());
        finalPacket.setDataLength(packet.getDataLength());
      } else {
        finalPacket = packet;
      }

      // Discards whatever the command decoder left unread so that the last 4 bytes can be read as
      // the trailer, which leaves the buffer fully consumed on success.
      buffer.skipBytes(buffer.readableBytes() - 4);
      var crc = buffer.readInt();
      // On a mismatch the packet is still added to the output, just without the crc field set.
      if (checksum == crc) {
        finalPacket.setCrc8(crc);
      }
      list.add(finalPacket);
      var message =
              "decode time = " + (System.currentTimeMillis() - decodeStart)
                      + ", length = " + calcCrcLength;
      Log.v("WifiTransmission", message);
      WifiLogger.log("INFO", message);
    } catch (Exception e) {
      var code = ErrorCode.DECODE_ERROR;
      var errorMessage = e.getMessage();
      for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
        listener.onError(code, errorMessage);
      }
    }
  }
}
