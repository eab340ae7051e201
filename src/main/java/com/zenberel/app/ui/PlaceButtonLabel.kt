/*
 * Label for the placement button, whose text depends on the current placement mode.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Reading `placing.value` during composition makes the label recompose when the mode changes.
 */
private class PlaceButtonLabel(private val placing: MutableState<Placing>) : @Composable (RowScope.() -> Unit) {
    @Composable override fun invoke(scope: RowScope) {
        // Only `ANCHOR` gets the anchor text. `MARKER` and `NONE` both show the marker text.
        Text(
            if (placing.value == Placing.ANCHOR) "Anchor is here" else "Put marker here",
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
