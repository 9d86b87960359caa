/*
 * Callback access to one boolean setting: query reads it, set writes it.
 */
package com.dravovel.shokzglass

interface SxAdbGateway {
    fun query(callback: (SxAsyncResult<Boolean>) -> Unit)
    fun set(enabled: Boolean, callback: (SxAsyncResult<Int>) -> Unit)
}
