/*
 * Serializable panic state; absent fields decode as inactive with null since and message.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class Panic(
    val active: Boolean = false,
    val since: String? = null,
    val message: String? = null,
)
