/*
 * Rebuilds whole framed packets from BLE fragments of any size. onDataReceived appends each
 * fragment to a growable buffer that persists between calls. It then scans that buffer for a "BT"
 * marker, asks ConnectionFactory for the header layout that matches the version byte, and reads a
 * big-endian body length. Each complete header-plus-body copy goes to the listener, while an
 * incomplete tail stays buffered for the next call. A tail left idle for more than three seconds
 * is dropped, and the method is synchronized so buffer, bufferLen and lastReceiveTime stay
 * consistent across threads.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.reassembly;

import java.nio.ByteOrder;

import app.packet.PacketHeader;

import connection.ConnectionFactory;

import pritatix.ByteConverter;

import pritatix.LogUtil;

/**
 *
 *
 * BLE 分包组包器
 * <p>BLE 传输可能导致包被拆分成多个小包，需要在此类中进行组包处理：</p>
 * <ul>
 *   <li>维护一个缓冲区来存储待处理的数封包</li>
 *   <li>根据包头中的长度字段判断是否收到完整包</li>
 *   <li>当收到完整包时，通过回调通知上层</li>
 * </ul>
 */
public final class BlePacketReassembler {

    /**
     * 组包完成回调接口
     */
    public interface OnPacketCompleteListener {
        /**
         * 当一个完整的包被解析完成时调用
         * @param packetData 完整的包数据（包含头部和数据）
         */
        void onPacketComplete(byte[] packetData);
    }

    /**
     * 分包缓冲区，用于存储从多个 BLE 包中组装的数据
     */
    public byte[] buffer = new byte[1024];

    /**
     * 分包有效数据长度，记录缓冲区中实际存储的字节数
     */
    public int bufferLen = 0;

    /**
     * 最后一次收到数据的时间戳（毫秒），用于超时检测
     */
    public long lastReceiveTime = 0;

    /**
     * 超时时间（毫秒），如果超过这个时间没有新数据，清空缓冲区
     */
    private static final long TIMEOUT_MS = 3000L; // 3秒超时


