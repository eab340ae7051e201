/*
 * Hosts a map view owned by a remembered MapHandle inside Compose. rememberMapHandle builds the
 * handle once and ties the view's resume and pause to its time in composition. MapPane then passes
 * the latest callbacks and data into that same handle.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.zenberel.app.net.MarkerDto
import com.zenberel.app.net.Pos
import com.zenberel.app.net.Vessel

const val MAP_FOCUS_Y = 0.36f

@Composable
fun rememberMapHandle(): MapHandle {
    val ctx = LocalContext.current
    val handle = remember { MapHandle(ctx) }
    // Keyed on Unit, so onResume runs once when the handle enters composition and onPause runs
    // once when it leaves.
    DisposableEffect(Unit) {
        handle.view.onResume()
        onDispose {
            handle.view.onPause()
        }
    }
    return handle
}

/**
 * The chart. Shows the handle's map view and refreshes it with the vessel, its track and the markers
 * on every recomposition.
 */
@Composable
fun MapPane(
    handle: MapHandle,
    vessel: Vessel?,
    track: List<Pos>,
    markers: List<MarkerDto>,
    onLongPress: (Double, Double) -> Unit,
    onMarkerTap: (MarkerDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These are reassigned on every recomposition, so the handle always calls the newest lambdas,
    // not ones captured earlier.
    handle.onLongPress = onLongPress
    handle.onMarkerTap = onMarkerTap

    // The factory hands over the handle's own view, so the same instance is reused. The update
    // block re-runs on recomposition with the current vessel, track and markers.
    AndroidView(
        factory = { handle.view },
        modifier = modifier,
        update = { handle.update(vessel, track, markers) },
    )
}
