/*
 * Holds at most five spare byte arrays of the default block size behind weak references, so the
 * garbage collector may still reclaim them. PacketCodec polls the pool and counts misses, and
 * FileStore.recycleBuffers hands arrays back.
 */
package welrovik;

import config.Constants;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class BufferPool {

    public static final BufferPool instance = new BufferPool();

    public final LinkedBlockingQueue<WeakReference<byte[]>> pool = new LinkedBlockingQueue<>(5);
    // 对象池参数
    public final int bufferSize = Constants.DEFAULT_BLOCK_SIZE;
    public final AtomicInteger missCount = new AtomicInteger(0); // 统计获取缓冲区失败次数

    public final void release(byte[] buffer) {
        // 验证缓冲区有效性（长度必须与池配置一致）
        if (buffer == null || buffer.length != bufferSize) {
            return;
        }

        // 尝试将缓冲区封装为弱引用放入队列
        // 若队列已满（超过容量），offer方法会自动丢弃该缓冲区
        pool.offer(new WeakReference<>(buffer));
    }
}
