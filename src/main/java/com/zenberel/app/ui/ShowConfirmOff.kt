/*
 * Click callback that sets the shared `confirmOff` flag to true.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState

// Open the confirm-off dialog.
private class ShowConfirmOff(private val confirmOff: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { confirmOff.value = true }
}
