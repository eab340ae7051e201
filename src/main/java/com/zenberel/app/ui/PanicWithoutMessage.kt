/*
 * Sends a distress call with no message by closing the distress flag and then running Repo.panic
 * with false and null through act.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Vessel

import kotlinx.coroutines.CoroutineScope

private class PanicWithoutMessage(
    private val distressState: androidx.compose.runtime.MutableState<Boolean>,
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val workingState: androidx.compose.runtime.MutableState<Boolean>,
    private val noticeState: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // False goes with a null message here, while PanicWithMessage passes true and the typed
        // text instead.
        distressState.value = false; scope.act(workingState, noticeState) { Repo.panic(vessel.id, false, null) }
    }
}
