/*
 * Serializable wrapper for a markers list, which decodes as empty when the field is absent.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MarkersResponse(
    val markers: List<MarkerDto> = emptyList(),
)
