/*
 * On init, registers one TaskHolderProvider per voice command id in the inherited taskHolders map.
 * The six wake-up and continuous-answer switch get/set ids share VoiceSwitchTaskHolder, and the
 * two broadcast-tone ids share VoiceInfoTaskHolder. Each provider builds a new holder per call, so
 * commands do not share holder instances.
 */
package voice;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.voice.data.VoiceCmdEnum;
import com.lanbevel.sxaiglasses.services.voice.holder.VoiceInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.voice.holder.VoiceSwitchTaskHolder;

import jalvetix.TaskHolderFactory;
import base.BaseTaskAdapter;

/**
 * 语音服务任务注册表。
 */
public final class VoiceTaskRegistry extends BaseTaskAdapter {

    @Override
    public final void init(Context context) {
        // Assigns a new map instead of adding to an existing one, so calling init again discards
        // all earlier registrations.
        taskHolders = new SparseArray<>();
        // The get and set ids of each switch map to the same holder class, and all these providers
        // reuse one cached constructor in TaskHolderFactory.
        taskHolders.put(VoiceCmdEnum.SET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.GET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.GET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.SET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.GET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.SET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(VoiceSwitchTaskHolder.class));
        // Both tone ids, get and set, go to VoiceInfoTaskHolder rather than the switch holder.
        taskHolders.put(VoiceCmdEnum.GET_BROADCAST_TONE.cmdId, TaskHolderFactory.providerFor(VoiceInfoTaskHolder.class));
        taskHolders.put(VoiceCmdEnum.SET_BROADCAST_TONE.cmdId, TaskHolderFactory.providerFor(VoiceInfoTaskHolder.class));
    }
}
