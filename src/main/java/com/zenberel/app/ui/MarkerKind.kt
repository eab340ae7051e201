/*
 * Defines the marker categories, each with a display label, hint text, ARGB colour, glyph and a
 * placeholder for the name field.
 */
package com.zenberel.app.ui

/** Fixed marker categories; unknown keys fall back to [INFO]. */
enum class MarkerKind(val key: String, val label: String, val hint: String, val argb: Int, val glyph: String, val placeholder: String) {
    HAZARD("HAZARD", "Hazard", "Rock, wreck or shoal that isn't on the charts", 0xFFD32F2F.toInt(), "!", "e.g. Rock awash at low water"),
    CAUTION("CAUTION", "Take care", "Strong current, poor holding, fishing gear", 0xFFEF8F00.toInt(), "!", "e.g. Lobster pots off the point"),
    INFO("INFO", "Good to know", "Fuel, water, a good cafe, a friendly yard", 0xFF1976D2.toInt(), "i", "e.g. Water tap on the pontoon"),
    ANCHORAGE("ANCHORAGE", "Anchorage", "A good place to drop the hook", 0xFF2E8B57.toInt(), "\u2693", "e.g. Sandy bay, good holding");

    companion object {
        /**
         * This is a linear, case-sensitive match on key, so a lower-case "hazard" also resolves to
         * INFO.
         */
        fun of(key: String): MarkerKind = values().firstOrNull { it.key == key } ?: INFO
    }
}
