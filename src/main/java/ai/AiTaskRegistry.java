package ai;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;
import com.lanbevel.sxaiglasses.services.ai.holder.AiIdentifyTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.AudioTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.BroadcastTextTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.GlassesWakeUpTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.holder.TakePhotoTaskHolder;

import registry.TaskRegistry;
import factory.TaskFactory;

public final class AiTaskRegistry extends TaskRegistry {
    @Override
    public void init(Context context) {
        // Assigning a new array means a second call to init drops every earlier registration.
        tasks = new SparseArray<>();
        // Each command gets its own create call. If two enum constants share a cmdId, SparseArray
        // keeps only the later put.
        tasks.put(AiCmdEnum.POST_PHONE_IDENTIFY_RESULTS.cmdId, TaskFactory.create(AiIdentifyTaskHolder.class));
        tasks.put(AiCmdEnum.NOTICE_PHONE_WAKE_UP.cmdId, TaskFactory.create(GlassesWakeUpTaskHolder.class));
        // Identify results and identify enable status both go to the identify holder type. Record
        // and play below both go to the audio holder type.
        tasks.put(AiCmdEnum.POST_PHONE_IDENTIFY_ENABLE_STATUS.cmdId, TaskFactory.create(AiIdentifyTaskHolder.class));
        tasks.put(AiCmdEnum.TAKE_PHOTO.cmdId, TaskFactory.create(TakePhotoTaskHolder.class));
        tasks.put(AiCmdEnum.RECORD_AUDIO.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(AiCmdEnum.PLAY_AUDIO.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(AiCmdEnum.BROADCAST_TEXT.cmdId, TaskFactory.create(BroadcastTextTaskHolder.class));
    }
}
