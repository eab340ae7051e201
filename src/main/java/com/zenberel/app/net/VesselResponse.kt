/*
 * Serializable wrapper for one Vessel; vessel has no default, so decoding requires it.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable
data class VesselResponse(val vessel: Vessel)
