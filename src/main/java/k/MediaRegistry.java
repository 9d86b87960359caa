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

import huren.BaseRegistry;
import jalvetix.TaskFactory;

/**
 * 音视频注册器。<br/>
 *
 */

public final class MediaRegistry extends BaseRegistry {

    @Override
    public final void init(Context context) {
        // Rebuilt on every call, so a repeated init discards anything registered before instead of
        // adding to it.
        tasks = new SparseArray<>();

        // An id put twice silently keeps only the last holder.
        tasks.put(MediaCmdEnum.GET_RECORD_VIDEO_MAX_DURATION.cmdId, TaskFactory.create(VideoSettingTaskHolder.class));
        tasks.put(MediaCmdEnum.SET_RECORD_VIDEO_MAX_DURATION.cmdId, TaskFactory.create(VideoSettingTaskHolder.class));

        tasks.put(MediaCmdEnum.INCREASE_OR_REDUCE_VOLUME.cmdId, TaskFactory.create(VolumeSettingTaskHolder.class));
        tasks.put(MediaCmdEnum.GET_VOLUMES.cmdId, TaskFactory.create(VolumeSettingTaskHolder.class));
        tasks.put(MediaCmdEnum.SET_VOLUMES.cmdId, TaskFactory.create(VolumeSettingTaskHolder.class));

        tasks.put(MediaCmdEnum.RECORD_VIDEO.cmdId, TaskFactory.create(RecordVideoTaskHolder.class));
        tasks.put(MediaCmdEnum.RECORD_VIDEO_FINISH.cmdId, TaskFactory.create(RecordVideoTaskHolder.class));
        tasks.put(MediaCmdEnum.DELETE_VIDEO.cmdId, TaskFactory.create(RecordVideoTaskHolder.class));

        // Video scale is handled by VideoSettingTaskHolder alongside recording duration, not by
        // RecordVideoTaskHolder.
        tasks.put(MediaCmdEnum.GET_VIDEO_SCALE.cmdId, TaskFactory.create(VideoSettingTaskHolder.class));
        tasks.put(MediaCmdEnum.SET_VIDEO_SCALE.cmdId, TaskFactory.create(VideoSettingTaskHolder.class));

        tasks.put(MediaCmdEnum.RECORD_AUDIO.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(MediaCmdEnum.RECORD_AUDIO_FINISH.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(MediaCmdEnum.DELETE_AUDIO.cmdId, TaskFactory.create(AudioTaskHolder.class));

        tasks.put(MediaCmdEnum.TAKE_PICTURES.cmdId, TaskFactory.create(ImageTaskHolder.class));
        tasks.put(MediaCmdEnum.TAKE_PICTURES_FINISH.cmdId, TaskFactory.create(ImageTaskHolder.class));
        tasks.put(MediaCmdEnum.DELETE_PICTURES.cmdId, TaskFactory.create(ImageTaskHolder.class));
        // Unlike video scale, picture scale stays with the capture holder itself.
        tasks.put(MediaCmdEnum.GET_PICTURES_SCALE.cmdId, TaskFactory.create(ImageTaskHolder.class));
        tasks.put(MediaCmdEnum.SET_PICTURES_SCALE.cmdId, TaskFactory.create(ImageTaskHolder.class));

        // Each status query goes to the holder that runs the matching recording, not to a shared
        // status handler.
        tasks.put(MediaCmdEnum.GET_AUDIO_RECORD_STATUS.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(MediaCmdEnum.GET_VIDEO_RECORD_STATUS.cmdId, TaskFactory.create(RecordVideoTaskHolder.class));

        tasks.put(MediaCmdEnum.GET_AUDIO_MODE.cmdId, TaskFactory.create(AudioTaskHolder.class));
        tasks.put(MediaCmdEnum.SET_AUDIO_MODE.cmdId, TaskFactory.create(AudioTaskHolder.class));

        tasks.put(MediaCmdEnum.SET_PHOTO_PACK_ENABLE_STATUS.cmdId, TaskFactory.create(PackTaskHolder.class));
        tasks.put(MediaCmdEnum.GET_PHOTO_PACK_ENABLE_STATUS.cmdId, TaskFactory.create(PackTaskHolder.class));

        tasks.put(MediaCmdEnum.ENABLE_STREAMING.cmdId, TaskFactory.create(StreamingTaskHolder.class));
        tasks.put(MediaCmdEnum.GET_STREAMING_URL.cmdId, TaskFactory.create(StreamingTaskHolder.class));

        // Photo status is listed apart from the other image commands but still routes to
        // ImageTaskHolder.
        tasks.put(MediaCmdEnum.GET_TAKE_PHOTO_STATUS.cmdId, TaskFactory.create(ImageTaskHolder.class));
    }
}
