/*
 * Wraps one MarkerDto under a "marker" field for kotlinx.serialization decoding.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MarkerResponse(
    val marker: MarkerDto,
)
