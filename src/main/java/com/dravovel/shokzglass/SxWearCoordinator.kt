/*
 * Requests a worn or not-worn state through the gateway: it sends an expand or fold event, then a
 * wear or take-off event, then queries both states back. Each step starts inside the previous
 * step's callback, so the calls run strictly in sequence. The first error found becomes the error
 * string of the single reported SxWearOperationResult.
 */
package com.dravovel.shokzglass

class SxWearCoordinator(private val gateway: SxWearGateway) {
    fun set(worn: Boolean, done: (SxWearOperationResult) -> Unit) {
        val completion = once(done); val expandEvent = if (worn) EVENT_EXPAND else EVENT_FOLD; val wearEvent = if (worn) EVENT_WEAR else EVENT_TAKE_OFF
        // If the expand event fails, the wear event is skipped but the states are still read back.
        // accepted is true only when the wear event returns 0.
        gateway.simulate(expandEvent) { expandResult -> val expandError = simulationError("expand", expandResult); if (expandError.isNotEmpty()) { readBack(worn, false, expandError, completion); return@simulate }; gateway.simulate(wearEvent) { wearResult -> val wearError = simulationError("wear", wearResult); readBack(worn, wearError.isEmpty(), wearError, completion) } }
    }
    // Reads the expand and wear states back and checks that they match the requested state.
    private fun readBack(worn: Boolean, accepted: Boolean, operationError: String, done: (SxWearOperationResult) -> Unit) { gateway.queryExpand { expandResult -> gateway.queryWear { wearResult -> val expandStatus = (expandResult as? SxAsyncResult.Value)?.value; val wearStatus = (wearResult as? SxAsyncResult.Value)?.value; var error = operationError
        // An earlier event error takes precedence; otherwise the checks run in this order. For
        // example, worn=true with expand read as true and wear read as 0 gives
        // wear-readback-mismatch.
        if (error.isEmpty()) { error = when { expandResult is SxAsyncResult.Failed -> "expand-readback-failed"; expandResult is SxAsyncResult.TimedOut -> "expand-readback-timeout"; wearResult is SxAsyncResult.Failed -> "wear-readback-failed"; wearResult is SxAsyncResult.TimedOut -> "wear-readback-timeout"; expandStatus != worn -> "expand-readback-mismatch"; wearStatus == null || wearStatus != if (worn) 1 else 0 -> "wear-readback-mismatch"; else -> "" } }
        done(SxWearOperationResult(error.isEmpty(), wearStatus, expandStatus, accepted, error)) } }
    }
    /**
     * A value of 0 means success; for example, prefix wear with value 5 yields wear-event-code-5.
     */
    private fun simulationError(prefix: String, result: SxAsyncResult<Int>): String = when (result) { is SxAsyncResult.Value -> if (result.value == 0) "" else "$prefix-event-code-${result.value}"; SxAsyncResult.Failed -> "$prefix-event-failed"; SxAsyncResult.TimedOut -> "$prefix-event-timeout" }
    // Wraps the callback so that it is invoked at most once.
    private fun once(done: (SxWearOperationResult) -> Unit): (SxWearOperationResult) -> Unit { var called = false; return { result -> synchronized(this) { if (!called) { called = true; done(result) } } } }
    private companion object { private const val EVENT_EXPAND = 30; private const val EVENT_FOLD = 31; private const val EVENT_WEAR = 40; private const val EVENT_TAKE_OFF = 41 }
}
