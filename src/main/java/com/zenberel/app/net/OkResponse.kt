/*
 * Serializable ok flag, which reads as true when the payload omits it.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
