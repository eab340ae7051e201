/*
 * Click callback that switches the shared placement mode to `Placing.ANCHOR`.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState

// Start placing the anchor at the crosshair.
private class StartAnchorPlacing(private val placing: MutableState<Placing>) : () -> Unit {
    override operator fun invoke() { placing.value = Placing.ANCHOR }
}
