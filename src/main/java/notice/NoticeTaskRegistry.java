package notice;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.notice.data.NoticeCmdEnum;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeGetAppSwitchListTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeGetSwitchTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeIncomeTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeRemoveTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeResyncAppIconTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeSetAppSwitchTaskHolder;
import com.lanbevel.sxaiglasses.services.notice.holder.NoticeSetSwitchTaskHolder;

import task.TaskRegistry;

import util.Instances;

/**
 * Maps each notice command id to the holder that handles it. Every id gets its own holder class.
 */
public final class NoticeTaskRegistry extends TaskRegistry {
    @Override
    public final void init(Context context) {
        // Each init builds a new map, so any earlier registrations are discarded rather than
        // merged.
        this.taskHolders = new SparseArray<>();
        // If two enum entries shared a cmdId, SparseArray.put would keep only the later holder.
        this.taskHolders.put(NoticeCmdEnum.NOTICE_INCOME.cmdId, Instances.get(NoticeIncomeTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_REMOVE.cmdId, Instances.get(NoticeRemoveTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_RESYNC_APP_ICON.cmdId, Instances.get(NoticeResyncAppIconTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_GET_SWITCH.cmdId, Instances.get(NoticeGetSwitchTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_SET_SWITCH.cmdId, Instances.get(NoticeSetSwitchTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_GET_APP_SWITCH_LIST.cmdId, Instances.get(NoticeGetAppSwitchListTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_SET_APP_SWITCH.cmdId, Instances.get(NoticeSetAppSwitchTaskHolder.class));
    }
}
