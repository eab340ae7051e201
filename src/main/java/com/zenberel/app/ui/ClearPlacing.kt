/*
 * When called as a plain `() -> Unit`, sets the shared placement state back to `Placing.NONE`.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState

// Dismiss the placement banner without placing anything.
private class ClearPlacing(private val placing: MutableState<Placing>) : () -> Unit {
    override operator fun invoke() { placing.value = Placing.NONE }
}
