/*
 * Outcome of a coordinator call; toMap keys each field by its own name and keeps null enabled and
 * code.
 */
package com.dravovel.shokzglass

data class SxAdbOperationResult(
    val success: Boolean,
    val enabled: Boolean?,
    val code: Int?,
    val error: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "success" to success,
        "enabled" to enabled,
        "code" to code,
        "error" to error,
    )
}
