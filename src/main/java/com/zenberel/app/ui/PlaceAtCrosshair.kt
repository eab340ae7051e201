/*
 * Click handler that reads the map's crosshair once and either records a marker draft or hands an
 * anchor request to `scope.act`. Both paths pass through `working` and `notice` only when
 * anchoring.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState
import com.zenberel.app.net.Anchor
import com.zenberel.app.net.Vessel
import kotlinx.coroutines.CoroutineScope

// Take the crosshair point as the placement point:
//   • markers just record the point for a draft
//   • an anchor is armed (or reconfigured) there
// Placing ends either way.
private class PlaceAtCrosshair(
    private val map: MapHandle,
    private val placing: MutableState<Placing>,
    private val draft: MutableState<MarkerDraft?>,
    private val vessel: Vessel,
    private val anchor: Anchor,
    private val onArmedChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        // The point is read once, so both branches use the same coordinates.
        val (la, lo) = map.crosshairPoint()
        // Only `MARKER` takes this branch. Any other value, including `NONE`, falls through to the
        // anchor request.
        if (placing.value == Placing.MARKER) {
            // The null first argument makes this a new draft. For example, a crosshair at (52.1,
            // 4.3) yields `MarkerDraft(null, 52.1, 4.3)`.
            draft.value = MarkerDraft(null, la, lo)
        } else {
            // `ArmAnchor` is built here with the captured point, so the request uses these
            // coordinates even if the map moves afterwards.
            scope.act(working, notice) {
                ArmAnchor(vessel, anchor, la, lo, onArmedChanged)()
            }
        }
        // This line runs after either branch has finished its own work.
        placing.value = Placing.NONE
    }
}
