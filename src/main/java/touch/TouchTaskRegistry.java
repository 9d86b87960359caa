/*
 * Builds the table that maps touch-pad and shooting-button command ids to providers of the task
 * holder handling each.
 */
package touch;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.touch.data.TouchCmdEnum;
import com.lanbevel.sxaiglasses.services.touch.holder.ButtonTaskHolder;
import com.lanbevel.sxaiglasses.services.touch.holder.TouchTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class TouchTaskRegistry extends BaseTaskAdapter {
    @Override
    public final void init(Context context) {
        // Each init replaces any earlier table with a new one. SparseArray.put overwrites an equal
        // key, so two command ids with the same value would keep only the later provider. The GET
        // and SET shooting-button ids share ButtonTaskHolder.
        taskHolders = new SparseArray<>();

        // 触摸板映射消息
        taskHolders.put(TouchCmdEnum.NOTICE_PHONE_TOUCH_EVENT.cmdId, TaskHolderFactory.providerFor(TouchTaskHolder.class));

        // 获取快按键拍摄
        taskHolders.put(TouchCmdEnum.GET_SHOOTING_BUTTON_EVENT.cmdId, TaskHolderFactory.providerFor(ButtonTaskHolder.class));

        // 设置快按键拍摄
        taskHolders.put(TouchCmdEnum.SET_SHOOTING_BUTTON_EVENT.cmdId, TaskHolderFactory.providerFor(ButtonTaskHolder.class));

    }
}
