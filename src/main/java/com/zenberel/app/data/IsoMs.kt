package com.zenberel.app.data

import java.time.Instant

/** An ISO-8601 instant as epoch milliseconds; null for null or for text that doesn't parse. */
fun isoMs(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
