/*
 * Sends a distress call that carries the typed text by closing the distress flag and then passing
 * true and msgState's value to Repo.panic through act.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Vessel

import kotlinx.coroutines.CoroutineScope

private class PanicWithMessage(
    private val distressState: androidx.compose.runtime.MutableState<Boolean>,
    private val vessel: Vessel,
    private val msgState: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val workingState: androidx.compose.runtime.MutableState<Boolean>,
    private val noticeState: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // msgState is read inside the lambda, so the text sent is whatever the state holds when
        // that lambda runs.
        distressState.value = false; scope.act(workingState, noticeState) { Repo.panic(vessel.id, true, msgState.value) }
    }
}
