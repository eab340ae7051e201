/*
 * Dismiss handler that only sets the distress flag false.
 */
package com.zenberel.app.ui

private class DismissDistress(
    private val distressState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { distressState.value = false }
}
