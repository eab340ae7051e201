/*
 * Cancel handler for the disarm confirmation, which clears the flag without sending anything.
 */
package com.zenberel.app.ui

private class DismissConfirmOff(
    private val confirmOffState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { confirmOffState.value = false }
}
