/*
 * Builds the vessel overflow menu's items as a composable object rather than an inline lambda.
 * Each item's click handler is a separate callable built from the same shared state holders. Most
 * of those handlers receive the `menu` flag along with one dialog or action flag. The vessel and
 * the two callbacks are passed through to the handlers that need them.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenberel.app.net.Vessel

private class DropdownMenuContent(
    private val vessel: Vessel,
    private val onShare: (String, String) -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val menu: MutableState<Boolean>,
    private val linkTracker: MutableState<Boolean>,
    private val addVessel: MutableState<Boolean>,
    private val distress: MutableState<Boolean>,
    private val confirmUnlink: MutableState<Boolean>,
) : @Composable (ColumnScope.() -> Unit) {
    /**
     * Items render top to bottom in call order, and the divider separates the first three from the
     * last three.
     */
    @Composable override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(text = { Text("Get tracker app") }, onClick = CloseMenuAndToggleTracker(menu, linkTracker))
        DropdownMenuItem(text = { Text("Share")           }, onClick = ShareVesselAndCloseMenu(vessel, menu, onShare))
        DropdownMenuItem(text = { Text("Add a vessel")    }, onClick = CloseMenuAndAddVessel(menu, addVessel))
        HorizontalDivider()
        // This item's label is produced from the vessel rather than a fixed string.
        DropdownMenuItem(text = DistressMenuLabel(vessel), onClick = CloseMenuAndDistress(menu, distress))
        DropdownMenuItem(text = { Text("Unlink vessel")   }, onClick = CloseMenuAndConfirmUnlink(menu, confirmUnlink))
        // Unlike the other handlers, this one takes its callback before the `menu` state.
        DropdownMenuItem(text = { Text("Open in browser") }, onClick = CloseMenuAndOpenUrl(onOpenUrl, menu))
    }
}
