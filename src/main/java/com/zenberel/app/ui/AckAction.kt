/*
 * Non-suspending click handler that runs the acknowledgement through `scope.act`, passing the
 * `working` and `notice` state.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState
import com.zenberel.app.net.Vessel
import kotlinx.coroutines.CoroutineScope

private class AckAction(
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    /**
     * A new `AckAnchor` is built on every click, inside the lambda given to `act`.
     */
    override operator fun invoke() {
        scope.act(working, notice) { AckAnchor(vessel)() }
    }
}
