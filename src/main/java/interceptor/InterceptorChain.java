/*
 * Runs each received server message through an ordered list of interceptors, one step at a time
 * for each thread. receiveMsg wraps the message and starts a pass at index zero. proceed calls the
 * interceptor at the thread's cursor after moving the cursor on, and passes the chain itself, so
 * that interceptor can call proceed to reach the next one.
 */
package interceptor;

import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;
import com.lanbevel.sxaiglasses.servers.observer.IServerObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class InterceptorChain implements IServerObserver {
    public static final InterceptorChain instance = new InterceptorChain();
    public final AtomicReference<List<IInterceptor>> interceptors = new AtomicReference<>(
            new ArrayList<>()
    );
    /**
     * Index of the next interceptor for the pass on the current thread, kept per thread so passes
     * on different threads never move each other's position.
     */
    public final ThreadLocal<Integer> cursor = ThreadLocal.withInitial(() -> 0);

    @Override
    public void receiveMsg(String macAddress, byte[] data, int serverType) {
        // Initialize cursor
        cursor.set(0);

        try {
            proceed(new ReceiveMsgData(macAddress, serverType, data));
        } finally {
            // Removing the value after the pass, even on an exception, keeps a pooled thread from
            // starting its next pass with an old index.
            cursor.remove();
        }
    }

    // Hands the message to the next interceptor of this thread's pass through the chain
    public boolean proceed(ReceiveMsgData data) {
        final List<IInterceptor> chain = interceptors.get();
        final int index = cursor.get();
        // Past the end, for example index 2 in a two-item list or any index in an empty list, the
        // pass ends; every path returns true.
        if (index >= chain.size()) return true;

        // The cursor moves before the call so that a proceed from inside intercept reaches the
        // following interceptor instead of repeating this one.
        cursor.set(index + 1);
        chain.get(index).intercept(this, data);
        return true;
    }
}
