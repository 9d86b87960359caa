/*
 * Turns gateway callbacks into one SxAdbOperationResult per call. query maps the async outcome
 * straight into a result. set writes the flag, then always reads it back through query, so the
 * result's enabled field is the read-back value rather than the request. Each call wraps done with
 * once, so a repeated callback is dropped.
 */
package com.dravovel.shokzglass

class SxAdbCoordinator(private val gateway: SxAdbGateway) {
    fun query(done: (SxAdbOperationResult) -> Unit) {
        val finish = once(done)
        gateway.query { result ->
            finish(
                when (result) {
                    is SxAsyncResult.Value -> SxAdbOperationResult(true, result.value, null, "")
                    SxAsyncResult.Failed -> failure("query-failed")
                    SxAsyncResult.TimedOut -> failure("query-timeout")
                }
            )
        }
    }

    fun set(enabled: Boolean, done: (SxAdbOperationResult) -> Unit) {
        val finish = once(done)
        gateway.set(enabled) { setResult ->
            val setCode = (setResult as? SxAsyncResult.Value)?.value
            val setError = when (setResult) {
                is SxAsyncResult.Value -> if (setResult.value == 0) "" else "set-code-${setResult.value}"
                SxAsyncResult.Failed -> "set-failed"
                SxAsyncResult.TimedOut -> "set-timeout"
            }
            // Readback runs even after a failed set, so the caller still sees the current state.
            gateway.query { queryResult ->
                val readback = (queryResult as? SxAsyncResult.Value)?.value
                val readbackError = when (queryResult) {
                    is SxAsyncResult.Value -> ""
                    SxAsyncResult.Failed -> "readback-failed"
                    SxAsyncResult.TimedOut -> "readback-timeout"
                }
                // The set error wins over the readback error, which wins over a mismatch; e.g. set
                // returns 0, readback false, enabled true gives "readback-mismatch" with success
                // false.
                val error = setError.ifEmpty { readbackError.ifEmpty { if (readback == enabled) "" else "readback-mismatch" } }
                finish(SxAdbOperationResult(error.isEmpty(), readback, setCode, error))
            }
        }
    }

    private fun failure(error: String) =
        SxAdbOperationResult(false, null, null, error)

    // Wraps the callback so that it is invoked at most once.
    private fun once(done: (SxAdbOperationResult) -> Unit): (SxAdbOperationResult) -> Unit {
        var called = false
        return { result: SxAdbOperationResult ->
            synchronized(this) {
                if (!called) {
                    called = true
                    done(result)
                }
            }
        }
    }
}
