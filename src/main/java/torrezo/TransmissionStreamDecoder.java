/*
 * Decodes a stream chunk made of a flag byte and a payload that leaves the last 4 readable bytes
 * unread. A payload that matches the pool's buffer size reuses a pooled array when possible.
 */
package torrezo;

import android.util.Log;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStreamPacket;

import io.netty.buffer.ByteBuf;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import welrovik.BufferPool;

public final class TransmissionStreamDecoder implements PacketDecoder {
    @Override
    public Packet decode(ByteBuf buf) {
        byte flag = buf.readByte();
        BufferPool pool = BufferPool.instance;
        // For example, 104 bytes after the flag give a 100-byte payload, and the last 4 stay
        // unread.
        int size = buf.readableBytes() - 4;
        byte[] bytes;
        if (size == pool.bufferSize) {
            Log.e("ByteArrayPool", "size:" + pool.pool.size());
            // Reuse a pooled buffer that is still reachable, otherwise allocate a new one
            do {
                Reference reference = (WeakReference) pool.pool.poll();
                if (reference == null) {
                    pool.missCount.incrementAndGet();
                    bytes = new byte[pool.bufferSize];
                    break;
                }
                // A cleared weak reference yields null, so the loop moves on to the next entry.
                bytes = (byte[]) reference.get();
            } while (bytes == null);
        } else {
            bytes = new byte[size];
        }
        buf.readBytes(bytes);
        
        return new TransmissionStreamPacket(flag, bytes);
    }
}
