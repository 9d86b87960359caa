/*
 * Relays raw TCP bytes between this device's loopback interface and a restricted "joined" network
 * that the provider lambda returns. On the outbound side, ensureOutRelay first dials a socket
 * bound to that network, then opens an ephemeral loopback listener and registers both under the
 * key "ip:port". An accept thread pairs each local client with that pre-dialed leg, or with a
 * fresh dial, and two pump threads copy bytes in each direction. On the inbound side, startInRelay
 * marks a listener to the network, binds it to the network's IPv4 address and forwards each
 * accepted peer to a loopback port. Three concurrent maps hold the shared state, and closing a
 * listener makes its accept loop drop its own entry and exit.
 */
package com.dravovel.shokzglass

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Field
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * SxWifiJoinRelay - 入网（受限网络）TCP 中继。
 *
 * 经 `Network.bindSocket` 把 Socket 绑到 [networkProvider] 提供的入网网络上，
 * 本类只做连接的原样字节搬运：
 *  - 出向中继：loopback ServerSocket:`relayPort`，接入的连接被转发到受限网
 *    `targetIp:targetPort`（眼镜腿在 ensureOutRelay 阶段预拨）。
 *  - 入向中继：监听「入网网络上的本机 IPv4」:`listenPort`，接入的连接被转发到
 *    本机 loopback `forwardPort`。
 *  - [networkProvider] 返回 null 时，各方法均以 no-joined-network 拒绝。
 */
