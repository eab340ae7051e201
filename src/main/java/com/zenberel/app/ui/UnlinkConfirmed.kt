/*
 * Confirms unlinking by closing the dialog flag and then launching Repo.unlink in the given scope,
 * without using any working or notice state.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class UnlinkConfirmed(
    private val scope: CoroutineScope,
    private val confirmUnlinkState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { confirmUnlinkState.value = false; scope.launch { Repo.unlink() } }
}
