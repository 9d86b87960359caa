/*
 * Callback outcome: a carried value, a failure or a timeout.
 */
package com.dravovel.shokzglass

sealed interface SxAsyncResult<out T> {
    data class Value<T>(val value: T) : SxAsyncResult<T>
    object Failed : SxAsyncResult<Nothing>
    object TimedOut : SxAsyncResult<Nothing>
}
