/*
 * Serializable user record whose defaults let decoding proceed when keys are missing.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
)
