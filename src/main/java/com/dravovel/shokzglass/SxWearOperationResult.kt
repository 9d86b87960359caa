/*
 * Outcome of one wear operation; toMap exposes each field under a key matching its property name.
 */
package com.dravovel.shokzglass

data class SxWearOperationResult(val success: Boolean, val wearStatus: Int?, val expandStatus: Boolean?, val accepted: Boolean?, val error: String) {
    fun toMap(): Map<String, Any?> = mapOf("success" to success, "wearStatus" to wearStatus, "expandStatus" to expandStatus, "accepted" to accepted, "error" to error)
}
