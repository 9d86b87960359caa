/*
 * Builds the table that maps the user-info and account-check command ids to providers of the task
 * holder handling each.
 */
package user;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.user.data.UserCmdEnum;
import com.lanbevel.sxaiglasses.services.user.holder.CheckAccountTaskHolder;
import com.lanbevel.sxaiglasses.services.user.holder.GetUserInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.user.holder.SetUserInfoTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class UserTaskRegistry extends BaseTaskAdapter {
    @Override
    public final void init(Context context) {
        // Each init replaces any earlier table with a new one. SparseArray.put overwrites an equal
        // key, so two command ids with the same value would keep only the provider registered
        // last.
        taskHolders = new SparseArray<>();

        // 获取用户信息
        taskHolders.put(UserCmdEnum.GET_USER_INFO.cmdId, TaskHolderFactory.providerFor(GetUserInfoTaskHolder.class));

        // 修改用户信息
        taskHolders.put(UserCmdEnum.SET_USER_INFO.cmdId, TaskHolderFactory.providerFor(SetUserInfoTaskHolder.class));

        // 检测账号
        taskHolders.put(UserCmdEnum.CHECK_ACCOUNT.cmdId, TaskHolderFactory.providerFor(CheckAccountTaskHolder.class));

    }
}
