/*
 * Builds the LED command table: init maps four command ids, get and set brightness for the notice
 * LED and for the camera LED, each to a provider for the same LedSettingTaskHolder class.
 */
package j;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.led.data.LedCmdEnum;
import com.lanbevel.sxaiglasses.services.led.holder.LedSettingTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

/**
 * 灯光注册器。<br/>
 *
 */
public final class LedRegistry extends BaseTaskAdapter {

    @Override
    public final void init(Context context) {
        // A new array replaces any earlier one, so a second init call rebuilds the table instead
        // of adding to it.
        taskHolders = new SparseArray<>();

        taskHolders.put(LedCmdEnum.GET_NOTICE_LED_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(LedSettingTaskHolder.class));
        taskHolders.put(LedCmdEnum.SET_NOTICE_LED_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(LedSettingTaskHolder.class));
        taskHolders.put(LedCmdEnum.GET_CAMERA_LED_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(LedSettingTaskHolder.class));
        taskHolders.put(LedCmdEnum.SET_CAMERA_LED_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(LedSettingTaskHolder.class));
    }
}
