package com.dravovel.shokzglass

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.servers.spp.SppServer
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Handles Flutter method calls and vendor scan and connect callbacks for the glasses. Results and
 * events go back to Flutter on `mainHandler`.
 */
class SxBridge(
    private val context: Context,
    private val channel: MethodChannel,
    private val mainHandler: Handler,
) : MethodChannel.MethodCallHandler, ScanBluetoothDeviceListener, BluetoothConnectCallback {

    internal val TAG: String = "SxBridge"

    // 当前连接设备的 MAC 与名称。
    private var connectedAddress: String? = null
    private var connectedName: String? = null

    // 最近一次拿到的电量，取不到时兜底返回。
    private var lastBattery: Int = 0

    // 经典蓝牙链路是否已连接（由厂商连接事件与 ACL 广播更新）。
    @Volatile private var classicLinkUp: Boolean = false
    // 眼镜经典蓝牙 MAC；系统广播只处理该地址的设备事件。
    @Volatile private var lastClassicMac: String? = null
    // 为 true 时 buildBoundList 把设备视为未连接。
    @Volatile private var watchdogDead: Boolean = false
    // 最近一次进入 bonding 的时间（elapsedRealtime），用于计算 bonding→none 的耗时。
    @Volatile private var bondStartElapsedMs: Long = 0L
    // 连续配对失败次数；bonded 清零，bonding→none 递增。
    // 同时作为 onClassicAudioEvent(bond) 的 failCount 上报。
    @Volatile private var consecutiveBondFailures: Int = 0
    // 最近一次配对失败的耗时与发生时间。
    @Volatile private var lastBondFailureDurationMs: Long = 0L
    @Volatile private var lastBondFailureAtMs: Long = 0L

    /**
     * 清掉手机系统侧与眼镜相关的 bond 记录（反射 removeBond）。
     * 地址匹配 targetAddress，或名称像眼镜的已配对设备都会被清掉。
     *
     * @param targetAddress 目标地址；为 null 时仅按名称关键字匹配。
     * @return 实际清掉的数量
     */
    private fun removePhoneSideGlassesBonds(targetAddress: String?): Int {
        var removed = 0
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return 0
            val bonded: Set<BluetoothDevice>? = try {
                adapter.bondedDevices
            } catch (e: Exception) {
                Log.w(TAG, "remove: 枚举 bondedDevices 失败: ${e.message}")
                return 0
            }
            bonded?.forEach { device ->
                val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
                val isTarget = targetAddress != null &&
                    device.address.equals(targetAddress, ignoreCase = true)
                // Name matches are removed even when `targetAddress` is given, so other
                // glasses-like bonds are cleared too.
                if (isTarget || isSxGlassesBondName(name)) {
                    val ok = removeBondReflect(device)
                    // Only removals that report success are counted. Failures are still logged.
                    if (ok) removed++
                    Log.i(TAG, "remove: 手机侧清 bond ${device.address} name=$name " +
                        "ok=$ok")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "remove: 手机侧 bond 清理异常: ${e.message}")
        }
        return removed
    }

    private fun isSxGlassesBondName(name: String): Boolean {
        // Upper-casing makes the prefix and keyword match case-insensitive. An empty name never
        // matches.
        val upper = name.uppercase()
        // 名称以 GLASS_ 或 AI_G401 开头，或包含 HOMER，即视为眼镜。
        return upper.startsWith("GLASS_") || upper.startsWith("AI_G401") ||
            upper.contains("HOMER")
    }

    /**
     * 查询经典蓝牙 A2DP / HEADSET 连接态，任一非断开即返回 true。
     */
    private fun probeClassicConnected(adapter: BluetoothAdapter?, device: BluetoothDevice?): Boolean {
        // Returns `false` when either argument is `null`. HEADSET is queried only when A2DP
        // reports disconnected.
        Triple(
            adapter ?: return false,
            device ?: return false,
            true
        ).let { (ad, dev, _) ->
            val a2dp = isProfileConnected(ad, dev, BluetoothProfile.A2DP, BluetoothA2dp::class.java)
            if (a2dp) return true
            val hfp = isProfileConnected(ad, dev, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)
            return hfp
        }
    }

    private fun <T : BluetoothProfile> isProfileConnected(
        adapter: BluetoothAdapter, device: BluetoothDevice, profileId: Int, profileClass: Class<T>
    ): Boolean {
        val proxy = getProfileProxy(adapter, profileId, profileClass) ?: return false
        return try {
            // `STATE_CONNECTING` and `STATE_DISCONNECTING` also count as connected, because only
            // `STATE_DISCONNECTED` returns `false`.
            proxy.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED
        } finally {
            // Each check opens its own proxy and closes it here, even if `getConnectionState`
            // throws.
            adapter.closeProfileProxy(profileId, proxy)
        }
    }

    private fun <T : BluetoothProfile> getProfileProxy(
        adapter: BluetoothAdapter, profileId: Int, profileClass: Class<T>
    ): T? {
        // The listener fills this box from another callback, and `latch` makes that write visible
        // to the waiting thread.
        val box = Ref.ObjectRef<BluetoothProfile?>()
        return try {
            val latch = CountDownLatch(1)
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    box.element = proxy
                    latch.countDown()
                }
                override fun onServiceDisconnected(profile: Int) {
                }
            }
            val ok = adapter.getProfileProxy(context, listener, profileId)
            // When the request is refused, no callback will come, so the method returns without
            // waiting.
            if (!ok) return null
            // 最多等 2 秒拿 proxy
            latch.await(2, TimeUnit.SECONDS)
            profileClass.cast(box.element)
        } catch (e: Exception) {
            Log.w(TAG, "getProfileProxy($profileId) 异常: ${e.message}")
            null
        }
    }

    /**
     * 拉起经典蓝牙链路：先在 SPP 未连接时发起 SPP 连接，
     * 再对尚未连接的 A2DP / HEADSET 反射调用 connect(device)。
     *
     * @return 是否有 profile 成功发起了连接
     */
    private fun pullClassicLink(adapter: BluetoothAdapter, device: BluetoothDevice): Boolean {
        var kicked = false
        try {
            val spp = SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.SPP) as? SppServer
            // A failed or skipped SPP connect does not stop the A2DP and HEADSET attempts below.
            if (spp != null && !spp.getWorker().isConnected) {
                Log.i(TAG, "D24 SPP 官方通道连接发起 ${device.address}")
                spp.getWorker().connect(device)
            }
        } catch (e: Exception) {
            Log.w(TAG, "SPP connect 异常: ${e.message}")
        }
        // 1) A2DP 音频
        if (!isProfileConnected(adapter, device, BluetoothProfile.A2DP, BluetoothA2dp::class.java)) {
            // The call sits left of `|| kicked` so it always runs. Written as `kicked ||
            // connectProfile(...)`, a successful A2DP start would skip HEADSET.
            kicked = connectProfile(adapter, device, BluetoothProfile.A2DP, BluetoothA2dp::class.java, "A2DP") || kicked
        }
        // 2) HEADSET 免提
        if (!isProfileConnected(adapter, device, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)) {
            // Each of the four proxy fetches in this method may wait up to 2 seconds, so one call
            // can block for about 8 seconds.
            kicked = connectProfile(adapter, device, BluetoothProfile.HEADSET, BluetoothHeadset::class.java, "HEADSET") || kicked
        }
        return kicked
    }

    /** 对指定 profile 取 proxy 并反射 connect(device)。 */
    private fun <T : BluetoothProfile> connectProfile(
        adapter: BluetoothAdapter, device: BluetoothDevice, profileId: Int,
        profileClass: Class<T>, tag: String
    ): Boolean {
        val proxy = getProfileProxy(adapter, profileId, profileClass) ?: return false
        return try {
            invokeProfileConnect(proxy, device, tag)
        } finally {
            adapter.closeProfileProxy(profileId, proxy)
        }
    }

    private fun invokeProfileConnect(proxy: BluetoothProfile, device: BluetoothDevice, tag: String): Boolean {
        return try {
            val m = proxy.javaClass.getMethod("connect", BluetoothDevice::class.java)
            // `connect(BluetoothDevice)` is not public API, so it is reached by reflection. Any
            // lookup or invoke failure lands in the `catch` below.
            m.isAccessible = true
            // Comparing with `true` turns a `null` or non-Boolean return into `false`.
            val ok = m.invoke(proxy, device) == true
            Log.i(TAG, "D24 profile 直连 $tag 发起=$ok")
            ok
        } catch (e: Exception) {
            // 反射失败只记录日志并返回 false
            Log.w(TAG, "D24 profile 直连 $tag 反射失败: ${e.message}")
            false
        }
    }

    /** 同步查询眼镜经典蓝牙 MAC（最多等待 10 秒），取不到或为空时返回 null。 */
    private fun queryClassicMac(): String? {
        val service = getGlassesService() ?: return null
        val box = Ref.ObjectRef<String?>()
        try {
            val latch = CountDownLatch(1)
            // A worker of another type throws `ClassCastException`, which is caught, and the
            // method returns `null`.
            val worker = service.getWorker() as GlassesServiceWorker
            worker.getBluetoothAddress()
                .setTimeOutSecond(8)
                .setCallback(object : ResponseCallback<String> {
                    override fun onResult(data: String?) {
                        box.element = data
                        latch.countDown()
                    }
                })
            // The vendor request times out at 8 seconds and the latch at 10, leaving the vendor
            // timeout room to fire first. The caller is blocked for up to 10 seconds.
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "getBluetoothAddress 异常: ${e.message}")
        }
        // An empty address is treated the same as no answer.
        return box.element?.takeIf { it.isNotEmpty() }
    }

    /**
     * 订阅厂商经典蓝牙事件（连接 / 配对模式），并注册系统 bond / ACL 广播，
     * 统一通过 onClassicAudioEvent 上报 Flutter。
     * classicAudioSubscribed 保证只订阅一次；广播接收器由 bondReceiver 持有。
     */
    @Volatile private var classicAudioSubscribed = false
    // bond / ACL 广播接收器
    private var bondReceiver: BroadcastReceiver? = null

    private fun subscribeClassicAudioEvents() {
        if (classicAudioSubscribed) return
        // The flag is set before any subscription is tried, so one that throws is not retried on a
        // later call.
        classicAudioSubscribed = true

        // 厂商经典蓝牙连接事件：置 classicLinkUp 并上报。
        try {
            getAiBluetoothService()?.worker?.subscribeConnectedBT()
                ?.setAlways()
                ?.setCallback(object : ResponseCallback<String> {
                    override fun onResult(data: String?) {
                        // data 为已连接设备的 MAC
                        Log.i(TAG, "D16 厂商事件: 经典蓝牙已连接 mac=$data")
                        classicLinkUp = true
                        mainHandler.post {
                            channel.invokeMethod("onClassicAudioEvent",
                                mapOf("event" to "connected", "address" to (data ?: "")))
                        }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "subscribeConnectedBT 异常: ${e.message}") }

        // 厂商配对模式事件。
        try {
            getAiBluetoothService()?.worker?.subscribeEnterPairMode()
                ?.setAlways()
                ?.setCallback(object : ResponseCallback<Boolean> {
                    override fun onResult(data: Boolean?) {
                        Log.i(TAG, "D16 厂商事件: 配对模式 entered=$data")
                        mainHandler.post {
                            channel.invokeMethod("onClassicAudioEvent",
                                mapOf("event" to "pairMode", "entered" to (data == true)))
                        }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "subscribeEnterPairMode 异常: ${e.message}") }

        // 系统广播：BOND_STATE_CHANGED 跟踪配对结果，ACL_CONNECTED / ACL_DISCONNECTED 跟踪经典链路。
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    intent ?: return
                    @Suppress("DEPRECATION")
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // A `null` `lastClassicMac` never equals a device address, so until it is set
                    // every bond and ACL broadcast is dropped.
                    if (device == null || device.address != lastClassicMac) return
                    when (intent.action) {
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                            val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                            val stateStr = when (state) {
                                BluetoothDevice.BOND_BONDING -> "bonding"
                                BluetoothDevice.BOND_BONDED -> "bonded"
                                BluetoothDevice.BOND_NONE -> "none"
                                else -> "unknown"
                            }
                            var failed = false
                            var durationMs = 0L
                            when (state) {
                                BluetoothDevice.BOND_BONDING -> bondStartElapsedMs = SystemClock.elapsedRealtime()
                                // A successful bond resets the failure streak, so `failCount`
                                // counts only failures since the last `bonded`.
                                BluetoothDevice.BOND_BONDED -> { bondStartElapsedMs = 0L; consecutiveBondFailures = 0 }
                                BluetoothDevice.BOND_NONE -> {
                                    // A `none` with no `bonding` before it (for example, after
                                    // `removeBond`) is not a failure. For example, `bonding` at
                                    // 10000 ms and `none` at 13500 ms gives `durationMs` 3500 and
                                    // adds one to the failure count.
                                    if (bondStartElapsedMs > 0L) {
                                        // 先经过 bonding 再回到 none，记为一次配对失败。
                                        failed = true
                                        durationMs = (SystemClock.elapsedRealtime() - bondStartElapsedMs)
                                        bondStartElapsedMs = 0L
                                        consecutiveBondFailures += 1
                                        lastBondFailureDurationMs = durationMs
                                        // Recorded on the same `elapsedRealtime` clock as the bond
                                        // start, so it is comparable with `bondStartElapsedMs`.
                                        lastBondFailureAtMs = android.os.SystemClock.elapsedRealtime()
                                        Log.w(TAG, "D16 配对失败签名: bonding→none 耗时=${durationMs}ms 连败=${consecutiveBondFailures} extras=${dumpIntentExtras(intent)}")
                                    }
                                }
                            }
                            Log.i(TAG, "D16 系统事件: bond ${device.address} -> $stateStr")
                            // Flutter method-channel calls must run on the platform main thread,
                            // so every event is posted through `mainHandler`.
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "bond", "state" to stateStr,
                                        "address" to device.address,
                                        "failed" to failed,
                                        "failCount" to consecutiveBondFailures,
                                        "durationMs" to durationMs))
                            }
                        }
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            classicLinkUp = true
                            Log.i(TAG, "D24 系统事件: ACL 已连接 ${device.address}")
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "connected", "address" to device.address, "source" to "acl"))
                            }
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            classicLinkUp = false
                            Log.i(TAG, "D24 系统事件: ACL 断开 ${device.address}")
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "disconnected", "address" to device.address, "source" to "acl"))
                            }
                        }
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            })
            // Kept so the receiver stays reachable after registration. Only the first subscribe
            // call registers it.
            bondReceiver = receiver
        } catch (e: Exception) { Log.w(TAG, "注册 bond/ACL 广播失败: ${e.message}") }
    }

    /**
     * 拉取眼镜电量，并附带当前连接设备的地址与名称；结果在主线程返回。
     * 取不到服务或出错时只返回最近一次的电量。
     */
    private fun fetchDeviceInfo(result: MethodChannel.Result) {
        val service = getGlassesService()
        if (service == null) {
            result.success(mapOf("battery" to lastBattery))
            return
        }
        try {
            val worker = service.worker as GlassesServiceWorker
            val batteryRequest = worker.getBatteryValue()
            // 电量回调里回主线程返回 result。
            batteryRequest.setCallback { battery ->
                if (battery != null) lastBattery = battery
                val addr = connectedAddress
                val name = connectedName
                val map = mapOf(
                    "battery" to (battery ?: -1),
                    "address" to (addr ?: ""),
                    "name" to (name ?: ""),
                )
                mainHandler.post { result.success(map) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceInfo 异常: ${e.message}", e)
            // This fallback map has no `address` or `name` keys, unlike the success path.
            result.success(mapOf("battery" to lastBattery))
        }
    }

    /**
     * 列出已绑定设备：只包含当前连接的这一台，没有连接时返回空列表。
     * bondState=12（BOND_BONDED）。
     */
    private fun buildBoundList(): List<Map<String, Any>> {
        // With no current connection, the list is empty even if the phone still holds a bond.
        val addr = connectedAddress ?: return emptyList()
        // watchdog 未判死且 BLE 仍存活才算已连接。
        val alive = !watchdogDead && isBleAlive(addr)
        return listOf(
            mapOf(
                "name" to (connectedName ?: "GLASS"),
                "address" to addr,
                "isBound" to true,
                "type" to 1,
                "isConnected" to alive,
                "bondState" to 12, // BOND_BONDED
            )
        )
    }

}
