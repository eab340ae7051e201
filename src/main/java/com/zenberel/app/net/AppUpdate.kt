package com.zenberel.app.net

import kotlinx.serialization.Serializable

/** apkUrl may be null. */
@Serializable
data class AppUpdate(
    val version: String? = null,
    val apkUrl: String? = null,
)