class SxWifiJoinRelay(
    private val context: Context,
    private val networkProvider: () -> Network?,
) {

    private val TAG = "SxWifiJoinRelay"

    /** outRelayKey(=targetIp:targetPort) → 监听中的 loopback ServerSocket。 */
    private val outRelays = ConcurrentHashMap<String, ServerSocket>()

    /** outRelayKey → 已预拨的「眼镜腿」Socket（绑定到入网网络）。 */
    private val pendingGlasses = ConcurrentHashMap<String, Socket>()

    /** listenPort → 监听中的 ServerSocket（bind 在入网网络 IPv4 上）。 */
    private val inRelays = ConcurrentHashMap<Int, ServerSocket>()

    /**
     * 确保出向中继就绪，返回 `{success, relayPort, reused}`。
     * 已有同 (targetIp,targetPort) 中继且存活则复用其 `relayPort`。
     */
    fun ensureOutRelay(targetIp: String, targetPort: Int): Map<String, Any?> {
        // Only emptiness and non-positive ports are rejected here; a port such as 70000 passes,
        // and the later InetSocketAddress throws inside dialGlassesLeg, so the result is
        // "glasses-dial-failed".
        if (targetIp.isEmpty() || targetPort <= 0) {
            return relayFailure("invalid-argument")
        }
        val network = networkProvider() ?: return relayFailure("no-joined-network")
        val key = "$targetIp:$targetPort"

        val existing = outRelays[key]
        if (existing != null) {
            val pendingAlive = pendingGlasses[key]
            // Reuse needs the listener open, an unconsumed pre-dialed leg that is still open, and
            // a passing network probe. Once a client has taken the leg, there is no pendingGlasses
            // entry, so the next call tears the relay down and returns a new relayPort.
            if (!existing.isClosed && pendingAlive != null && !pendingAlive.isClosed &&
                networkAlive(network)
            ) {
                return mapOf("success" to true, "relayPort" to existing.localPort, "reused" to true)
            }
            // The two-argument remove deletes the entry only if it still maps to this instance, so
            // a relay that another thread just registered survives. Closing the listener also ends
            // its accept loop.
            outRelays.remove(key, existing)
            runCatching { existing.close() }
            runCatching { pendingAlive?.close() }
            pendingGlasses.remove(key, pendingAlive)
        }

        // 与监听中继一并预拨眼镜腿；预拨失败返回 glasses-dial-failed。
        val glasses = dialGlassesLeg(network, targetIp, targetPort)
            ?: return relayFailure("glasses-dial-failed")

        val server = try {
            ServerSocket().apply {
                // Port 0 lets the system choose an ephemeral port, which is returned as relayPort.
                // The listener is on loopback only and is not marked to the joined network.
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), RELAY_BACKLOG)
            }
        } catch (e: IOException) {
            outRelays.remove(key)
            runCatching { glasses.close() }
            Log.w(TAG, "出向中继 bind 失败: ${e.message}")
            return relayFailure("bind-failed:${e.message}")
        }
        // putIfAbsent settles concurrent calls for the same key. The loser closes its own listener
        // and dialed leg and reports the winner's port with reused=true.
        val registered = outRelays.putIfAbsent(key, server)
        if (registered != null) {
            runCatching { server.close() }
            runCatching { glasses.close() }
            return mapOf("success" to true, "relayPort" to registered.localPort, "reused" to true)
        }
        // The leg is stored before the accept thread starts, so the first client can find it.
        pendingGlasses[key] = glasses
        startDaemonThread("sx-wifi-join-out") { acceptOutLoop(server, network, targetIp, targetPort, key) }
        Log.i(TAG, "出向中继已建立 loopback:${server.localPort} → $key（眼镜腿先行，受限网）")
        return mapOf("success" to true, "relayPort" to server.localPort, "reused" to false)
    }

    /**
     * Runs on its own daemon thread until accept throws, which happens once the listener is
     * closed. Each client gets a separate thread, so a slow fallback dial does not block further
     * accepts.
     */
    private fun acceptOutLoop(server: ServerSocket, network: Network, targetIp: String, targetPort: Int, key: String) {
        while (true) {
            val client = try {
                server.accept()
            } catch (_: IOException) {
                // 服务端已关闭：移除登记并退出循环。
                if (outRelays.remove(key, server)) {
                    // 关闭尚未被消费的预拨眼镜腿。
                    runCatching { pendingGlasses.remove(key)?.close() }
                }
                return
            }
            startDaemonThread("sx-wifi-join-conn") {
                pairOutboundConnection(client, network, targetIp, targetPort, key)
            }
        }
    }

    /**
     * 消费预拨好的「眼镜腿」与接入连接配对，然后两腿双向原样字节转发。
     * 预拨缺席或已关闭时改为即拨；即拨失败则关闭接入连接。
     */
    private fun pairOutboundConnection(local: Socket, network: Network, targetIp: String, targetPort: Int, key: String) {
        // remove claims the leg atomically, so two concurrent clients never share it. The first
        // gets the pre-dialed leg and the second dials fresh, waiting up to
        // GLASSES_DIAL_TIMEOUT_MS.
        val tk = pendingGlasses.remove(key)
        val eye = if (tk != null && !tk.isClosed) {
            tk
        } else {
            runCatching { tk?.close() }
            dialGlassesLeg(network, targetIp, targetPort)
        } ?: run {
            // With no usable leg, closing the local socket ends the client's connection at once.
            runCatching { local.close() }
            return
        }
        // The network-side leg already had no-delay set in dialGlassesLeg.
        local.tcpNoDelay = true
        Log.i(TAG, "出向中继连接建立 → $targetIp:$targetPort（受限网，眼镜腿先行）")
        // Returns immediately; from here the two pump threads own both sockets and close them.
        pumpBothDirections(local, eye)
    }

    /**
     * 起入向中继，返回 `{success, bindIp, reused}`。
     * 已有监听中继则复用并回传其 `bindIp`。
     */
    fun startInRelay(listenPort: Int, forwardPort: Int): Map<String, Any?> {
        if (listenPort <= 0 || forwardPort <= 0) {
            return relayFailure("invalid-argument")
        }
        val network = networkProvider() ?: return relayFailure("no-joined-network")

        val existing = inRelays[listenPort]
        // Reuse is keyed only by listenPort, so forwardPort is ignored on reuse. For example,
        // startInRelay(9000, 8000) followed by startInRelay(9000, 8001) still forwards to 8000.
        if (existing != null && !existing.isClosed) {
            // A bound listener reports the joined IPv4 it was bound to; if that is null, an empty
            // string is returned.
            val bindIp = existing.inetAddress?.hostAddress ?: ""
            return mapOf("success" to true, "bindIp" to bindIp, "reused" to true)
        }

        // The first IPv4 link address is used, so a network with only IPv6 addresses fails here.
        val joinedIp = joinedNetworkIpv4(network)
            ?: return relayFailure("no-ipv4-on-joined-network")

        val server = try {
            ServerSocket().apply {
                // bind 之前把 socket 标记到入网网络；标记失败则关闭并返回 server-mark-failed。
                if (!markServerSocketToNetwork(this, network)) {
                    runCatching { close() }
                    // Because apply is inline, this return leaves startInRelay directly, with no
                    // IOException for the outer catch.
                    return relayFailure("server-mark-failed")
                }
                try {
                    // Binding to the joined address rather than a wildcard makes the listener
                    // reachable only through that network's address.
                    bind(InetSocketAddress(InetAddress.getByName(joinedIp), listenPort), RELAY_BACKLOG)
                } catch (e: IOException) {
                    runCatching { close() }
                    // Rethrown so the outer catch reports "bind-failed:" with the message.
                    throw e
                }
            }
        } catch (e: IOException) {
            // When existing is non-null here it is already closed, so only that stale entry is
            // cleared.
            existing?.let { inRelays.remove(listenPort, it) }
            Log.w(TAG, "入向中继 bind 失败（端口被占?）: ${e.message}")
            return relayFailure("bind-failed:${e.message}")
        }
        // putIfAbsent 收敛并发占同端口，败者关闭自身并回传胜者 bindIp。
        val registered = inRelays.putIfAbsent(listenPort, server)
        if (registered != null) {
            runCatching { server.close() }
            val winnerIp = registered.inetAddress?.hostAddress ?: ""
            return mapOf("success" to true, "bindIp" to winnerIp, "reused" to true)
        }
        startDaemonThread("sx-wifi-join-in") { acceptInLoop(server, network, listenPort, forwardPort) }
        Log.i(TAG, "入向中继已建立 $joinedIp:$listenPort（受限网）→ 127.0.0.1:$forwardPort")
        return mapOf("success" to true, "bindIp" to joinedIp, "reused" to false)
    }

    /**
     * After stopInRelay or closeAll closes the listener, accept throws. The instance-checked
     * remove then leaves alone any newer listener registered on the same port.
     */
    private fun acceptInLoop(server: ServerSocket, network: Network, listenPort: Int, forwardPort: Int) {
        while (true) {
            val glasses = try {
                server.accept()
            } catch (_: IOException) {
                // 服务端已关闭：移除登记并退出循环。
                inRelays.remove(listenPort, server)
                return
            }
            startDaemonThread("sx-wifi-join-acc") {
                relayInboundConnection(glasses, network, forwardPort)
            }
        }
    }

    /**
     * 一条入向连接：接入后拨本机 loopback `forwardPort`，两腿双向原样字节转发。
     * `network` 当前未使用。
     */
    private fun relayInboundConnection(glasses: Socket, network: Network, forwardPort: Int) {
        // This leg is a plain socket, not bound to the joined network, because it only reaches
        // loopback.
        val sink = Socket()
        try {
            sink.tcpNoDelay = true
            glasses.tcpNoDelay = true
            // If nothing listens on forwardPort, a loopback connect is normally refused at once
            // rather than waiting for the 3000 ms timeout.
            sink.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), forwardPort), FORWARD_CONNECT_TIMEOUT_MS)
            // glasses.port is the remote port of the accepted peer.
            Log.i(TAG, "入向中继连接建立 眼镜→${glasses.port}（受限网）→ loopback:$forwardPort")
            pumpBothDirections(glasses, sink)
        } catch (e: Exception) {
            Log.w(TAG, "入向中继转发失败（loopback sink 未监听?）: ${e.message}")
            runCatching { glasses.close() }
            runCatching { sink.close() }
        }
    }

    /**
     * 关闭并移除对应入向监听中继。返回是否命中登记的中继。
     */
    fun stopInRelay(listenPort: Int): Boolean {
        // Removing before closing means the accept loop's later instance-checked remove finds
        // nothing. An unknown port returns false without touching anything.
        val server = inRelays.remove(listenPort) ?: return false
        Log.i(TAG, "入向中继停止 :$listenPort")
        runCatching { server.close() }
        return true
    }

    /** 关闭并清空全部出向中继、预拨眼镜腿与入向中继。 */
    fun closeAll() {
        // Skips work and the log line when nothing is registered.
        if (outRelays.isEmpty() && inRelays.isEmpty() && pendingGlasses.isEmpty()) return
        // Iterating over key snapshots allows removal during the loop. Only listeners and pending
        // legs are closed; connections that are already being pumped are not held in these maps
        // and keep running.
        for (key in outRelays.keys.toList()) {
            outRelays.remove(key)?.let { runCatching { it.close() } }
        }
        for (key in pendingGlasses.keys.toList()) {
            pendingGlasses.remove(key)?.let { runCatching { it.close() } }
        }
        for (port in inRelays.keys.toList()) {
            inRelays.remove(port)?.let { runCatching { it.close() } }
        }
        Log.i(TAG, "已释放全部 wifi-join 中继资源")
    }

    /**
     * 把 ServerSocket 标记到指定 Network：先反射调用 bindSocket(ServerSocket)；
     * 失败再反射取 ServerSocket 实现的 fd 传给 Network.bindSocket(FileDescriptor)。
     * 都失败则返回 false。
     */
    private fun markServerSocketToNetwork(server: ServerSocket, network: Network): Boolean {
        // 路径 1：bindSocket(ServerSocket) 重载存在则直调
        try {
            // getMethod throws if this overload does not exist; the throw is caught and control
            // falls through to the descriptor path.
            val m = Network::class.java.getMethod("bindSocket", ServerSocket::class.java)
            m.invoke(network, server)
            Log.i(TAG, "ServerSocket 已标记受限网络（bindSocket(ServerSocket) 反射）")
            return true
        } catch (t: Throwable) {
            Log.w(TAG, "bindSocket(ServerSocket) 反射不可用，转 fd 兜底: $t")
        }
        // 路径 2：反射拿 ServerSocket 实现的 fd 走 bindSocket(FileDescriptor)
        return try {
            // Any reflective failure here, including hidden-API restrictions, lands in the
            // Throwable catch and yields false.
            val getImplMethod = ServerSocket::class.java.getDeclaredMethod("getImpl")
            getImplMethod.isAccessible = true
            val impl = getImplMethod.invoke(server)
            val implClass = impl.javaClass
            // The "fd" field is looked up on the implementation's class chain, with SocketImpl's
            // own declared field as a fallback.
            val fdField = getFieldSafe(implClass, "fd")
                ?: Class.forName("java.net.SocketImpl").getDeclaredField("fd")
            fdField.isAccessible = true
            // The safe cast turns a value of any other type into null, which is reported as
            // failure.
            val fd = fdField.get(impl) as? FileDescriptor
            if (fd == null) {
                Log.e(TAG, "ServerSocket fd 提取失败（null）")
                return false
            }
            network.bindSocket(fd)
            Log.i(TAG, "ServerSocket 已标记受限网络（fd → bindSocket(FileDescriptor) 公开路径）")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "ServerSocket 标记受限网络失败（两条路径均不可用，入向中继不可用）: $t")
            false
        }
    }

    /** 向上（沿继承链）查找字段。找不到返回 null。 */
    private fun getFieldSafe(cls: Class<*>, name: String): Field? {
        // Walks from cls up through its superclasses and returns the first declared match; the
        // result is null once the chain ends without one.
        var c: Class<*>? = cls
        while (c != null) {
            try {
                return c.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
            }
            c = c.superclass
        }
        return null
    }

    /**
     * 取该 Network 上的本机 IPv4 地址，入向中继用它做 bind。取不到返回 null。
     */
    private fun joinedNetworkIpv4(network: Network): String? {
        return try {
            // The non-local return inside try makes a missing service yield null.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            // Null link properties, or no IPv4 among the link addresses, collapse the chain to
            // null.
            cm.getLinkProperties(network)
                ?.linkAddresses
                ?.firstOrNull { it.address is Inet4Address }
                ?.address
                ?.hostAddress
        } catch (e: Exception) {
            Log.w(TAG, "读取受限网络 LinkProperties 失败: ${e.message}")
            null
        }
    }

    /** 对 (a,b) 双向字节泵；任一方向 IOException/EOF 即关闭两腿并退出。 */
    private fun pumpBothDirections(a: Socket, b: Socket) {
        // Two threads serve each connection. Each one closes both sockets when it ends, which
        // makes the other direction's blocked read throw, so both pumps stop together.
        startDaemonThread("sx-wifi-join-pump") { copyStream(a, b) }
        startDaemonThread("sx-wifi-join-pump") { copyStream(b, a) }
    }

    private fun copyStream(from: Socket, to: Socket) {
        // Each direction gets its own 64 KiB buffer.
        val buf = ByteArray(PUMP_BUFFER_BYTES)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val n = input.read(buf)
                // A negative count means end of stream; a count of zero writes nothing and loops.
                if (n < 0) break
                if (n > 0) {
                    output.write(buf, 0, n)
                    // Flushing after every chunk forwards bytes without holding them in a buffer.
                    output.flush()
                }
            }
        } catch (_: IOException) {
            // 一侧中断：落到 finally 关闭两腿，另一方向泵随之退出。
        } finally {
            // Even a clean end of stream closes both sockets, so a half-close on one side ends the
            // whole relayed connection.
            runCatching { from.close() }
            runCatching { to.close() }
        }
    }

    /**
     * Callers see a map such as {success=false, error="bind-failed:<message>"}.
     */
    private fun relayFailure(error: String): Map<String, Any?> = mapOf(
        "success" to false,
        "error" to error,
    )

    /**
     * 网络存活探针：构造一个未连接 Socket 并 bindSocket 到该网络，
     * 抛异常即视为网络不可用。
     */
    private fun networkAlive(network: Network): Boolean = try {
        // The probe never connects; bindSocket throws when the network is no longer usable, which
        // maps to false.
        Socket().let { probe ->
            try {
                network.bindSocket(probe)
            } finally {
                runCatching { probe.close() }
            }
        }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * 拨「眼镜腿」：绑定到入网网络、带超时。失败返回 null。
     */
    private fun dialGlassesLeg(network: Network, targetIp: String, targetPort: Int): Socket? {
        // bindSocket must come before connect for the socket's traffic to use the joined network.
        val glasses = Socket()
        try {
            network.bindSocket(glasses)
            glasses.tcpNoDelay = true
            // This InetSocketAddress constructor resolves targetIp as a host name before
            // connecting within GLASSES_DIAL_TIMEOUT_MS.
            glasses.connect(InetSocketAddress(targetIp, targetPort), GLASSES_DIAL_TIMEOUT_MS)
            return glasses
        } catch (e: Exception) {
            runCatching { glasses.close() }
            Log.w(TAG, "眼镜腿拨号失败（目标不可达/网络失效）: ${e.message}")
            return null
        }
    }

    /**
     * Daemon threads do not keep the process's JVM alive. Threads are not pooled, so each outbound
     * connection uses a short-lived pairing thread plus two pump threads.
     */
    private fun startDaemonThread(name: String, block: () -> Unit) {
        Thread { block() }.apply {
            this.name = name
            isDaemon = true
            start()
        }
    }

    /**
     * Timeouts are in milliseconds and apply per connect attempt; the backlog applies to each
     * listener separately.
     */
    companion object {
        /** 中继监听队列长度。 */
        private const val RELAY_BACKLOG = 8

        /** 拨「眼镜腿」的连接超时（毫秒）。 */
        private const val GLASSES_DIAL_TIMEOUT_MS = 3_000

        /** 入向中继本机 loopback sink 连接超时（毫秒）。 */
        private const val FORWARD_CONNECT_TIMEOUT_MS = 3_000

        /** 字节泵单次读写缓冲（字节）。 */
        private const val PUMP_BUFFER_BYTES = 64 * 1024
    }
}
