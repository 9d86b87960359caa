package messageholder;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.msgtransmission.holder.MessageTransmissionTaskHolder;

import holderregistry.HolderRegistry;
import reflect.ReflectUtil;

public final class MessageHolderRegistry extends HolderRegistry {

    @Override
    public final void init(Context context) {
        this.holders = new SparseArray<>();
        // The transmission task holder is the only entry and sits under key -1. Each init call
        // replaces the whole map.
        this.holders.put(-1, ReflectUtil.newInstance(MessageTransmissionTaskHolder.class));
    }
}
