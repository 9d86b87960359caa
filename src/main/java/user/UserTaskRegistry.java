package user;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.user.data.UserCmdEnum;
import com.lanbevel.sxaiglasses.services.user.holder.CheckAccountTaskHolder;
import com.lanbevel.sxaiglasses.services.user.holder.GetUserInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.user.holder.SetUserInfoTaskHolder;

import registry.BaseTaskRegistry;
import factory.TaskFactory;

public final class UserTaskRegistry extends BaseTaskRegistry {
    @Override
    public final void init(Context context) {
        // Replaces any earlier table. Entries are keyed by cmdId and SparseArray.put overwrites an
        // equal key, so a duplicate id would keep only the last task.
        tasks = new SparseArray<>();

        // 获取用户信息
        tasks.put(UserCmdEnum.GET_USER_INFO.cmdId, TaskFactory.create(GetUserInfoTaskHolder.class));

        // 修改用户信息
        tasks.put(UserCmdEnum.SET_USER_INFO.cmdId, TaskFactory.create(SetUserInfoTaskHolder.class));

        // 检测账号
        tasks.put(UserCmdEnum.CHECK_ACCOUNT.cmdId, TaskFactory.create(CheckAccountTaskHolder.class));

    }
}
