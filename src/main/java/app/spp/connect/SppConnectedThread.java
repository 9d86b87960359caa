/*
 * Owns a connected SPP socket, writing outgoing bytes and, on its own thread, reading incoming
 * bytes and cutting them into whole packets. run reads chunks of up to 1024 bytes, prepends any
 * header fragment kept in leftover, and passes them to processReceived. processReceived picks a
 * PacketHeader from the version byte and finds packet boundaries from a big-endian length field.
 * Packets split across reads wait in pendingPacket and are dropped after two idle seconds. Whole
 * packets reach the server observer through handleReceived, and when reading stops the thread
 * clears itself from SppManager and reports the disconnect.
 */
package app.spp.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.servers.spp.callback.SppConnectListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Iterator;

import connection.ConnectionFactory;
import manager.SppManager;
import app.packet.PacketHeader;
import observer.ServerObserverManager;
import pritatix.ByteConverter;
import pritatix.HeaderUtil;
import pritatix.LogUtil;

/**
 * SPP 连接建立后的数据收发线程
 */
public final class SppConnectedThread extends Thread {

    public final BluetoothSocket socket;
    public final BluetoothDevice device;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    /**
     * Volatile because cancel() may set it from another thread while the read loop polls it.
     */
    public volatile boolean cancelled = false;
    
    // 半包粘包处理用的状态字段
    public byte[] pendingPacket = null; // 存放残留半包数据
    public int remainingLength = 0;     // 残留半包还差多少字节才能拼成完整包
    /**
     * Starts at 0, so the first read always passes the two-second check; it is refreshed on each
     * read and whenever a new partial packet is stored.
     */
    public long lastReceiveTime = 0L;   // 记录最后一次接收数据的时间戳（用于超时丢弃半包）
    public byte[] leftover = null;      // 不足一个包头的剩余字节，下次读取时与新数据拼接
    // 期望的包头长度，每解析出一个包头后更新为该包头长度
    public int expectedHeaderLength = 16;

    /**
     * Stream errors are only logged here; a null input stream later makes run cancel itself, and a
     * null output stream makes send return false.
     */
    public SppConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
        this.socket = socket;
        this.device = device;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (Exception e) {
            LogUtil.logError("spp get is and os error:" + e.getMessage());
        }
        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * Returns false without throwing when the socket is down, the output stream is missing or the
     * write fails; the observer hears of success only after flush.
     */
    public final boolean send(byte[] buffer) {
        try {
            if (socket != null && socket.isConnected() && outputStream != null) {
                // Locking on the thread object keeps writes from several callers from interleaving
                // on the stream.
                synchronized (this) {
                    outputStream.write(buffer);
                    outputStream.flush();
                }
                ServerObserverManager.INSTANCE.notifySendSuccess(ServerTypeEnum.SPP.value);
                return true;
            } else {
                LogUtil.logError("spp send msg fail:socket is null or not connected or os is null");
                return false;
            }
        } catch (Exception e) {
            LogUtil.logError("spp send msg error:" + e.getMessage());
            return false;
        }
    }

