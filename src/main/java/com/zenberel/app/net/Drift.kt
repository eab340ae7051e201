/*
 * Carries a serializable drift status record whose fields default to inactive and null.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input with any keys missing.
 */
@Serializable
data class Drift(
    val active: Boolean = false,
    val since: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val distM: Double? = null,
    val reason: String? = null,
    val ackAt: String? = null,
)
