/*
 * Serializable tracker status snapshot whose defaults let decoding succeed when keys are absent,
 * leaving nulls and inSync false.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TrackerInfo(
    val seenAt: String? = null,
    val inSync: Boolean = false,
    val battery: Double? = null,
    val charging: Boolean? = null,
    val appVersion: String? = null,
    val gpsAgeSec: Double? = null,
    val distM: Double? = null,
)
