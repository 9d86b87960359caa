/*
 * Routes each incoming command to a handler. Subclasses fill taskHolders with providers keyed by
 * command id, and assignJobs looks up the provider and creates a holder. The holder runs the
 * command directly when the protocol versions match, or hands it to a version-matched holder when
 * they differ.
 */
package base;

import android.util.SparseArray;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.SxConstants;
import com.lanbevel.sxaiglasses.core.holder.ITaskHolder;
import com.lanbevel.sxaiglasses.core.holder.TaskHolderProvider;

import java.util.Objects;

import pritatix.LogUtil;

/**
 * <desc> 任务适配器基类
 */
public abstract class BaseTaskAdapter implements ITaskAdapter {

    /**
     * 任务映射关系
     * <p>key为{@link Cmd#getCmdId()}</p>
     * <p>value为{@link TaskHolderProvider}</p>
     */
    public SparseArray taskHolders;

    @Override
    public final void assignJobs(Cmd cmd) {
        // taskHolders must be filled by the subclass's init before any dispatch, or this lookup
        // throws on a null field; an unknown id goes to the error log below.
        TaskHolderProvider taskHolderFactory = (TaskHolderProvider) taskHolders.get(cmd.getCmdId());
        if (taskHolderFactory != null) {
            ITaskHolder taskHolder = taskHolderFactory.create();
            // A null holder from create drops the command without any log.
            if (taskHolder != null) {
                if (cmd.getVersion() == SxConstants.PROTOCOL_VERSION_CODE) {
                    taskHolder.doWork(cmd);
                } else {
                    ITaskHolder taskHolderMatchProtocolVersion = taskHolder.matchVersionTaskHolder(cmd);
                    // When matchVersionTaskHolder returns null, the original holder handles the
                    // command anyway.
                    Objects.requireNonNullElse(taskHolderMatchProtocolVersion, taskHolder).doWork(cmd);
                }
            }
        } else {
            LogUtil.logError("no task holder found, adapter=" + getClass().getSimpleName() + ", cmdId=" + cmd.getCmdId());
        }
    }

}
