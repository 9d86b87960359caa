/*
 * Runs the receive side of an open L2CAP channel and reassembles the byte stream into whole
 * frames. run blocks on the socket's input, joins each read with bytes left over from the previous
 * read and passes them to parseStream. parseStream finds a header through ConnectionFactory, reads
 * the body length with readLengthField and hands each complete frame to handlePacket, which
 * forwards it to ServerObserverManager. Partial frames persist across reads in pendingFrame and
 * pendingLength, and a fragment shorter than a header persists in leftover. sendMessage writes
 * from any caller, and close ends the loop, which then clears the ConnectionManager state and
 * notifies listeners.
 */
package galdevia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.servers.coc.callback.CocConnectListener;

import connection.ConnectionFactory;
import connection.ConnectionManager;
import app.packet.PacketHeader;
import pritatix.ByteConverter;
import pritatix.LogUtil;
import pritatix.HeaderUtil;
import observer.ServerObserverManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Iterator;

public final class CocReadThread extends Thread {
   public final InputStream input;
   public final OutputStream output;
   public volatile boolean stopRequested = false;
   /**
    * Start of a frame whose total length is known but whose bytes have not all arrived;
    * pendingLength counts the bytes still missing.
    */
   public byte[] pendingFrame;
   public int pendingLength = 0;
   /**
    * Time of the last read or of caching a partial frame; it starts at 0, so the first read always
    * counts as a gap longer than 2 seconds.
    */
   public long lastReceiveTime = 0L;
   /**
    * Bytes too few to hold a header, kept to be prepended to the next read.
    */
   public byte[] leftover = null;
   /**
    * Smallest byte count parseStream tries to treat as a header; it starts at 16 and afterwards
    * holds the total length of the last header found.
    */
   public int minHeaderLength = 16;
   public final BluetoothSocket socket;
   public final BluetoothDevice device;

   @Override
   public final void run() {
      if (this.socket != null && this.device != null) {
         while(true) {
            boolean stopped = this.stopRequested;
            boolean socketClosed = false;
            // Exit path for both a stop request and a dropped link. The manager's thread
            // references are always cleared, but listeners and the observer are notified only
            // while connected is still true, and the flag is reset here, so a disconnect is
            // reported once per connection.
            if (stopped || !this.socket.isConnected()) {
               BluetoothDevice disconnectedDevice = this.device;
               ConnectionManager manager = ConnectionManager.getInstance();
               manager.connectThread = null;
               manager.readThread = null;
               ConnectionManager stateManager = ConnectionManager.getInstance();
               if (stateManager.connected) {
                  stateManager.connected = false;
                  Iterator iterator = stateManager.listeners.iterator();

                  while(iterator.hasNext()) {
                     ((CocConnectListener)iterator.next()).disconnect(disconnectedDevice);
                  }

                  String mac = disconnectedDevice == null ? "" : disconnectedDevice.getAddress();
                  ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(mac, false, ServerTypeEnum.COC.value);
               }
               return;
            }

            try {
               InputStream ins = this.input;
               if (ins != null) {
                  byte[] buffer = new byte[1024];
                  // read blocks until data arrives; a result of 0 or -1 skips processing and the
                  // loop returns to the stop and connection check.
                  int size = ins.read(buffer);
                  if (size > 0) {
                     LogUtil.logInfo("coc read size=" + size + ", buffer size=1024");
                     // Trims the buffer to the bytes actually read, so a 40-byte read yields a
                     // 40-byte array and parseStream never treats unused buffer space as data.
                     if (size != 1024) {
                        byte[] result = new byte[size];
                        System.arraycopy(buffer, 0, result, 0, size);
                        buffer = result;
                     }

                     // 拼接上次未能解析的剩余数据
                     byte[] previous = this.leftover;
                     if (previous != null) {
                        byte[] merged = new byte[previous.length + buffer.length];
                        System.arraycopy(previous, 0, merged, 0, previous.length);
                        System.arraycopy(buffer, 0, merged, this.leftover.length, buffer.length);
                        this.leftover = null;
                        buffer = merged;
                     }

                     // 超过 2 秒未收到数据则丢弃未收齐的半包
                     if (System.currentTimeMillis() - this.lastReceiveTime > 2000L) {
                        this.pendingFrame = null;
                        this.pendingLength = 0;
                     }

                     this.lastReceiveTime = System.currentTimeMillis();
                     this.parseStream(buffer);
                  }
                  continue;
               }
            } catch (Exception e) {
               LogUtil.logInfo("coc read msg error:" + e.getMessage());
               // An IOException or a closed-socket message sets the stop flag so the next pass
               // takes the exit path; any other exception leaves it false and reading resumes.
               if (e instanceof IOException || (e.getMessage() != null && e.getMessage().contains("bt socket closed"))) {
                  socketClosed = true;
               }
               this.stopRequested = socketClosed;
               continue;
            }
            // Reached only when input is null; close sets the stop flag, so the next pass exits.
            this.close();
         }
      }
      LogUtil.logInfo("coc receive msg error:socket or device is null");
   }

