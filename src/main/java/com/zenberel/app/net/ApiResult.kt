/*
 * The outcome of one server call: the decoded reply, or an HTTP status (0 when the server could
 * not be reached) with a message that can be shown as it is.
 */
package com.zenberel.app.net

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
}
