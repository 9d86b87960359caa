/*
 * Outcome of starting a subscription. toMap passes all four fields to Flutter, with error
 * defaulting to an empty string.
 */
package com.dravovel.shokzglass

data class SxSubscriptionStart(
    val success: Boolean,
    val generation: Int,
    val reused: Boolean,
    val error: String = "",
) {
    fun toMap(): Map<String, Any> = mapOf(
        "success" to success,
        "generation" to generation,
        "reused" to reused,
        "error" to error,
    )
}