   /**
    * Walks data from index 0, and each pass handles either the rest of a pending frame or a new
    * frame starting at index. Example with a 16-byte header and a length field of 100: a 60-byte
    * read caches 60 bytes with pendingLength 56. A following 80-byte read takes 56 bytes,
    * completes the 116-byte frame and parses the remaining 24 bytes as a new header.
    */
   public final void parseStream(byte[] data) {
      int length = data.length;
      int index = 0;
      while (index < length) {
         if (this.pendingFrame != null) {
            // 补齐上一个未收完的包
            int needed = this.pendingLength;
            int available = length - index;
            // pendingFrame is cleared before handlePacket is called, so handlePacket sees no
            // cached frame and parses the completed frame from its own header.
            if (available >= needed) {
               byte[] rest = new byte[needed];
               System.arraycopy(data, index, rest, 0, needed);
               byte[] frame = concat(this.pendingFrame, rest);
               this.pendingFrame = null;
               this.pendingLength = 0;
               this.handlePacket(frame);
               index += needed;
               continue;
            }
            // Still short, so all remaining bytes are appended and pendingLength shrinks by that
            // count.
            byte[] part = new byte[available];
            System.arraycopy(data, index, part, 0, available);
            this.pendingFrame = concat(this.pendingFrame, part);
            this.pendingLength -= available;
            index = length;
            continue;
         }
         int available = length - index;
         if (available < this.minHeaderLength) {
            // 不足一个包头，留到下次读取时拼接
            int remain = data.length - index;
            if (remain > 0) {
               System.arraycopy(data, index, this.leftover = new byte[remain], 0, remain);
               return;
            }
            break;
         }
         // The candidate copy runs to the end of data so the version reader sees every remaining
         // byte; a null header means no recognised version at this offset.
         byte[] candidate = new byte[available];
         System.arraycopy(data, index, candidate, 0, available);
         PacketHeader header = ConnectionFactory.create(HeaderUtil.readVersion(candidate));
         if (header == null) {
            // 不是有效包头，向后移动一个字节重新查找
            index++;
            continue;
         }
         int headerLength = header.getTotalLength();
         // Recorded so that later checks for too little data use this header's length instead of
         // 16.
         this.minHeaderLength = headerLength;
         if (available < headerLength) {
            int remain = data.length - index;
            if (remain > 0) {
               System.arraycopy(data, index, this.leftover = new byte[remain], 0, remain);
               return;
            }
            break;
         }
         int bodyLength = readLengthField(data, index, header);
         // Rejects negative lengths and any body that would push header plus body past
         // Integer.MAX_VALUE, so frameLength below cannot overflow.
         if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - headerLength) {
            // 长度字段无效，向后移动一个字节重新查找
            index++;
            continue;
         }
         int frameLength = bodyLength + headerLength;
         if (available >= frameLength) {
            byte[] frame = new byte[frameLength];
            System.arraycopy(data, index, frame, 0, frameLength);
            this.handlePacket(frame);
            index += frameLength;
            continue;
         }
         byte[] part = new byte[available];
         System.arraycopy(data, index, part, 0, available);
         // The tail of data becomes a pending frame, and the timestamp is refreshed so the
         // 2-second check in run measures from here.
         this.pendingFrame = part;
         this.pendingLength = frameLength - available;
         this.lastReceiveTime = System.currentTimeMillis();
         break;
      }
   }

   /**
    * Delivers complete frames to ServerObserverManager, tagged with the device address. With no
    * cached frame, it reads the header from packet itself: an exact-length packet is delivered as
    * is, a longer one is split at header plus body length with the rest handled recursively, and a
    * shorter one is cached. With a cached frame, it first completes that frame from the front of
    * packet; for example, pendingLength 10 and a 25-byte packet deliver the cached bytes plus 10
    * and recurse on the last 15.
    */
   public final void handlePacket(byte[] packet) {
      if (packet != null && packet.length != 0) {
         byte[] cached = this.pendingFrame;
         if (cached != null) {
            // 已有半包缓存，当前收到的数据可能包含多个包或不足一个完整包长度
            int remaining = this.pendingLength;
            if (packet.length > remaining) {
               byte[] firstPart = new byte[remaining];
               System.arraycopy(packet, 0, firstPart, 0, remaining);
               byte[] completed = concat(this.pendingFrame, firstPart);
               ServerObserverManager.INSTANCE.notifyReceiveMsg(this.device.getAddress(), completed, ServerTypeEnum.COC.value);
               int consumed = this.pendingLength;
               int remainLen = packet.length - consumed;
               byte[] remainData = new byte[remainLen];
               System.arraycopy(packet, consumed, remainData, 0, remainLen);
               this.pendingFrame = null;
               this.pendingLength = 0;
               // 递归处理剩余数据
               this.handlePacket(remainData);
               return;
            }
            if (packet.length == remaining) {
               byte[] completed = concat(cached, packet);
               this.pendingFrame = null;
               this.pendingLength = 0;
               ServerObserverManager.INSTANCE.notifyReceiveMsg(this.device.getAddress(), completed, ServerTypeEnum.COC.value);
               return;
            }
            // 大包未收齐，继续缓存
            this.pendingFrame = concat(cached, packet);
            this.pendingLength -= packet.length;
            return;
         }
         PacketHeader header = ConnectionFactory.create(HeaderUtil.readVersion(packet));
         if (header == null) {
            LogUtil.logInfo("coc packet header invalid, drop size=" + packet.length);
            return;
         }
         int headerLength = header.getTotalLength();
         if (packet.length < headerLength) {
            // 新的半包（只收到一部分）
            this.pendingFrame = packet;
            this.pendingLength = 0;
            this.lastReceiveTime = System.currentTimeMillis();
            return;
         }
         int bodyLength = readLengthField(packet, 0, header);
         // Uses the same bounds as parseStream so needLen below cannot overflow; here the packet
         // is dropped instead of being scanned byte by byte.
         if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - headerLength) {
            LogUtil.logInfo("coc packet length invalid, drop size=" + packet.length);
            return;
         }
         int needLen = bodyLength + headerLength;
         if (packet.length > needLen) {
            byte[] completed = new byte[needLen];
            System.arraycopy(packet, 0, completed, 0, needLen);
            ServerObserverManager.INSTANCE.notifyReceiveMsg(this.device.getAddress(), completed, ServerTypeEnum.COC.value);
            int remainLen = packet.length - needLen;
            byte[] remainData = new byte[remainLen];
            System.arraycopy(packet, needLen, remainData, 0, remainLen);
            this.handlePacket(remainData);
            return;
         }
         if (packet.length == needLen) {
            ServerObserverManager.INSTANCE.notifyReceiveMsg(this.device.getAddress(), packet, ServerTypeEnum.COC.value);
            return;
         }
         // 不足总长度，缓存为半包
         this.pendingFrame = packet;
         this.pendingLength = needLen - packet.length;
         // 每次收到半包都更新缓存的最后活动时间
         this.lastReceiveTime = System.currentTimeMillis();
      }
   }

   /**
    * Returns true when write and flush finish without an exception. Returns false when the socket
    * is missing or disconnected, when there is no output stream, or on any error; the observer is
    * notified only on success.
    */
   public final boolean sendMessage(byte[] data) {
      try {
         BluetoothSocket currentSocket = this.socket;
         if (currentSocket != null && currentSocket.isConnected() && this.output != null) {
            // Locking on this keeps writes from different callers from interleaving on the stream.
            synchronized(this) {
               this.output.write(data);
               this.output.flush();
            }

            ServerObserverManager.INSTANCE.notifySendSuccess(ServerTypeEnum.COC.value);
            return true;
         }
         LogUtil.logInfo("coc send msg fail:socket is null or not connected or os is null");
         return false;
      } catch (Exception e) {
         LogUtil.logInfo("coc send msg error:" + e.getMessage());
         return false;
      }
   }

   /**
    * Sets the stop flag before closing the socket, so the blocking read that then throws leads run
    * to its exit path; clearing the buffers drops any half-received frame, and errors are ignored.
    */
   public final void close() {
      try {
         this.stopRequested = true;
         this.interrupt();
         BluetoothSocket currentSocket = this.socket;
         if (currentSocket != null) {
            currentSocket.close();
         }

         this.pendingFrame = null;
         this.pendingLength = 0;
         this.leftover = null;
      } catch (Exception e) {
      }

   }

   // 读取包头中的数据长度字段，数据不足时返回 0
   public static int readLengthField(byte[] headerBytes, int offset, PacketHeader header) {
      // The length field starts after the magic, version, type, id, checksum and size fields,
      // counted from offset. It is reservedLength bytes long and is read as a big-endian integer.
      int sizeStartIndex = offset + header.magicLength + header.versionLength + header.typeLength + header.idLength + header.checksumLength + header.sizeLength;
      int length = headerBytes.length;
      int sizeLength = header.reservedLength;
      if (length < sizeStartIndex + sizeLength) {
         return 0;
      }
      byte[] sizeBytes = new byte[sizeLength];
      System.arraycopy(headerBytes, sizeStartIndex, sizeBytes, 0, sizeLength);
      return ByteConverter.bytesToInt(sizeBytes, ByteOrder.BIG_ENDIAN);
   }

   /**
    * If the streams cannot be obtained, including when socket is null, they stay null; run then
    * stops on its first pass and sendMessage returns false.
    */
   public CocReadThread(BluetoothSocket socket, BluetoothDevice device) {
      this.socket = socket;
      this.device = device;

      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
         inputStream = socket.getInputStream();
         outputStream = socket.getOutputStream();
      } catch (Exception e) {
         LogUtil.logInfo("coc get is and os error:" + e.getMessage());
      }
      this.input = inputStream;
      this.output = outputStream;
   }

   /**
    * Returns one argument unchanged when the other is null, so the result can be the caller's own
    * array; otherwise it returns a new array holding first followed by second.
    */
   public static byte[] concat(byte[] first, byte[] second) {
      if (first == null) {
         return second;
      }
      if (second == null) {
         return first;
      }
      byte[] result = new byte[first.length + second.length];
      System.arraycopy(first, 0, result, 0, first.length);
      System.arraycopy(second, 0, result, first.length, second.length);
      return result;
   }
}
