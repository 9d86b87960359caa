/*
 * Builds the lookup table that maps each notice command id to a provider for the task holder class
 * that serves it, filling the taskHolders field inherited from BaseTaskAdapter. init allocates a
 * new SparseArray on every call, so a repeat call discards the previous table instead of merging
 * into it. Seven command ids are registered, each to its own holder class.
 */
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

import base.BaseTaskAdapter;

import jalvetix.TaskHolderFactory;

public final class NoticeTaskRegistry extends BaseTaskAdapter {
    @Override
    public final void init(Context context) {
        this.taskHolders = new SparseArray<>();
        // Keys are the enum's integer cmdId values. SparseArray.put overwrites an existing key, so
        // two constants sharing an id would leave only the holder registered later.
        this.taskHolders.put(NoticeCmdEnum.NOTICE_INCOME.cmdId, TaskHolderFactory.providerFor(NoticeIncomeTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_REMOVE.cmdId, TaskHolderFactory.providerFor(NoticeRemoveTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_RESYNC_APP_ICON.cmdId, TaskHolderFactory.providerFor(NoticeResyncAppIconTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_GET_SWITCH.cmdId, TaskHolderFactory.providerFor(NoticeGetSwitchTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_SET_SWITCH.cmdId, TaskHolderFactory.providerFor(NoticeSetSwitchTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_GET_APP_SWITCH_LIST.cmdId, TaskHolderFactory.providerFor(NoticeGetAppSwitchListTaskHolder.class));
        this.taskHolders.put(NoticeCmdEnum.NOTICE_SET_APP_SWITCH.cmdId, TaskHolderFactory.providerFor(NoticeSetAppSwitchTaskHolder.class));
    }
}
