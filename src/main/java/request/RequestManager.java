/*
 * Keeps requests in two concurrent maps of per-key FIFO queues, keyed by a command type and a use
 * type joined with an underscore. The static helpers add, remove and poll inside one atomic map
 * update per call, and drop a key once its queue is empty, so neither map keeps empty queues
 * through these helpers. failSession walks the pending map, failing and removing the requests of
 * one session.
 */
package request;

import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.looper.request.impl.BaseRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RequestManager {
    public static final RequestManager INSTANCE = new RequestManager();

    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<IRequest>> requestMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<IRequest>> pendingQueues = new ConcurrentHashMap<>();

    /**
     * For example, cmdType 3 and useType 1 give the key "3_1".
     */
    public static String buildKey(int cmdType, int useType) {
        return cmdType + "_" + useType;
    }

    public static void addRequest(ConcurrentHashMap<String, ConcurrentLinkedQueue<IRequest>> map, String key, BaseRequest request) {
        map.compute(key, (k, queue) -> {
            if (queue == null) queue = new ConcurrentLinkedQueue<>();
            queue.add(request);
            return queue;
        });
    }

    // Empty queues are dropped from the map
    public static void removeRequest(ConcurrentHashMap<String, ConcurrentLinkedQueue<IRequest>> map, String key, BaseRequest request) {
        map.computeIfPresent(key, (k, queue) -> {
            queue.remove(request);
            return queue.isEmpty() ? null : queue;
        });
    }

    public static IRequest pollRequest(ConcurrentHashMap<String, ConcurrentLinkedQueue<IRequest>> map, String key) {
        // The one-element array lets the lambda pass the polled request out; the result stays null
        // when the key is absent.
        final IRequest[] result = new IRequest[1];
        map.computeIfPresent(key, (k, queue) -> {
            result[0] = queue.poll();
            return queue.isEmpty() ? null : queue;
        });
        return result[0];
    }

    // Fails and removes every pending request of the given session
    public void failSession(int sessionId) {
        // ConcurrentHashMap iteration is weakly consistent, so other threads may change the map
        // during this loop without an exception.
        for (Map.Entry<String, ConcurrentLinkedQueue<IRequest>> entry : pendingQueues.entrySet()) {
            String key = entry.getKey();
            ConcurrentLinkedQueue<IRequest> queue = entry.getValue();
            queue.removeIf(request -> failIfSession(sessionId, request));
            // Emptiness is checked again inside computeIfPresent, so a queue that another thread
            // refilled after the first check is kept.
            if (queue.isEmpty()) pendingQueues.computeIfPresent(key, (k, q) -> q.isEmpty() ? null : q);
        }
    }

    /**
     * Calls onFail before returning true, so removeIf both fails and drops each matching request;
     * requests that are not BaseRequest never match.
     */
    public static boolean failIfSession(int sessionId, IRequest request) {
        if (request instanceof BaseRequest && sessionId == ((BaseRequest) request).sessionId) {
            request.onFail();
            return true;
        }
        return false;
    }
}
