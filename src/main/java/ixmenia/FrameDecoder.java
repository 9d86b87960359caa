/*
 * Splits a byte stream into frames and turns each one into a Packet. It scans for the two-byte
 * Protocol.BT_PREFIX marker and reads an 11-byte head: the marker, a version byte, an int command
 * id and an int data length. Once the data and a 4-byte checksum trailer are also buffered, it
 * cuts the whole frame out as a retained slice. The head fields fill a base Packet, and the
 * decoder registered in handlers for the command id may build a richer packet from the bytes that
 * follow. A checksum over the bytes from the command id up to the trailer is compared with the
 * trailer before the packet is added to the output. Any exception is reported to every registered
 * transmission listener instead.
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

public final class FrameDecoder extends ByteToMessageDecoder {

  /**
   * Registry of per-command payload decoders, looked up by command id; an id with no entry yields
   * the base Packet with only the head fields set.
   */
  public final TransferDecoderSet handlers = new TransferDecoderSet();

  @Override
  public final void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> list) {
    // Set only when a whole frame is buffered; it stays null when more bytes are needed, so the
    // call produces nothing and waits for the next read.
    ByteBuf frameSlice = null;
    while (true) {
      if (buffer.readableBytes() < 2) {
        break;
      }
      // find the first position of the two header bytes
      var header = Protocol.BT_PREFIX;
      var startIdx = buffer.readerIndex();
      while (true) {
        // Stops when fewer than two bytes remain from startIdx, since a match needs both marker
        // bytes.
        if (startIdx > buffer.writerIndex() - 2) {
          startIdx = -1;
          break;
        }
        if (buffer.getByte(startIdx) == header[0] && buffer.getByte(startIdx + 1) == header[1]) {
          break;
        }
        startIdx++;
      }
      if (startIdx < 0) {
        // With no marker found, all but the last byte are dropped, because that byte may be the
        // first half of a marker split across reads; e.g. 10 readable bytes with no match leave 1.
        var skipLength = buffer.readableBytes() - 1;
        if (skipLength > 0) {
          buffer.skipBytes(skipLength);
        }
        break;
      } else {
        buffer.readerIndex(startIdx);
        // header, version, cmd id and data length take 11 bytes
        if (buffer.readableBytes() < 11) {
          break;
        }
        var dataLength = buffer.getInt(buffer.readerIndex() + 7);
        // A negative length, or one whose total would overflow int, is treated as a false marker:
        // the two marker bytes are skipped and the scan restarts.
        if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 15) {
          buffer.skipBytes(2);
          continue;
        }
        // 11 bytes of head plus 4 bytes of checksum
        var packetLength = dataLength + 15;
        // Example: a data length of 5 needs 20 readable bytes; with fewer, the reader stays on the
        // marker so the frame is retried after more data arrives.
        if (buffer.readableBytes() < packetLength) {
          break;
        }
        // The retained slice shares the buffer's memory and holds a reference, which the finally
        // below releases; skipping past the frame leaves any following frame for a later call.
        frameSlice = buffer.retainedSlice(startIdx, packetLength);
        buffer.skipBytes(packetLength);
        break;
      }
    }

    if (frameSlice != null) {
      var decodeStart = System.currentTimeMillis();
      try {
        // checksum covers the bytes between the version byte and the trailing checksum
        var checkStart = frameSlice.readerIndex() + 3;
        // The slice starts at index 0, so for a 20-byte frame the checksum covers 20 - 3 - 4 = 13
        // bytes: the command id, the data length and 5 data bytes.
        var calcCrcLength = frameSlice.readableBytes() - checkStart - 4;
        var checksum = ChecksumUtil.calculate(frameSlice, checkStart, calcCrcLength);

        final var packet = new Packet();
        var headerBytes = new byte[Protocol.BT_PREFIX.length];
        frameSlice.readBytes(headerBytes);
        var version = frameSlice.readByte();
        var cmdId = frameSlice.readInt();
        var dataLength = frameSlice.readInt();
        packet.setHeaders(headerBytes);
        packet.setVersion(version);
        packet.setCmdId(cmdId);
        packet.setDataLength(dataLength);

        final var packetReader = (torrezo.PacketDecoder) handlers.handlers.get(packet.getCmdId());
        var finalPacket = (packetReader == null) ? null : packetReader.decode(frameSlice);
        if (finalPacket != null) {
          finalPacket.setHeaders(packet.getHeaders());
          finalPacket.setVersion(packet.getVersion());
          finalPacket.setCmdId(packet.getCmdId());
          finalPacket.setDataLength(packet.getDataLength());
        } else {
          finalPacket = packet;
        }

        // Jumps to the trailer however much the command decoder consumed, as long as it did not
        // read into the last 4 bytes.
        frameSlice.skipBytes(frameSlice.readableBytes() - 4);
        var crc = frameSlice.readInt();
        // On a mismatch the packet is still emitted, just without the crc field set.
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
        // Nothing is added to the output for a failing frame, but its bytes were already skipped
        // from the input, so the next call starts after it.
        var code = ErrorCode.DECODE_ERROR;
        var errorMessage = e.getMessage();
        for (ITransmissionListener listener : TransmissionListenerHolder.listeners) {
          listener.onError(code, errorMessage);
        }
      } finally {
        frameSlice.release();
      }
    }
  }
}
