/*
 * Runs one Wi-Fi P2P group session at a time through the gateway: start enables P2P, creates a
 * group, waits for its credentials through the listener, then asks for the glasses IP and replies
 * once per session. Each start, close and detach bumps generation and cancels the current Owner,
 * so owns() and the generation check in event() drop replies, events and listener callbacks from
 * older sessions. Fields are guarded by lock, blocking waits run on the resources thread outside
 * the lock, and replies and events leave through dispatch. Close and detach queue cleanup on that
 * same thread, so a later runStart only begins after an earlier cleanup has finished.
 */
package com.dravovel.shokzglass

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * P2P 热点协调器：每次会话对应一个 generation，旧会话在每个边界上被视为已取消，
 * 其回调与事件不再生效。耗时的网关调用在单线程 resources 执行器上运行。
 */
internal class SxP2pCoordinator(
    private val gateway: SxP2pGateway,
    private val dispatch: (() -> Unit) -> Unit,
    private val publish: (Map<String, Any?>) -> Unit,
    private val commandTimeoutMs: Long = 12_000,
    private val groupTimeoutMs: Long = 30_000,
) {
    /**
     * Guards every mutable field here and in Owner and GroupWait; dispatched closures take it
     * again before reading state.
     */
    private val lock = Any()
    /**
     * One thread runs runStart and cleanup tasks in submission order; daemon so it does not keep
     * the process alive.
     */
    private val resources = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sx-p2p-resources").apply { isDaemon = true }
    }

    /**
     * Once true, start and close reply with failure at once, owns() is false and event() publishes
     * nothing.
     */
    private var detached = false
    /**
     * Bumped by every start, close and detach; event() publishes only if the generation it
     * captured still equals this.
     */
    private var generation = 0L
    private var current: Owner? = null
    /**
     * Non-null while a cleanup is running; further close calls join this list and receive the same
     * result map.
     */
    private var pendingClose: MutableList<(Map<String, Any?>) -> Unit>? = null
    /**
     * Starts true; a close sets it false until its cleanup reports closed == true, and runStart
     * fails with p2p-cleanup-unconfirmed while it is false.
     */
    private var cleanupConfirmed = true
    /**
     * Set once prepare or cleanup has touched the gateway; detach only runs cleanup when it is
     * true.
     */
    private var used = false
    private var state = "idle"
    private var lastError: String? = null
    private var ssid: String? = null
    private var password: String? = null
    private var ownerAddress: String? = null
    private var groupFormed = false
    private var glassesIp: String? = null

    fun snapshot(): Map<String, Any?> = synchronized(lock) {
        mapOf(
            "state" to state,
            "lastError" to (lastError ?: ""),
            "groupFormed" to groupFormed,
            "ssid" to ssid,
            "pwd" to password,
            "groupOwnerAddress" to ownerAddress,
            "glassesIp" to glassesIp,
        )
    }

    fun start(reply: (Map<String, Any?>) -> Unit, ssidSuffix: String? = null) {
        synchronized(lock) {
            // Only a session still in "creating" blocks a new start; "formed", "failed" and "idle"
            // sessions are replaced.
            if (detached || state == "creating") {
                dispatch { reply(result(false, error = if (detached) "detached" else "p2p-busy")) }
                return
            }
            // The old Owner's reply is dispatched, and by the time it runs current and generation
            // have changed, so it receives error "superseded".
            invalidate("superseded")
            generation++
            Owner(generation, reply, ssidSuffix?.trim()?.takeIf { it.isNotEmpty() }).also {
                current = it
                clearCache()
                setState(it.generation, "creating")
                resources.execute { runStart(it) }
            }
        }
    }

    fun close(reply: (Map<String, Any?>) -> Unit): Unit = synchronized(lock) {
        if (detached) {
            dispatch {
                reply(mapOf("success" to false, "closed" to false, "enableOffAccepted" to false, "enableOffCode" to null, "skipped" to "detached"))
            }
            return
        }
        // Close bumps the generation and resets to idle even without a session; the reply is the
        // cleanup map, not result().
        invalidate("closed-during-creating")
        generation++
        clearCache()
        setState(generation, "idle")
        // A second close while cleanup runs waits on the same result instead of queuing another
        // cleanup.
        pendingClose?.let {
            it.add(reply)
            return
        }
        val waiters = mutableListOf(reply)
        pendingClose = waiters
        cleanupConfirmed = false
        resources.execute {
            val value = cleanup()
            synchronized(lock) {
                // Example: gateway.close() returns false or throws, so the next start fails with
                // p2p-cleanup-unconfirmed until a later close succeeds.
                cleanupConfirmed = value["closed"] == true
                pendingClose = null
                waiters.forEach { waiter -> dispatch { waiter(value) } }
            }
        }
    }

    fun detach(): Unit = synchronized(lock) {
        if (detached) return
        invalidate("detached-during-creating")
        generation++
        detached = true
        clearCache()
        state = "idle"
        // Queued before shutdown, so it still runs; shutdown rejects later tasks, and start and
        // close return early once detached is set.
        resources.execute { if (used) cleanup() }
        resources.shutdown()
    }

    /**
     * All three must hold: not detached, still the current Owner, and its generation not moved on.
     */
    private fun owns(owner: Owner): Boolean = !detached && current === owner && generation == owner.generation

    /**
     * Releases a runStart blocked on the group latch with the reason as its error, queues the
     * Owner's reply, then clears current so that reply carries owner.cancelled, which equals this
     * reason.
     */
    private fun invalidate(reason: String) {
        val owner = current ?: return
        owner.cancelled = reason
        owner.wait?.let { command ->
            if (command.owner === owner && !command.settled) {
                command.error = reason
                command.settled = true
                command.latch.countDown()
            }
        }
        owner.wait = null
        finish(owner, result(false, error = reason))
        current = null
    }

    /**
     * replyQueued makes each Owner reply at most once; the value is chosen when the dispatch runs,
     * so a session superseded in between gets its cancel reason instead.
     */
    private fun finish(owner: Owner, value: Map<String, Any?>) {
        if (owner.replyQueued) return
        owner.replyQueued = true
        dispatch {
            synchronized(lock) {
                owner.reply(if (owns(owner)) value else result(false, error = owner.cancelled))
            }
        }
    }

    /**
     * The body is built now but filtered when dispatched, dropping events whose generation has
     * moved on meanwhile.
     */
    private fun event(gen: Long, type: String, extra: Map<String, Any?> = emptyMap()) {
        val body = linkedMapOf<String, Any?>("type" to type).apply { putAll(extra) }
        dispatch {
            synchronized(lock) {
                if (!detached && gen == generation) publish(body)
            }
        }
    }

    /**
     * lastError is updated even when the state is unchanged, but no stateChange event is sent
     * then; e.g. "failed" to "failed" with error "x" only records "x".
     */
    private fun setState(gen: Long, next: String, error: String? = null) {
        error?.let { lastError = it }
        if (state == next) return
        state = next
        event(gen, "stateChange", mapOf("state" to next, "lastError" to (lastError ?: "")))
    }

    private fun clearCache() {
        ssid = null
        password = null
        ownerAddress = null
        groupFormed = false
        glassesIp = null
    }

    /**
     * Does nothing for a superseded Owner; otherwise sends an error event, moves to "failed" and
     * replies with the error.
     */
    private fun fail(owner: Owner, error: String): Unit = synchronized(lock) {
        if (!owns(owner)) return
        owner.wait = null
        event(owner.generation, "error", mapOf("stage" to "startP2pGroup", "error" to error))
        setState(owner.generation, "failed", error)
        finish(owner, result(false, error = error))
    }

    /**
     * Each listener is bound to one Owner, so callbacks arriving after that session is replaced
     * fail owns() and are ignored.
     */
    private fun listener(owner: Owner) = object : SxP2pListener {
        override fun wifiStatus(active: Boolean): Unit = synchronized(lock) {
            if (owns(owner)) event(owner.generation, "wifiStatusChange", mapOf("active" to active))
        }

        override fun connection(formed: Boolean, isGroupOwner: Boolean, address: String?): Unit = synchronized(lock) {
            // Ignored before createGroup is issued and after the session failed.
            if (!owns(owner) || !owner.groupStarted || state == "failed") return
            groupFormed = formed
            address?.let { ownerAddress = it }
            // Only a "formed" session falls back to "idle" when the group drops.
            if (!formed && state == "formed") setState(owner.generation, "idle")
            event(owner.generation, "wifiConnectChange", mapOf(
                "groupFormed" to formed,
                "isGroupOwner" to isGroupOwner,
                "groupOwnerAddress" to (ownerAddress ?: ""),
            ))
        }

        // Does not change state; it settles a pending group wait so runStart fails with this text,
        // e.g. code 2 and null message give "p2p-error:2:".
        override fun error(code: Int, message: String?): Unit = synchronized(lock) {
            if (!owns(owner)) return
            event(owner.generation, "onP2PError", mapOf("code" to code, "message" to (message ?: "")))
            owner.wait?.let { command ->
                if (command.owner === owner && !command.settled) {
                    command.error = "p2p-error:$code:${message.orEmpty()}"
                    command.settled = true
                    command.latch.countDown()
                }
            }
        }

        // The first credentials after createGroup settle the wait and are cached for snapshot();
        // later calls return at the settled check.
        override fun group(ssid: String?, password: String?): Unit = synchronized(lock) {
            if (!owns(owner)) return
            val command = owner.wait ?: return
            if (command.owner !== owner || command.settled) return
            command.ssid = ssid
            command.password = password
            command.settled = true
            this@SxP2pCoordinator.ssid = ssid
            this@SxP2pCoordinator.password = password
            event(owner.generation, "createGroupSuccess", mapOf("ssid" to (ssid ?: ""), "pwd" to (password ?: "")))
            command.latch.countDown()
        }
    }

    /**
     * Each gateway call is made under the lock after an owns() check, and each wait happens
     * outside it so listener callbacks can take the lock; returns on !owns are silent because
     * invalidate already replied.
     */
    private fun runStart(owner: Owner) {
        try {
            val preflight = synchronized(lock) {
                if (!owns(owner)) return
                // preflight or prepare returning non-null is treated as the error text; null from
                // both means ready.
                if (!cleanupConfirmed) "p2p-cleanup-unconfirmed"
                else gateway.preflight() ?: run {
                    used = true
                    gateway.prepare(listener(owner))
                }
            }
            if (preflight != null) return fail(owner, preflight)

            val enable = CommandWait<Int>()
            synchronized(lock) {
                if (!owns(owner)) return
                event(owner.generation, "phase", mapOf("message" to "BLE enableWifiP2P(true) 下发（10s）…"))
                gateway.enable(true) { enable.complete(it) }
            }
            // Null means timeout or a null code; any non-null code, even nonzero, lets creation
            // continue.
            val enableCode = enable.await(commandTimeoutMs)
            val group = GroupWait(owner)
            synchronized(lock) {
                if (!owns(owner)) return
                if (enableCode == null) return fail(owner, "enable-wifi-p2p-timeout")
                event(owner.generation, "phase", mapOf("message" to "enableWifiP2P(true) 回 code=$enableCode，setDirectInfo+startWifiP2P(true)…"))
                owner.wait = group
                owner.groupStarted = true
                gateway.createGroup(owner.ssidSuffix)
            }
            // Ends on group(), error(), invalidate() or the groupTimeoutMs timeout.
            val groupReady = group.latch.await(groupTimeoutMs, TimeUnit.MILLISECONDS)
            val credentials = synchronized(lock) {
                if (!owns(owner) || owner.wait !== group || group.owner !== owner) return
                owner.wait = null
                if (!groupReady) return fail(owner, "create-group-timeout")
                group.error?.let { return fail(owner, it) }
                group.ssid.orEmpty() to group.password.orEmpty()
            }

            var ip: String? = null
            // At most two rounds; a blank or timed-out answer sends a phase event and retries
            // once, e.g. "  " trims to empty.
            for (attempt in 1..2) {
                val read = CommandWait<String>()
                synchronized(lock) {
                    if (!owns(owner)) return
                    gateway.readIp(credentials.first, credentials.second) { read.complete(it) }
                }
                val value = read.await(commandTimeoutMs)?.trim()
                synchronized(lock) {
                    if (!owns(owner)) return
                    if (!value.isNullOrEmpty()) ip = value
                    else event(owner.generation, "phase", mapOf("message" to "getWifiP2pIpAddress 第${attempt}轮空/超时"))
                }
                if (ip != null) break
            }

            synchronized(lock) {
                if (!owns(owner)) return
                glassesIp = ip
                // With no IP after both rounds the state becomes "failed" and the reply has
                // success false but still carries the credentials.
                setState(owner.generation, if (ip == null) "failed" else "formed", if (ip == null) "glasses-ip-empty" else null)
                ip?.let { event(owner.generation, "glassesIp", mapOf("ip" to it, "source" to "getWifiP2pIpAddress")) }
                finish(owner, result(
                    success = ip != null,
                    ssid = credentials.first,
                    password = credentials.second,
                    ip = ip.orEmpty(),
                    address = ownerAddress.orEmpty(),
                    error = if (ip == null) "glasses-ip-empty" else "",
                ))
            }
        } catch (up: Exception) {
            // A null exception message yields "start-wifi-p2p:null".
            fail(owner, "start-wifi-p2p:${up.message}")
        }
    }

    /**
     * A failed close does not stop the disable step. Success needs closed plus either disable code
     * 0 or skip reason "ble-disconnected"; closed with "no-setting-service" gives success false.
     */
    private fun cleanup(): Map<String, Any?> {
        val closed = try {
            used = true
            gateway.close()
        } catch (_: Exception) {
            false
        }
        val skipped = try {
            gateway.disableSkipReason().orEmpty()
        } catch (_: Exception) {
            "no-setting-service"
        }
        val disable = if (skipped.isEmpty()) {
            val command = CommandWait<Int>()
            // A throwing enable completes with null at once, so await does not sit out the whole
            // timeout.
            try { gateway.enable(false) { command.complete(it) } } catch (_: Exception) { command.complete(null) }
            command.await(commandTimeoutMs)
        } else null
        return mapOf(
            "success" to (closed && (disable == 0 || skipped == "ble-disconnected")),
            "closed" to closed,
            "enableOffAccepted" to (disable == 0),
            "enableOffCode" to disable,
            "skipped" to skipped,
        )
    }

    /**
     * One start call's session; every field is read and written under the coordinator's lock, and
     * invalidate overwrites cancelled.
     */
    private class Owner(val generation: Long, val reply: (Map<String, Any?>) -> Unit, val ssidSuffix: String?) {
        var wait: GroupWait? = null
        var groupStarted = false
        var replyQueued = false
        var cancelled = "closed-during-creating"
    }

    /**
     * Settled once by group(), error() or invalidate(); whichever comes first wins and the rest
     * see settled.
     */
    private class GroupWait(val owner: Owner) {
        val latch = CountDownLatch(1)
        var settled = false
        var ssid: String? = null
        var password: String? = null
        var error: String? = null
    }

    /**
     * The first complete() wins; await marks it settled even after a timeout, so a late callback
     * is ignored and the result stays null.
     */
    private class CommandWait<T> {
        val latch = CountDownLatch(1)
        private var settled = false
        private var value: T? = null
        @Synchronized fun complete(result: T?) {
            if (settled) return
            settled = true
            value = result
            latch.countDown()
        }
        fun await(timeoutMs: Long): T? {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            return synchronized(this) { settled = true; value }
        }
    }

    companion object {
        /**
         * Reply map for start; its key names match those in snapshot().
         */
        private fun result(
            success: Boolean,
            ssid: String = "",
            password: String = "",
            ip: String = "",
            address: String = "",
            error: String = "",
        ): Map<String, Any?> = mapOf(
            "success" to success,
            "ssid" to ssid,
            "pwd" to password,
            "glassesIp" to ip,
            "groupOwnerAddress" to address,
            "error" to error,
        )
    }
}
