/*
 * Maps each AI command id to a provider that builds its task holder, and fills the inherited
 * taskHolders table when init runs. The table is created here, so a lookup made before init finds
 * no table at all.
 */
package ai;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;
import com.lanbevel.sxaiglasses.services.ai.holder.AiIdentifyTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.AudioTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.BroadcastTextTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.GlassesWakeUpTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.TakePhotoTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class AiTaskRegistry extends BaseTaskAdapter {
    @Override
    public void init(Context context) {
        // A new SparseArray replaces any earlier table, so calling init a second time discards the
        // old entries instead of adding to them.
        taskHolders = new SparseArray<>();
        taskHolders.put(AiCmdEnum.POST_PHONE_IDENTIFY_RESULTS.cmdId, TaskHolderFactory.providerFor(AiIdentifyTaskHolder.class));
        taskHolders.put(AiCmdEnum.NOTICE_PHONE_WAKE_UP.cmdId, TaskHolderFactory.providerFor(GlassesWakeUpTaskHolder.class));
        // Identify results and identify enable status share AiIdentifyTaskHolder, and recording
        // and playback share AudioTaskHolder, so one holder type serves two command ids.
        taskHolders.put(AiCmdEnum.POST_PHONE_IDENTIFY_ENABLE_STATUS.cmdId, TaskHolderFactory.providerFor(AiIdentifyTaskHolder.class));
        taskHolders.put(AiCmdEnum.TAKE_PHOTO.cmdId, TaskHolderFactory.providerFor(TakePhotoTaskHolder.class));
        taskHolders.put(AiCmdEnum.RECORD_AUDIO.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(AiCmdEnum.PLAY_AUDIO.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(AiCmdEnum.BROADCAST_TEXT.cmdId, TaskHolderFactory.providerFor(BroadcastTextTaskHolder.class));
    }
}
