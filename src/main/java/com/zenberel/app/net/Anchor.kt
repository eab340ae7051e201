/*
 * Serializable anchor settings of one vessel; every field has a default, so a vessel without an
 * anchor decodes to an unarmed one with the usual chain, radius, interval and check count.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class Anchor(
    val armed: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
    val radiusM: Int = 65,
    val chainM: Int = 40,
    val intervalSec: Int = 5,
    val confirmFixes: Int = 3,
)
