/*
 * Holds editable marker values. The secondary constructor copies a MarkerDto and maps a null note
 * to an empty string.
 */
package com.zenberel.app.ui

import com.zenberel.app.net.MarkerDto

data class MarkerDraft(
    val id: String? = null,
    val lat: Double,
    val lon: Double,
    val title: String = "",
    val note: String = "",
    val kind: String = "HAZARD",
    val scope: String = "PERSONAL",
) {
    constructor(m: MarkerDto) :
        this(m.id, m.lat, m.lon, m.title, m.note ?: "", m.kind, m.scope)
}
