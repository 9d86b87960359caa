package com.lanbevel.sxaiglasses.services.setting.data;

/**
 * Command ids for the settings channel. The task holders compare cmd.getCmdId() against cmdId with
 * ==, so each value must stay unique and match the id the device replies with. Ids are not
 * contiguous; for example, nothing here uses 0x1009 to 0x1014.
 */
public enum SettingCmdEnum {
    //      ==================================== 蓝牙配对相关 ====================================
    /**
     * 获取蓝牙配对状态
     */
    GET_BLUETOOTH_PAIR_STATUS(0x1000),
    /**
     * 删除记录的配对蓝牙
     */
    DELETE_BLUETOOTH_PAIR_RECORD(0x1001),

    //      ==================================== 常用设置相关 ====================================
    /**
     * 检测是否佩戴
     */
    GET_GLASSES_CHECK_WEAR_STATUS(0x1002),
    /**
     * 开启检测是否佩戴
     */
    SET_GLASSES_CHECK_WEAR_STATUS(0x1003),
    /**
     * 获取眼镜设备名
     */
    GET_GLASSES_NAME(0x1004),
    /**
     * 修改眼镜设备名
     */
    SET_GLASSES_NAME(0x1005),
    /**
     * 查询自动位置联系人开关
     */
    GET_AUTO_LOCK_CONTACTS_SWITCH_STATUS(0x1006),
    /**
     * 修改自动位置联系开关状态
     */
    SET_AUTO_LOCK_CONTACTS_SWITCH_STATUS(0x1007),
    /**
     * 设置系统时间
     */
    SET_SYSTEM_TIME(0x1008),

    //      ==================================== 系统设置相关 ====================================
    /**
     * 查询电池温度
     */
    GET_BATTERY_TEMPERATURE(0x1015),
    /**
     * 查询可用内存空间
     */
    GET_AVAILABLE_MEMORY_SPACE(0x1016),
    /**
     * 检查是否支持OTA升级
     */
    CHECK_SUPPORT_UPGRADE_OTA(0x1017),
    /**
     * 开始OTA升级
     */
    START_UPGRADE_OTA(0x1018),
    /**
     * 查询主板温度
     */
    GET_MOTHERBOARD_TEMPERATURE(0x1019),
    /**
     * 关机
     */
    SHUTDOWN(0x1023),
    /**
     * 重启
     */
    REBOOT(0x1024),
    /**
     * 佩戴检测校准
     */
    CALIBRATION_WEAR(0x1025),
    /**
     * 开启adb
     */
    ENABLE_ADB(0x1026),
    /**
     * 查询adb是否开启
     */
    GET_ADB_ENABLE_STATUS(0x1027),
    /**
     * 设置亮度
     */
    SET_SCREEN_BRIGHTNESS(0x1028),
    /**
     * 获取当前亮度
     */
    GET_SCREEN_BRIGHTNESS(0x1029),
    /**
     * 设置轻度休眠时间
     **/
    SET_LIGHT_SLEEP_IME(0x1030),
    /**
     * 获取轻度休眠时间
     **/
    GET_LIGHT_SLEEP_IME(0x1031),
    /**
     * 设置深度休眠时间
     **/
    SET_DEEP_SLEEP_IME(0x1032),
    /**
     * 获取深度睡眠时间
     **/
    GET_DEEP_SLEEP_IME(0x1033),
    /**
     * 开启/关闭 深度睡眠模式
     **/
    ENABLE_WEAR_DEEP_SLEEP_MODE(0x1034),
    /**
     * 0-没有开启 1-开启：查询是否开启 深度睡眠模式
     **/
    IS_ENABLE_WEAR_DEEP_SLEEP_MODE(0x1035),
    /**
     * 0-成功 1-失败：校准接近传感器
     **/
    CALIBRATE_DISTANCE_SENSOR(0x1036),
    /**
     * 获取长短阈值和传感器当前获取到的值
     **/
    GET_DISTANCE_SENSOR_PARAMS(0x1037),
    //      ==================================== WIFI设置相关 ====================================
    /**
     * 查询Wi-Fi AP信息
     */
    GET_WIFI_AP_INFO(0x1050),
    /**
     * 开启/关闭Wi-Fi AP
     */
    OPEN_CLOSE_WIFI_AP(0x1051),
    /**
     * 获取Wi-Fi开关状态
     */
    GET_WIFI_SWITCH_STATUS(0x1052),
    /**
     * 开启/关闭设备Wi-Fi功能
     */
    OPEN_OR_CLOSE_WIFI(0x1053),
    /**
     * 获取眼镜当前连接的 Wi-Fi 信息
     */
    GET_CONNECT_WIFI_INFO(0x1054),
    /**
     * 眼镜断开当前连接的 Wi-Fi
     */
    DISCONNECT_WIFI(0x1055),
    /**
     * 获取眼镜扫描到的 Wi-Fi 列表
     */
    GET_WIFI_LIST(0x1056),
    /**
     * 眼镜连接已保存的Wi-Fi
     */
    CONNECT_SAVED_WIFI(0x1057),
    /**
     * 添加Wi-Fi
     */
    ADD_WIFI(0x1058),
    /**
     * 获取眼镜已保存的Wi-Fi列表
     */
    GET_SAVED_WIFI_LIST(0x1059),
    /**
     * 删除当前眼镜已保存的Wi-Fi
     */
    REMOVE_SAVED_WIFI(0x105a),
    /**
     * 设置定制Wi-Fi AP信息
     */
    SET_CUSTOMIZE_WIFI_AP_INFO(0x1062),
    /**
     * 获取定制Wi-Fi AP信息
     */
    GET_CUSTOMIZE_WIFI_AP_INFO(0x1063),
    /**
     * 开启/关闭 WIFI P2P
     **/
    ENABLE_WIFI_P2P(0x1065),
    /**
     * 获取WIFI P2P Ip地址
     **/
    GET_WIFI_P2P_IP_ADDRESS(0x1066);


    /**
     * Wire value of the command. The holders compare this field and not ordinal(), so reordering
     * constants is harmless but changing a number is not.
     */
    public final int cmdId;

    /**
     * Stores the id as given. Nothing checks for duplicate ids.
     */
    SettingCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
