/*
 * Each time init runs, it builds a new SparseArray holding a single provider for
 * MessageTransmissionTaskHolder under key -1.
 */
package messageholder;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.msgtransmission.holder.MessageTransmissionTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class MessageHolderRegistry extends BaseTaskAdapter {

    @Override
    public final void init(Context context) {
        this.taskHolders = new SparseArray<>();
        this.taskHolders.put(-1, TaskHolderFactory.providerFor(MessageTransmissionTaskHolder.class));
    }
}
