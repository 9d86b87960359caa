/*
 * Registers the media-transmission task holders on this adapter. It builds a fresh SparseArray
 * that maps each media command id to a provider from TaskHolderFactory for the matching holder
 * class. Five commands are wired: export to the phone, single-item export, deleting a media list,
 * and querying and setting delete-after-export.
 */
package media;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.mediatransmission.data.MediaTransmissionCmdEnum;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.DeleteMediaDataListTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.ExportMediaDataTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.ExportSingleMediaDataTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.QueryDeleteMediaAfterExportTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.holder.SetDeleteMediaAfterExportTaskHolder;

import jalvetix.TaskHolderFactory;
import base.BaseTaskAdapter;

public final class MediaTransmissionInitializer extends BaseTaskAdapter {
    public MediaTransmissionInitializer() {
    }

    @Override
    public final void init(Context applicationContext) {
        // A new map replaces any earlier one, so calling init again discards every previous
        // registration instead of adding to it.
        this.taskHolders = new SparseArray();
        // Each put is keyed on the enum's cmdId; if two commands shared an id, the later put would
        // overwrite the earlier provider.
        this.taskHolders.put(MediaTransmissionCmdEnum.EXPORT_MEDIA_DATA_TO_PHONE.cmdId, TaskHolderFactory.providerFor(ExportMediaDataTaskHolder.class));
        this.taskHolders.put(MediaTransmissionCmdEnum.DELETE_MEDIA_DATA_LIST.cmdId, TaskHolderFactory.providerFor(DeleteMediaDataListTaskHolder.class));
        this.taskHolders.put(MediaTransmissionCmdEnum.EXPORT_SINGLE_MEDIA_DATA_TO_PHONE.cmdId, TaskHolderFactory.providerFor(ExportSingleMediaDataTaskHolder.class));
        this.taskHolders.put(MediaTransmissionCmdEnum.QUERY_DELETE_MEDIA_AFTER_EXPORT.cmdId, TaskHolderFactory.providerFor(QueryDeleteMediaAfterExportTaskHolder.class));
        this.taskHolders.put(MediaTransmissionCmdEnum.SET_DELETE_MEDIA_AFTER_EXPORT.cmdId, TaskHolderFactory.providerFor(SetDeleteMediaAfterExportTaskHolder.class));
    }
}