    public void run() {
        if (socket != null && device != null) {
            // Ends when cancel() sets the flag, the socket reports disconnected, or a read error
            // sets cancelled.
            while (!this.cancelled && this.socket.isConnected()) {
                try {
                    InputStream is = this.inputStream;
                    if (is != null) {
                        byte[] temp = new byte[1024];
                        // Blocks until data arrives; a return of -1 is not greater than zero, so
                        // nothing is processed and the loop reads again.
                        int length = is.read(temp);

                        if (length > 0) {
                            LogUtil.logError("spp read size=" + length + ", buffer size=1024");

                            byte[] tempNew = temp;
                            // 复制读取到的数据
                            if (length != temp.length) {
                                tempNew = new byte[length];
                                System.arraycopy(temp, 0, tempNew, 0, length);
                            }
                            // 如果上次处理后还有不足一个包头的剩余数据，将其与新数据拼在一起
                            if (leftover != null) {
                                byte[] tempCombined = new byte[leftover.length + tempNew.length];
                                System.arraycopy(leftover, 0, tempCombined, 0, leftover.length);
                                System.arraycopy(tempNew, 0, tempCombined, leftover.length, tempNew.length);
                                tempNew = tempCombined;
                                leftover = null;
                            }

                            // 超过 2 秒未收到数据，丢弃未拼完的半包
                            if (System.currentTimeMillis() - lastReceiveTime > 2000) {
                                pendingPacket = null;
                                remainingLength = 0;
                            }
                            lastReceiveTime = System.currentTimeMillis();
                            
                            processReceived(tempNew);
                        }
                    } else {
                        // 没有输入流时直接结束线程
                        cancel();
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.logError("spp read msg error:" + e.getMessage());
                    // Only an IOException or a closed-socket message ends the loop; other
                    // exceptions are logged and reading continues.
                    this.cancelled = e instanceof IOException || (e.getMessage() != null && e.getMessage().contains("bt socket closed"));
                }
            }
        } else {
            LogUtil.logError("spp receive msg error:socket or device is null");
            return;
        }
        // Reached whenever the loop ends; the early return above skips this cleanup.
        SppManager m = SppManager.getInstance();
        m.connectingThread = null;
        m.connectedThread = null;
        // Listeners hear disconnect only if SppConnectThread had marked the connection up;
        // resetting the flag keeps the report to one.
        if (m.connected) {
            m.connected = false;
            BluetoothDevice d = this.device;
            Iterator iterator = m.listeners.iterator();

            while (iterator.hasNext()) {
                SppConnectListener listener = (SppConnectListener) iterator.next();
                listener.disconnect(d);
            }
            // 上报已断开状态
            ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(d == null ? "" : d.getAddress(), false, ServerTypeEnum.SPP.value);
        }
    }

    // 从 data 的 offset 处按包头描述读取 payload 长度，数据不足时返回 0
    public static int readPayloadLength(byte[] data, int offset, PacketHeader header) {
        // The length field sits after the magic, version, type, id, checksum and size fields and
        // is reservedLength bytes wide. Example: offset 5 with those six fields summing to 12 puts
        // it at 17, and data must hold 17 + reservedLength bytes or 0 is returned.
        int lengthOffset = offset + header.magicLength + header.versionLength + header.typeLength
                + header.idLength + header.checksumLength + header.sizeLength;
        if (data.length < lengthOffset + header.reservedLength) {
            return 0;
        }
        byte[] tempLen = new byte[header.reservedLength];
        System.arraycopy(data, lengthOffset, tempLen, 0, header.reservedLength);
        return ByteConverter.bytesToInt(tempLen, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Closing the socket makes a read blocked in run throw, so the loop ends and runs its cleanup;
     * the buffers are cleared so no partial packet outlives the connection.
     */
    public final void cancel() {
        try {
            this.cancelled = true;
            this.interrupt();
            if (this.socket != null) {
                this.socket.close();
            }
            // 清空半包缓冲区
            this.pendingPacket = null;
            this.remainingLength = 0;
            this.leftover = null;
        } catch (Exception ignored) {
        }
    }
    
    
    // 按包头切分收到的数据，处理粘包与半包
    public final void processReceived(byte[] data) {
        // index walks data; each pass completes a pending packet, stores a short tail and returns,
        // skips one byte after an unknown header or bad length, or cuts out a whole packet.
        // Example with a 16-byte header and 100-byte payload: a 50-byte read stores 50 bytes with
        // remainingLength 66; a next read of 80 completes the 116-byte packet from its first 66
        // bytes, and the last 14, under 16, become leftover.
        int index = 0;
        int len = data.length;
        
        while (index < len) {
            if (pendingPacket != null) {
                // 当前存在跨包残留（上次被截断的半包），拼入本包首部
                int need = remainingLength;
                int available = len - index;
                // Only need bytes are taken; the rest of data stays in the loop to be parsed as
                // further packets.
                if (available >= need) {
                    byte[] piece = new byte[need];
                    System.arraycopy(data, index, piece, 0, need);
                    byte[] complete = concat(pendingPacket, piece);
                    pendingPacket = null;
                    remainingLength = 0;
                    handleReceived(complete); // 交给 handleReceived 分发
                    index += need;
                } else {
                    // 本包全塞满仍不够，继续积攒
                    byte[] chunk = new byte[available];
                    System.arraycopy(data, index, chunk, 0, available);
                    pendingPacket = concat(pendingPacket, chunk);
                    remainingLength -= available;
                    index = len;
                }
                continue;
            }

            // 没有 pending，识别新包头部
            int left = len - index;
            if (left < expectedHeaderLength) {
                // 连头部都不完整，存入 leftover 供下一次 read 进来合并
                byte[] partialHeader = new byte[len - index];
                System.arraycopy(data, index, partialHeader, 0, partialHeader.length);
                leftover = partialHeader;
                return;
            }

            // The header is read from everything left, because its real length is known only after
            // the version selects a layout.
            byte[] headBytes = new byte[left];
            System.arraycopy(data, index, headBytes, 0, left);
            PacketHeader header = ConnectionFactory.create(HeaderUtil.readVersion(headBytes));
            if (header == null) {
                // 坏头尝试跳字节
                index++;
                continue;
            }

            int headerLen = header.getTotalLength();
            // Remembered so the next short tail is judged against this layout's size instead of
            // the default 16.
            expectedHeaderLength = headerLen;

            // Possible when this layout is longer than the previously expected length; the bytes
            // are kept whole for the next read.
            if (left < headerLen) {
                byte[] partialHeader = new byte[len - index];
                System.arraycopy(data, index, partialHeader, 0, partialHeader.length);
                leftover = partialHeader;
                return;
            }

            int payloadLen = readPayloadLength(data, index, header);
            // Rejects negative lengths and any sum that would overflow int, so totalLen below
            // stays non-negative.
            if (!isValidPayloadLength(headerLen, payloadLen)) {
                // 长度字段无效，按坏头跳字节
                index++;
                continue;
            }
            int totalLen = headerLen + payloadLen;

            if (left >= totalLen) {
                // 足够组成一个完整包，立刻切出并发往后面
                byte[] fullPacket = new byte[totalLen];
                System.arraycopy(data, index, fullPacket, 0, totalLen);
                handleReceived(fullPacket);
                index += totalLen;
            } else {
                // 不够装配完整包，记住状态等待后续 read
                byte[] chunk = new byte[left];
                System.arraycopy(data, index, chunk, 0, left);
                pendingPacket = chunk;
                remainingLength = totalLen - left;
                // Starts the two-second window that run uses to discard this partial packet.
                lastReceiveTime = System.currentTimeMillis();
                return;
            }
        }
    }

    // 分发完整包；若数据中含有多个包则逐个拆分，不足一个包时暂存为半包
    public final void handleReceived(byte[] data) {
        // Calls from processReceived arrive with pendingPacket already null, so for them the
        // header branch below decides; the pending branch matters only when this method stored a
        // partial packet itself.
        if (data == null || data.length == 0) return;
        
        // 如果当前有半包
        if (pendingPacket != null) {
            // 判断新收的data是不是能把半包拼齐
            if (data.length > remainingLength) {
                byte[] part = new byte[remainingLength];
                System.arraycopy(data, 0, part, 0, remainingLength);
                byte[] combined = concat(pendingPacket, part);
                ServerObserverManager.INSTANCE.notifyReceiveMsg(device.getAddress(), combined, ServerTypeEnum.SPP.value);
                
                // 剩余的原样处理
                byte[] rest = new byte[data.length - remainingLength];
                System.arraycopy(data, remainingLength, rest, 0, rest.length);
                pendingPacket = null;
                remainingLength = 0;
                handleReceived(rest);
                return;
            } else if (data.length == remainingLength) {
                byte[] combined = concat(pendingPacket, data);
                pendingPacket = null;
                remainingLength = 0;
                ServerObserverManager.INSTANCE.notifyReceiveMsg(device.getAddress(), combined, ServerTypeEnum.SPP.value);
                return;
            } else {
                // 仍不够拼满这个包，继续积攒
                pendingPacket = concat(pendingPacket, data);
                remainingLength -= data.length;
                return;
            }
        }
        
        // 没有半包时按包头解析
        PacketHeader header = ConnectionFactory.create(HeaderUtil.readVersion(data));
        if (header == null) return;
        int headerLen = header.getTotalLength();
        if (data.length < headerLen) {
            // 太短，先存为半包
            pendingPacket = data;
            remainingLength = 0;
            lastReceiveTime = System.currentTimeMillis();
            return;
        }
        
        int payloadLen = readPayloadLength(data, 0, header);
        if (!isValidPayloadLength(headerLen, payloadLen)) return;
        int expectedTotal = headerLen + payloadLen;
        
        // Example: header 16 and payload 20 give 36; a 50-byte array dispatches bytes 0 to 35 and
        // recurses on the last 14.
        if (data.length > expectedTotal) {
            byte[] validPart = new byte[expectedTotal];
            System.arraycopy(data, 0, validPart, 0, expectedTotal);
            ServerObserverManager.INSTANCE.notifyReceiveMsg(device.getAddress(), validPart, ServerTypeEnum.SPP.value);
            
            byte[] rest = new byte[data.length - expectedTotal];
            System.arraycopy(data, expectedTotal, rest, 0, rest.length);
            handleReceived(rest);
        } else if (data.length == expectedTotal) {
            ServerObserverManager.INSTANCE.notifyReceiveMsg(device.getAddress(), data, ServerTypeEnum.SPP.value);
        } else {
            // data.length < expectedTotal
            pendingPacket = data;
            remainingLength = expectedTotal - data.length;
            lastReceiveTime = System.currentTimeMillis();
        }
    }

    /**
     * True when both lengths are non-negative and their sum fits in an int; header 16 with payload
     * Integer.MAX_VALUE - 10 fails because the sum would overflow.
     */
    private static boolean isValidPayloadLength(int headerLen, int payloadLen) {
        return headerLen >= 0 && payloadLen >= 0 && payloadLen <= Integer.MAX_VALUE - headerLen;
    }

    /**
     * When one side is null the other array itself is returned, not a copy, so the result may
     * share storage with an argument.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) return b;
        if (b == null) return a;
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
