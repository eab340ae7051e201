/*
 * Serializable vessel list with optional now, user and update; absent fields decode to null or an
 * empty list.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class VesselsResponse(
    val now: String? = null,
    val user: User? = null,
    val vessels: List<Vessel> = emptyList(),
    val update: AppUpdate? = null,
)
