/*
 * Serializable position report; JSON fields that are absent take their defaults, so missing
 * coordinates become 0.0.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class Pos(
  val ts: String = "",
  val lat: Double = 0.0,
  val lon: Double = 0.0,
  val sog: Double? = null,
  val cog: Double? = null,
  val source: String? = null
)
