/*
 * Cancel handler for the unlink confirmation, which only sets that flag false.
 */
package com.zenberel.app.ui

private class DismissUnlink(
    private val confirmUnlinkState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { confirmUnlinkState.value = false }
}
