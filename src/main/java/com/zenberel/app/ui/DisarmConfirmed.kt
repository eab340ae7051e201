/*
 * Confirms a disarm by clearing the confirm flag and then handing Repo.anchor(vessel.id, "disarm")
 * to act, together with the shared working and notice states.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Vessel

import kotlinx.coroutines.CoroutineScope

private class DisarmConfirmed(
    private val confirmOffState: androidx.compose.runtime.MutableState<Boolean>,
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val workingState: androidx.compose.runtime.MutableState<Boolean>,
    private val noticeState: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // The flag is cleared before act is called.
        confirmOffState.value = false; scope.act(workingState, noticeState) { Repo.anchor(vessel.id, "disarm") }
    }
}
