/*
 * Serializable list of Pos points; a missing points field decodes to an empty list.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TrackResponse(
  val points: List<Pos> = emptyList()
)
