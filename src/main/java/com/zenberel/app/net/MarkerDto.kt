package com.zenberel.app.net

import kotlinx.serialization.Serializable

// ─── Marker data types ──────────────────────────────────────────────────────

@Serializable
data class MarkerDto(
    val id: String,
    val scope: String = "PERSONAL",
    val kind: String = "INFO",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val title: String = "",
    val note: String? = null,
    val mine: Boolean = false,
    val by: String? = null,
    val createdAt: String? = null,
)
