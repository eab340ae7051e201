/*
 * Like DismissDistress, this clears the distress flag and does nothing more.
 */
package com.zenberel.app.ui

private class DismissDistressDialog(
    private val distressState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { distressState.value = false }
}
