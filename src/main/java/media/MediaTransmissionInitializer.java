package media;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.mediatransmission.data.MediaTransmissionCmdEnum;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.DeleteMediaDataListTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.ExportMediaDataTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.ExportSingleMediaDataTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.QueryDeleteMediaAfterExportTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.SetDeleteMediaAfterExportTaskHolder;

import factory.TaskHolderFactory;
import registry.TaskHolderRegistry;

/**
 * Maps each media transmission command id to the task holder that handles it.
 */
public final class MediaTransmissionInitializer extends TaskHolderRegistry {
    public MediaTransmissionInitializer() {
    }

    @Override
    public final void init(Context applicationContext) {
        // init always builds a new map, so calling it again drops the earlier holders and creates
        // fresh ones. Command ids must be distinct, because a repeated cmdId in put would replace
        // the earlier holder.
        this.holders = new SparseArray();
        this.holders.put(MediaTransmissionCmdEnum.EXPORT_MEDIA_DATA_TO_PHONE.cmdId, TaskHolderFactory.create(ExportMediaDataTaskHolder.class));
        this.holders.put(MediaTransmissionCmdEnum.DELETE_MEDIA_DATA_LIST.cmdId, TaskHolderFactory.create(DeleteMediaDataListTaskHolder.class));
        this.holders.put(MediaTransmissionCmdEnum.EXPORT_SINGLE_MEDIA_DATA_TO_PHONE.cmdId, TaskHolderFactory.create(ExportSingleMediaDataTaskHolder.class));
        this.holders.put(MediaTransmissionCmdEnum.QUERY_DELETE_MEDIA_AFTER_EXPORT.cmdId, TaskHolderFactory.create(QueryDeleteMediaAfterExportTaskHolder.class));
        this.holders.put(MediaTransmissionCmdEnum.SET_DELETE_MEDIA_AFTER_EXPORT.cmdId, TaskHolderFactory.create(SetDeleteMediaAfterExportTaskHolder.class));
    }
}
