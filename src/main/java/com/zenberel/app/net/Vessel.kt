/*
 * Holds one vessel's record for kotlinx.serialization, where only id must be present when decoding
 * and every other field falls back to its default.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

/**
 * The nested anchor, drift, tracker and panic values default to new instances, so they are never
 * null, unlike latest.
 */
@Serializable
data class Vessel(
    val id: String,
    val name: String = "Vessel",
    val mmsi: String? = null,
    val type: String? = null,
    val shareUrl: String? = null,
    val lastPositionAt: String? = null,
    val latest: Pos? = null,
    val anchor: Anchor = Anchor(),
    val drift: Drift = Drift(),
    val tracker: TrackerInfo = TrackerInfo(),
    val panic: Panic = Panic(),
)
