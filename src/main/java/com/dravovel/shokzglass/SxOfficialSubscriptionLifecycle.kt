/*
 * Keeps at most one active set of subscriptions, tied to a device address and a generation counter
 * that rises on every fresh start and on every stop. start reuses the current set for the same
 * address, otherwise it cancels the old set and asks build to register new ones under the new
 * generation. accepts lets callbacks drop events from an older generation or another address. All
 * public methods are synchronized on the instance.
 */
package com.dravovel.shokzglass

/** Tracks the generation and cancellations of official-SDK event subscriptions for one device address. */
class SxOfficialSubscriptionLifecycle {
    private var generation = 0
    private var active = false
    private var address: String? = null
    private var cancellations: List<() -> Unit> = emptyList()

    @Synchronized
    fun start(deviceAddress: String, build: (Int, String) -> List<() -> Unit>): SxSubscriptionStart {
        // The address match ignores case. For example, while active on "AA:BB", start("aa:bb")
        // returns reused with the unchanged generation and does not call build.
        if (active && address.equals(deviceAddress, ignoreCase = true)) {
            return SxSubscriptionStart(true, generation = generation, reused = true)
        }

        stopLocked()
        generation += 1
        address = deviceAddress
        active = true
        return try {
            val registered = build(generation, deviceAddress)
            // An empty list counts as failure: the state is rolled back to inactive, but the
            // generation stays advanced.
            if (registered.isNotEmpty()) {
                cancellations = registered
                SxSubscriptionStart(true, generation = generation, reused = false)
            } else {
                active = false
                address = null
                SxSubscriptionStart(
                    false,
                    generation = generation,
                    reused = false,
                    error = "no-subscriptions",
                )
            }
        } catch (throwable: Exception) {
            // A throwing build leaves no cancellations stored, so this only clears active and
            // address. The error message falls back to "start-failed" when there is none.
            stopLocked()
            SxSubscriptionStart(
                false,
                generation = generation,
                reused = false,
                error = throwable.message ?: "start-failed",
            )
        }
    }

    @Synchronized
    fun stop(): Int {
        stopLocked()
        // Bumping here means callbacks from the stopped set fail accepts, and the caller receives
        // the new generation.
        generation += 1
        return generation
    }

    @Synchronized
    fun accepts(callbackGeneration: Int, callbackAddress: String): Boolean =
        active && generation == callbackGeneration && address.equals(callbackAddress, ignoreCase = true)

    @Synchronized
    fun currentGeneration(): Int = generation

    private fun stopLocked() {
        // Each cancel runs inside runCatching, so one throwing cancellation does not prevent the
        // rest from running.
        cancellations.forEach { cancel -> runCatching { cancel() } }
        cancellations = emptyList()
        active = false
        address = null
    }
}