    /**
     * 接收 BLE 数据并进行分包组包处理
     * <p>处理流程：</p>
     * <ol>
     *   <li>将新收到的数据追加到缓冲区</li>
     *   <li>循环解析缓冲区中的完整包</li>
     *   <li>每收到一个完整包，通过回调返回</li>
     *   <li>删除已解析的完整包数据，保留不完整的部分</li>
     * </ol>
     * @param data 从 BLE 接收到的数据片段，可能包含不完整的包、完整包或多个包
     * @param listener 组包完成回调监听器
     */
    public final synchronized void onDataReceived(byte[] data, OnPacketCompleteListener listener) {
        if (data == null || data.length == 0) {
            return;
        }
        LogUtil.logInfo("BlePacketReassembler onDataReceived: incoming=" + data.length + " bufferLen=" + bufferLen);
        
        long now = System.currentTimeMillis();
        // The timeout only applies when bytes are already waiting, and it is measured from the
        // previous fragment. For example, a partial packet stored at t=0 followed by a fragment at
        // t=3500 ms is thrown away, and parsing restarts with the new fragment alone.
        if (bufferLen > 0 && now - lastReceiveTime > TIMEOUT_MS) {
            // 超时：清空旧的不完整数据（丢弃残缺包）
            LogUtil.logInfo("BlePacketReassembler packet timeout, discard " + bufferLen + " bytes");
            bufferLen = 0;
        }
        lastReceiveTime = now;

        int needed = bufferLen + data.length;
        // The cap is checked before any growth, so the buffer never exceeds 65536 bytes. When it
        // trips, the incoming fragment is lost along with the old bytes.
        if (needed > 65536) {
            // 溢出：直接丢弃全部缓冲
            LogUtil.logInfo("BlePacketReassembler buffer overflow, discard all data. needed=" + needed);
            bufferLen = 0;
            return;
        }

        // 自动扩容
        if (needed > buffer.length) {
            // Capacity doubles but never goes past the cap. Example: a 1024-byte buffer holding
            // 900 bytes receives 300 more, so needed = 1200 and newCap = min(max(2048, 1200),
            // 65536) = 2048.
            int newCap = Math.min(Math.max(buffer.length * 2, needed), 65536);
            byte[] newBuf = new byte[newCap];
            if (bufferLen > 0) {
                // Only the valid prefix is carried over; bytes past bufferLen are stale.
                System.arraycopy(buffer, 0, newBuf, 0, bufferLen);
            }
            buffer = newBuf;
        }

        // 将新数据追加到缓冲区
        System.arraycopy(data, 0, buffer, bufferLen, data.length);
        bufferLen += data.length;
        LogUtil.logInfo("BlePacketReassembler buffer after append: bufferLen=" + bufferLen);
        

        // 循环解析出可能存在的多个完整包
        int processed = 0;
        // processed is the offset of the first unparsed byte. The loop only reads the buffer, so
        // consumed bytes are removed once, after the loop.
        int loopCount = 0;
        while (processed < bufferLen) {
            loopCount++;
            int remaining = bufferLen - processed;
            // Four bytes cover the two marker bytes at offsets 0 and 1 and the version byte at
            // offset 3.
            if (remaining < 4) { // 至少需要4字节才能读取魔数和版本
                LogUtil.logInfo("BlePacketReassembler waiting: remaining=" + remaining + " < 4, need more data");
                break; // 数据不足，等待更多数据
            }

            // 1) 魔数匹配（"BT"），不匹配就往后找
            if (buffer[processed] != 'B' || buffer[processed + 1] != 'T') {
                // Resynchronises one byte at a time. Junk before a marker counts as processed and
                // is dropped during compaction.
                processed++;
                continue;
            }

            // 2) 读取魔数后的协议版本字节（index 3）
            int version = buffer[processed + 3] & 0xFF;
            PacketHeader header = ConnectionFactory.create(version);
            // A null header means the version is unsupported, so the position is treated as a
            // false marker and skipped.
            if (header == null) {
                LogUtil.logInfo("BlePacketReassembler unknown protocol version=" + version + ", skip byte");
                processed++;
                continue;
            }

            // 3) 判断是否有完整包头
            int headerTotal = header.getTotalLength();
            // Breaking instead of skipping keeps a partly received header for the next fragment.
            if (remaining < headerTotal) {
                LogUtil.logInfo("BlePacketReassembler waiting: remaining=" + remaining + " < headSize=" + headerTotal);
                break; // 包头都还没收全，等待
            }

            // 4) 读取 dataLength 字段（大端）
            int dataLen = 0;
            {
                // The length field's offset is the sum of the widths of the fields placed before
                // it in the header layout.
                int offset = processed
                        + header.magicLength
                        + header.versionLength
                        + header.typeLength
                        + header.idLength
                        + header.checksumLength
                        + header.sizeLength;
                if (buffer.length >= offset + header.reservedLength) {
                    byte[] lenArr = new byte[header.reservedLength];
                    System.arraycopy(buffer, offset, lenArr, 0, header.reservedLength);
                    // Masking with 0xFFFF makes the body length unsigned, from 0 to 65535; for
                    // example, bytes 0x01 0x00 give 256. If the guard fails, dataLen stays 0 and
                    // the packet is treated as header only.
                    dataLen = ByteConverter.bytesToShort(lenArr, ByteOrder.BIG_ENDIAN) & 0xFFFF;
                }
            }

            // 5) 判断一个完整包是否收全（包头 + 数据）
            int totalLen = headerTotal + dataLen;
            if (remaining < totalLen) {
                LogUtil.logInfo("BlePacketReassembler waiting: remaining=" + remaining + " < totalSize=" + totalLen + " (head=" + headerTotal + " + body=" + dataLen + ")");
                break; // 还没收全，等待下一次数据到来
            }

            // 6) 提取完整包
            byte[] packet = new byte[totalLen];
            System.arraycopy(buffer, processed, packet, 0, totalLen);
            // The offset advances before the callback, so a listener that throws never causes the
            // same packet to be delivered again.
            processed += totalLen;

            LogUtil.logInfo("BlePacketReassembler packet complete: size=" + totalLen + " dataSize=" + dataLen);

            // 回调组包数据
            if (listener != null) {
                // Listener exceptions are logged and swallowed so later packets in the same buffer
                // are still delivered. The listener runs while this object's lock is held.
                try {
                    LogUtil.logInfo("BlePacketReassembler onPacketComplete");
                    listener.onPacketComplete(packet);
                } catch (Exception e) {
                    LogUtil.logInfo("BlePacketReassembler onPacketComplete error: " + e.getMessage());
                }
            }
        }

        // 清理已处理的数据
        if (processed > 0) {
            // Leftover bytes move to index 0. arraycopy handles the overlapping ranges correctly.
            // If nothing was consumed, the buffer is left as is.
            int leftover = bufferLen - processed;
            if (leftover > 0) {
                System.arraycopy(buffer, processed, buffer, 0, leftover);
            }
            bufferLen = leftover;
        }
        
        LogUtil.logInfo("BlePacketReassembler done: loops=" + loopCount + " processed=" + processed + " leftover=" + bufferLen);
    }
}
