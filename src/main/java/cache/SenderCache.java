package cache;

import android.util.SparseArray;

import com.lanbevel.sxaiglasses.looper.sender.ISender;

/**
 * One sender per server type, created on first use by CmdSendThread.send.
 */
public final class SenderCache {
    public static final SenderCache INSTANCE = new SenderCache();

    public final SparseArray<ISender> senders = new SparseArray<>();
}
