/*
 * Decodes a claim reply; a missing token fails decoding, and a missing user becomes null.
 */
package com.zenberel.app.net

import kotlinx.serialization.Serializable

@Serializable data class ClaimResponse(
    val token: String,
    val user: User? = null,
)
