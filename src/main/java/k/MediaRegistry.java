/*
 * Builds the media command table, mapping each media command id to a provider for the task holder
 * that handles it. init groups the commands by holder: video settings, volume, video recording,
 * audio, pictures, photo packing and streaming. Status and mode queries go to the same holder as
 * the commands they relate to, so one holder class serves several ids.
 */
package k;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;
import com.lanbevel.sxaiglasses.services.media.holder.AudioTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.ImageTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.PackTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.RecordVideoTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.StreamingTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.VideoSettingTaskHolder;
import com.lanbevel.sxaiglasses.services.media.holder.VolumeSettingTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

/**
 * 音视频注册器。<br/>
 *
 */

public final class MediaRegistry extends BaseTaskAdapter {

    @Override
    public final void init(Context context) {
        // A fresh SparseArray replaces any earlier table, so repeated init calls leave no stale
        // entries.
        taskHolders = new SparseArray<>();

        // Max duration and, further down, video scale both go to VideoSettingTaskHolder, so all
        // video settings share one holder.
        taskHolders.put(MediaCmdEnum.GET_RECORD_VIDEO_MAX_DURATION.cmdId, TaskHolderFactory.providerFor(VideoSettingTaskHolder.class));
        taskHolders.put(MediaCmdEnum.SET_RECORD_VIDEO_MAX_DURATION.cmdId, TaskHolderFactory.providerFor(VideoSettingTaskHolder.class));

        // SparseArray keys are ints. If two enum entries ever had the same cmdId, the later put
        // would silently overwrite the earlier mapping.
        taskHolders.put(MediaCmdEnum.INCREASE_OR_REDUCE_VOLUME.cmdId, TaskHolderFactory.providerFor(VolumeSettingTaskHolder.class));
        taskHolders.put(MediaCmdEnum.GET_VOLUMES.cmdId, TaskHolderFactory.providerFor(VolumeSettingTaskHolder.class));
        taskHolders.put(MediaCmdEnum.SET_VOLUMES.cmdId, TaskHolderFactory.providerFor(VolumeSettingTaskHolder.class));

        // Start, finish and delete of a video recording all route to RecordVideoTaskHolder.
        taskHolders.put(MediaCmdEnum.RECORD_VIDEO.cmdId, TaskHolderFactory.providerFor(RecordVideoTaskHolder.class));
        taskHolders.put(MediaCmdEnum.RECORD_VIDEO_FINISH.cmdId, TaskHolderFactory.providerFor(RecordVideoTaskHolder.class));
        taskHolders.put(MediaCmdEnum.DELETE_VIDEO.cmdId, TaskHolderFactory.providerFor(RecordVideoTaskHolder.class));

        taskHolders.put(MediaCmdEnum.GET_VIDEO_SCALE.cmdId, TaskHolderFactory.providerFor(VideoSettingTaskHolder.class));
        taskHolders.put(MediaCmdEnum.SET_VIDEO_SCALE.cmdId, TaskHolderFactory.providerFor(VideoSettingTaskHolder.class));

        // Audio recording commands and, below, the audio mode get and set all resolve to
        // AudioTaskHolder.
        taskHolders.put(MediaCmdEnum.RECORD_AUDIO.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(MediaCmdEnum.RECORD_AUDIO_FINISH.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(MediaCmdEnum.DELETE_AUDIO.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));

        // Capture, finish, delete and picture scale, plus the take-photo status query last in the
        // table, all resolve to ImageTaskHolder.
        taskHolders.put(MediaCmdEnum.TAKE_PICTURES.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));
        taskHolders.put(MediaCmdEnum.TAKE_PICTURES_FINISH.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));
        taskHolders.put(MediaCmdEnum.DELETE_PICTURES.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));
        taskHolders.put(MediaCmdEnum.GET_PICTURES_SCALE.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));
        taskHolders.put(MediaCmdEnum.SET_PICTURES_SCALE.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));

        // Each status query goes to the holder of the recording it reports on: audio to
        // AudioTaskHolder, video to RecordVideoTaskHolder.
        taskHolders.put(MediaCmdEnum.GET_AUDIO_RECORD_STATUS.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(MediaCmdEnum.GET_VIDEO_RECORD_STATUS.cmdId, TaskHolderFactory.providerFor(RecordVideoTaskHolder.class));

        taskHolders.put(MediaCmdEnum.GET_AUDIO_MODE.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));
        taskHolders.put(MediaCmdEnum.SET_AUDIO_MODE.cmdId, TaskHolderFactory.providerFor(AudioTaskHolder.class));

        taskHolders.put(MediaCmdEnum.SET_PHOTO_PACK_ENABLE_STATUS.cmdId, TaskHolderFactory.providerFor(PackTaskHolder.class));
        taskHolders.put(MediaCmdEnum.GET_PHOTO_PACK_ENABLE_STATUS.cmdId, TaskHolderFactory.providerFor(PackTaskHolder.class));

        // Enabling streaming and fetching its URL share StreamingTaskHolder.
        taskHolders.put(MediaCmdEnum.ENABLE_STREAMING.cmdId, TaskHolderFactory.providerFor(StreamingTaskHolder.class));
        taskHolders.put(MediaCmdEnum.GET_STREAMING_URL.cmdId, TaskHolderFactory.providerFor(StreamingTaskHolder.class));

        taskHolders.put(MediaCmdEnum.GET_TAKE_PHOTO_STATUS.cmdId, TaskHolderFactory.providerFor(ImageTaskHolder.class));
    }
}
