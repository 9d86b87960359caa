package com.dravovel.shokzglass

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.util.Log
import com.lanbevel.sxaiglasses.looper.request.IRequest
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.setting.data.WifiApInfoMessage
import com.lanbevel.wifi.transmission.WifiTransmissionSdk
import com.lanbevel.wifi.transmission.api.impl.WifiP2PChannelApi
import com.lanbevel.wifi.transmission.callback.IWifiListener
import com.lanbevel.wifi.transmission.data.ApiEnum
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.NetworkInterface

class SxBridge : MethodChannel.MethodCallHandler,
    ScanBluetoothDeviceListener,
    BluetoothConnectCallback {

    private val context: Context
    private val TAG: String
    private val mainHandler: Handler
    private val wifiJoinRelay: SxWifiJoinRelay

    /** 眼镜热点信息转成回传 Flutter 的 map；info 为 null 时字符串字段为空、数值字段为 null。 */
    private fun wifiApMap(
        success: Boolean,
        info: WifiApInfoMessage.WifiApInfo?,
        code: Int? = null,
        error: String = "",
    ): Map<String, Any?> = mapOf(
        "success" to success,
        "ssid" to (info?.ssid ?: ""),
        "pwd" to (info?.pwd ?: ""),
        "ip" to (info?.ip ?: ""),
        "status" to info?.status,
        "encryptionType" to info?.encryptionType,
        "hidden" to info?.isHidden,
        "errorCode" to info?.errorCode,
        "code" to code,
        "error" to error,
    )

    /**
     * On failure every hotspot field is empty or null and "code" is null, so Flutter sees the same
     * keys as on success.
     */
    private fun wifiApFailure(error: String): Map<String, Any?> = wifiApMap(false, null, error = error)

    // ── wifi-join：手机/平板主动加入热点网络 ────
    // Android 10+ 用 WifiNetworkSpecifier (NetworkRequest)；API 28 及以下返回 requires-api-29。
    /** 已成功加入的网络（onAvailable 记录）。 */
    @Volatile
    private var wifiJoinNetwork: Network? = null
    private var wifiJoinCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * 请求加入指定 SSID 的热点（先释放上一次的请求）。
     * 成功（onAvailable）→ reply `{success:true, phase:"available"}`；不可用/拒绝（onUnavailable）→ `{success:false, error:"unavailable-or-rejected"}`。
     * requestNetwork 自带超时回调（onUnavailable），故不自加 postDelayed（避免与系统回调双调 reply）。
     * 每个请求只回复一次。
     */
    private fun connectWifiNetwork(ssid: String, pwd: String, result: MethodChannel.Result) {
        fun reply(map: Map<String, Any?>) {
            // The network callbacks and this method may run off the main thread, and Flutter
            // requires MethodChannel.Result to be answered on the platform main thread, so every
            // reply is posted to mainHandler.
            mainHandler.post { result.success(map) }
        }

        // Q is API 29, the first level with WifiNetworkSpecifier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            reply(mapOf("success" to false, "error" to "requires-api-29"))
            return
        }
        if (ssid.isEmpty()) {
            reply(mapOf("success" to false, "error" to "invalid-argument"))
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: run {
                reply(mapOf("success" to false, "error" to "no-connectivity-service"))
                return
            }
        // This drops the previous network, relay and callback before registering a new one, so two
        // join requests never stay registered at once.
        releaseWifiJoin()

        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(pwd).build()
        // 热点本身不要求能上互联网，故去掉 INTERNET 能力。
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Each request must reply exactly once. onAvailable can fire again after a reconnect, and
        // the exception path can also reply, so this flag lets only the first outcome through.
        var settled = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "wifiJoin onAvailable $network（仅保存 Network，per-connection 绑定）")
                wifiJoinNetwork = network
                if (!settled) { settled = true; reply(mapOf("success" to true, "phase" to "available")) }
            }
            override fun onUnavailable() {
                Log.i(TAG, "wifiJoin onUnavailable（拒绝/超时/无此网）")
                // Clearing the field here means a later releaseWifiJoin skips unregistering this
                // callback.
                wifiJoinCallback = null
                if (!settled) { settled = true; reply(mapOf("success" to false, "error" to "unavailable-or-rejected")) }
            }
            override fun onLost(network: Network) {
                Log.i(TAG, "wifiJoin onLost $network（热点关闭/被踢/断开），释放中继资源")
                // Only the relay connections are closed here; wifiJoinNetwork and the registered
                // callback are left as they are.
                wifiJoinRelay.closeAll()
            }
        }
        wifiJoinCallback = cb
        try {
            // The timeout is in milliseconds (30 000 ms = 30 s). When it expires the system calls
            // onUnavailable, which sends the failure reply.
            cm.requestNetwork(request, cb, 30_000)   // 30s 超时
            Log.i(TAG, "connectWifiNetwork ssid=$ssid 请求已发（等系统弹窗/授权）")
        } catch (e: Exception) {
            // The callback never got registered, so it is dropped without unregistering.
            wifiJoinCallback = null
            Log.w(TAG, "requestNetwork 异常: ${e.message}")
            if (!settled) {
                settled = true
                reply(mapOf("success" to false, "error" to "exception:${e.message}"))
            }
        }
    }

    /** 归还热点：清掉已加入的网络、关闭中继并注销网络回调。 */
    private fun releaseWifiJoin() {
        wifiJoinNetwork = null; wifiJoinRelay.closeAll()
        val callback = wifiJoinCallback
        wifiJoinCallback = null
        callback?.let {
            try { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it) }
            catch (e: Exception) { Log.w(TAG, "unregisterNetworkCallback 失败: ${e.message}") }
        }
    }

    /** 读已加入网络（未加入时用 active 网络）的 LinkProperties，返回 IPv4 地址与默认网关。 */
    private fun readJoinedWifiNetworkInfo(): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return mapOf("success" to false, "error" to "no-connectivity-service")
        val joined = wifiJoinNetwork
        // Without a joined network, the active network is read instead; "source" tells Flutter
        // which one was used.
        val (active, source) = if (joined == null) Pair(cm.activeNetwork, "active") else Pair(joined, "wifi-join")
        if (active == null) return mapOf("success" to false, "error" to "no-network", "source" to source)
        return try {
            val lp = cm.getLinkProperties(active)
            val ip = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress ?: ""
            val gateway = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""
            // A missing gateway still counts as success, but a missing IPv4 address is a failure.
            if (ip.isEmpty()) return mapOf("success" to false, "error" to "no-ipv4", "source" to source)
            mapOf("success" to true, "source" to source, "ip" to ip, "gateway" to gateway)
        } catch (e: Exception) {
            mapOf("success" to false, "error" to "exception:${e.message}", "source" to source)
        }
    }

    /** 发送 P2P 命令（10 秒超时）；构造或发送时出异常则回调 null。 */
    private fun <T> requestP2pCommand(callback: (T?) -> Unit, block: () -> IRequest<T>) {
        try {
            // Exceptions from building or sending the request reach the callback as null, so the
            // caller still gets an answer.
            block().setTimeOutSecond(10).setCallback(P2pCommandCallback(callback))
        } catch (e: Exception) {
            Log.w(TAG, "P2P 命令异常: ${e.message}")
            callback(null)
        }
    }

    private var p2pSdkListener: IWifiListener? = null

    private fun getWifiP2pApi(): WifiP2PChannelApi {
        val api = WifiTransmissionSdk.geApi(ApiEnum.WIFI_P2P_CHANNEL)
        // This cast throws if the SDK returns a different API type for WIFI_P2P_CHANNEL.
        return api as WifiP2PChannelApi
    }

    private fun unregisterP2pListener() {
        p2pSdkListener?.let { getWifiP2pApi().unregisterWifiListener(it) }
        p2pSdkListener = null
    }

    /** 返回 P2P 所需但尚未授予的运行时权限；已授予时返回 null。 */
    private fun missingP2pRuntimePermission(): String? {
        // On API 33+ P2P needs NEARBY_WIFI_DEVICES; on older versions it needs
        // ACCESS_FINE_LOCATION.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        return if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) null else permission
    }

    private fun p2pStateMap(): Map<String, Any?> {
        // keepaliveActive = P2P group 已成立且 BLE 就绪。
        val snapshot = p2pCoordinator.snapshot()
        return mapOf(
            "state" to snapshot["state"],
            "keepaliveActive" to (snapshot["groupFormed"] == true && isBleReady()),
            "lastError" to snapshot["lastError"],
        )
    }

    private fun readP2pNetworkInfo(): Map<String, Any?> {
        // The glasses' IP from the coordinator is preferred as the gateway over any route gateway.
        val glassesIp = p2pCoordinator.snapshot()["glassesIp"] as? String ?: ""

        // Source 1: iterate all networks; if LinkProperties.interfaceName startsWith "p2p", extract IPv4.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) for (network in cm.allNetworks) {
                val lp = try { cm.getLinkProperties(network) } catch (_: Exception) { null } ?: continue
                val ifName = lp.interfaceName ?: continue
                // The first network whose interface name starts with "p2p" and has an IPv4 address
                // wins; the rest are not checked.
                if (!ifName.startsWith("p2p")) continue
                val ip = lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.address?.hostAddress ?: ""
                if (ip.isEmpty()) continue
                val gateway = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""
                return mapOf("success" to true, "source" to "p2p-linkprops:$ifName", "ip" to ip, "gateway" to (glassesIp.takeIf { it.isNotEmpty() } ?: gateway))
            }
        } catch (e: Exception) {
            Log.w(TAG, "readP2pNetworkInfo ConnectivityManager 枚举异常: ${e.message}")
        }

        // Source 2: fall through to NetworkInterface enumeration
        try {
            // If interfaces cannot be enumerated, the cached values are returned directly.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return p2pCachedFallback()
            for (iface in java.util.Collections.list(interfaces)) {
                val name = iface.name ?: continue
                if (!name.startsWith("p2p")) continue
                if (!iface.isUp) continue
                val ip = iface.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress }
                    ?.hostAddress ?: ""
                if (ip.isEmpty()) continue
                // Here the gateway is only glassesIp, which may be an empty string.
                return mapOf("success" to true, "source" to "p2p-interface:$name", "ip" to ip, "gateway" to glassesIp)
            }
        } catch (e: Exception) {
            Log.w(TAG, "readP2pNetworkInfo NetworkInterface 枚举异常: ${e.message}")
        }

        // Source 3: cached fallback
        return p2pCachedFallback()
    }

    private val p2pCoordinator: SxP2pCoordinator
}
