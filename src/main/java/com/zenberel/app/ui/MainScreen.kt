/*
 * The main screen: the chart of the selected vessel with her anchor circle, track and markers,
 * and around it the vessel picker, the overflow menu, the anchor controls, the standing attention
 * items and the dialogs and sheets they open. Each click handler is a small class or function
 * below, built from the shared state holders that MainScreen remembers.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenberel.app.BuildConfig
import com.zenberel.app.data.Repo
import com.zenberel.app.data.isoMs
import com.zenberel.app.net.Anchor
import com.zenberel.app.net.MarkerDto
import com.zenberel.app.net.Vessel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The web chart, opened in the browser from the menu. */
const val WEB_CHART_URL = "https://vendor.example/chart"

@Composable
fun MainScreen(
    state: Repo.State,
    now: Long,
    batteryOk: Boolean,
    notificationsOk: Boolean,
    onEnabled: () -> Unit,
    onFixBattery: () -> Unit,
    onFixNotifications: () -> Unit,
    onShare: (String, String) -> Unit,
    scannedTracker: String?,
    onScanTracker: () -> Unit,
    onClearTracker: () -> Unit,
    onUpdate: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val map = rememberMapHandle()
    val working = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val placing = remember { mutableStateOf(Placing.NONE) }
    val draft = remember { mutableStateOf<MarkerDraft?>(null) }
    val viewing = remember { mutableStateOf<MarkerDto?>(null) }
    val picker = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val anchorSheet = remember { mutableStateOf(false) }
    val confirmOff = remember { mutableStateOf(false) }
    val linkTracker = remember { mutableStateOf(false) }
    val addVessel = remember { mutableStateOf(false) }
    val distress = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val confirmUnlink = remember { mutableStateOf(false) }
    val vessel = state.selected ?: return
    val anchor = vessel.anchor
    val okKey = remember(vessel.id) { mutableStateOf(Repo.anchorConfirmed(vessel.id) ?: "") }
    val key = anchorKey(anchor)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        MapPane(
            map, vessel, state.track, state.markers,
            onLongPress = { la, lo -> draft.value = MarkerDraft(null, la, lo) },
            onMarkerTap = { m -> if (m.mine) draft.value = MarkerDraft(m) else viewing.value = m },
            modifier = Modifier.fillMaxSize(),
        )
        if (placing.value != Placing.NONE) {
            Text("+", Modifier.align(BiasAlignment(0f, MAP_FOCUS_Y * 2 - 1)), fontSize = 44.sp, color = bad)
        }

        // Top: the vessel picker and the menu.
        Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter), shadowElevation = 4.dp) {
            Row(Modifier.safeDrawingPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = OpenPicker(picker), Modifier.weight(1f)) {
                    Text(vessel.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(Icons.Filled.ArrowDropDown, "Pick a vessel")
                }
                Box {
                    IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Menu") }
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        DropdownMenuContent(vessel, onShare, onOpen, menu, linkTracker, addVessel, distress, confirmUnlink)(this)
                    }
                }
                DropdownMenu(expanded = picker.value, onDismissRequest = { picker.value = false }) {
                    for (v in state.vessels) {
                        DropdownMenuItem(text = { Text(v.name) }, onClick = { picker.value = false; Repo.select(v.id) })
                    }
                }
            }
        }

        // Bottom: what needs attention, the anchor, and the last message; it scrolls past 60% of the height.
        Surface(Modifier.fillMaxWidth().heightIn(max = maxHeight * 0.6f).align(Alignment.BottomCenter), shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), shadowElevation = 8.dp) {
            Column(Modifier.verticalScroll(rememberScrollState()).safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val items = attention(state, vessel, now, batteryOk, notificationsOk, onFixBattery, onFixNotifications,
                    onUpdate, AckAction(vessel, scope, working, notice), linkTracker, distress)
                for (a in items) {
                    Row(Modifier.fillMaxWidth().background(warn.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(a.title, fontWeight = FontWeight.SemiBold)
                            Text(a.detail, style = MaterialTheme.typography.bodySmall)
                        }
                        if (a.action != null) TextButton(onClick = a.onAction) { Text(a.action) }
                    }
                }
                if (placing.value != Placing.NONE) {
                    Text("Move the chart until the + sits on the spot.", style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = PlaceAtCrosshair(map, placing, draft, vessel, anchor, onEnabled, scope, working, notice),
                        Modifier.fillMaxWidth()) { PlaceButtonLabel(placing)(this) }
                    TextButton(onClick = ClearPlacing(placing), Modifier.fillMaxWidth()) { Text("Cancel") }
                } else if (anchor.armed) {
                    Text(anchorLine(vessel), fontWeight = FontWeight.SemiBold)
                    if (key != null && key != okKey.value) {
                        Text("Check the anchor on the chart: is that where she lies?", color = warn)
                        Button(onClick = ConfirmAnchorAction(key, vessel, okKey), Modifier.fillMaxWidth()) { Text("Yes, the anchor is right") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = OpenAnchorSheet(anchorSheet)) { Text("Settings") }
                        OutlinedButton(onClick = StartAnchorPlacing(placing)) { Text("Move anchor") }
                        OutlinedButton(onClick = ShowConfirmOff(confirmOff)) { Text("Switch off") }
                    }
                } else {
                    BigButton("Anchor alarm", OpenAnchorSheet(anchorSheet))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = StartAnchorPlacing(placing)) { Text("Set anchor on chart") }
                        OutlinedButton(onClick = { placing.value = Placing.MARKER }) { Text("Add marker") }
                    }
                }
                if (working.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                notice.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }

    if (anchorSheet.value) {
        AnchorSheet(vessel, onDismiss = { anchorSheet.value = false }, onApply = { chain, radius, interval, checks ->
            anchorSheet.value = false
            scope.act(working, notice) {
                Repo.anchor(vessel.id, if (anchor.armed) "config" else "arm", radiusM = radius, intervalSec = interval,
                    confirmFixes = checks, chainM = chain).also { if (it == null && !anchor.armed) onEnabled() }
            }
        })
    }
    draft.value?.let { d ->
        MarkerSheet(d, onDismiss = { draft.value = null }, onSave = { e ->
            draft.value = null
            scope.act(working, notice) { Repo.saveMarker(e.id, e.scope, e.kind, e.lat, e.lon, e.title, e.note) }
        }, onDelete = {
            draft.value = null
            d.id?.let { id -> scope.act(working, notice) { Repo.deleteMarker(id) } }
        })
    }
    viewing.value?.let { m ->
        MarkerViewSheet(m, onDismiss = { viewing.value = null }, onReport = { why ->
            viewing.value = null
            scope.act(working, notice) { reportMarkerReason(m, why) }
        })
    }
    if (linkTracker.value) {
        LinkTrackerSheet(vessel, scanned = scannedTracker, onScan = onScanTracker, onScanConsumed = onClearTracker,
            onDismiss = { linkTracker.value = false })
    }
    if (confirmOff.value) {
        AlertDialog(
            onDismissRequest = DismissConfirmOff(confirmOff),
            title = { Text("Switch off the anchor alarm?") },
            text = { Text("Nothing will watch ${vessel.name}'s anchor until you switch it on again.") },
            confirmButton = { TextButton(onClick = DisarmConfirmed(confirmOff, vessel, scope, working, notice)) { Text("Switch off") } },
            dismissButton = { TextButton(onClick = DismissConfirmOff(confirmOff)) { Text("Keep watching") } },
        )
    }
    if (distress.value) {
        AlertDialog(
            onDismissRequest = DismissDistressDialog(distress),
            title = { Text(if (vessel.panic.active) "Distress call active" else "Send a distress call?") },
            text = {
                if (vessel.panic.active) Text("Everyone following ${vessel.name} sees it until you cancel it.")
                else OutlinedTextField(msg.value, TruncateMessage(msg), label = { Text("Message (optional)") })
            },
            confirmButton = {
                if (vessel.panic.active) TextButton(onClick = PanicWithoutMessage(distress, vessel, scope, working, notice)) { Text("Cancel the call") }
                else TextButton(onClick = PanicWithMessage(distress, vessel, msg, scope, working, notice)) { Text("Send", color = bad) }
            },
            dismissButton = { TextButton(onClick = DismissDistress(distress)) { Text("Close") } },
        )
    }
    if (addVessel.value) {
        Dialog(onDismissRequest = DismissAddVessel(addVessel)) {
            Surface(shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Add a vessel", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    VesselForm(::addVesselAction, onDone = DismissAddVessel(addVessel))
                }
            }
        }
    }
    if (confirmUnlink.value) {
        AlertDialog(
            onDismissRequest = DismissUnlink(confirmUnlink),
            title = { Text("Unlink this phone?") },
            text = { Text("It stops watching your vessels until you link it again.") },
            confirmButton = { TextButton(onClick = UnlinkConfirmed(scope, confirmUnlink)) { Text("Unlink") } },
            dismissButton = { TextButton(onClick = DismissUnlink(confirmUnlink)) { Text("Cancel") } },
        )
    }
}

/** Identifies where the anchor was set, so a new or moved anchor asks to be confirmed again. */
private fun anchorKey(a: Anchor): String? =
    if (a.armed && a.lat != null && a.lon != null) "${a.lat},${a.lon}" else null

private fun anchorLine(v: Vessel): String {
    val d = v.drift
    return when {
        d.active && d.reason != "gps_lost" ->
            "Drifting${d.distM?.let { " — ${it.toInt()} m from her anchor" } ?: ""}" + if (d.ackAt != null) " (alarm silenced)" else ""
        else -> "Anchor alarm on — ${v.anchor.radiusM} m circle"
    }
}

/** The standing items that need the owner's attention, most urgent first. */
private fun attention(
    state: Repo.State, v: Vessel, now: Long, batteryOk: Boolean, notificationsOk: Boolean,
    onFixBattery: () -> Unit, onFixNotifications: () -> Unit, onUpdate: () -> Unit,
    ack: () -> Unit, linkTracker: MutableState<Boolean>, distress: MutableState<Boolean>,
): List<Attention> {
    val list = mutableListOf<Attention>()
    if (v.panic.active) list += Attention("Distress call active", v.panic.message ?: "Others following ${v.name} can see it.",
        "Cancel") { distress.value = true }
    if (v.drift.active && v.drift.reason == "gps_lost" && v.drift.ackAt == null)
        list += Attention("Tracker has lost GPS", "It cannot tell whether ${v.name} is holding.", "OK", ack)
    val silentMin = isoMs(v.tracker.seenAt)?.let { (state.serverNow() - it) / 60_000 }
    if (silentMin == null) list += Attention("No tracker yet", "Link the phone that stays on board.", "Link") { linkTracker.value = true }
    else if (silentMin >= 5) list += Attention("Tracker is not reporting", "Last heard $silentMin min ago.")
    if (state.offline) list += Attention("No connection",
        if (state.lastOkAt == 0L) "Can't reach the server." else "Last update ${(now - state.lastOkAt) / 60_000} min ago.")
    if (!notificationsOk) list += Attention("Notifications are off", "The alarm can't reach you.", "Turn on", onFixNotifications)
    if (!batteryOk) list += Attention("Battery saver can stop the watch", "Let ZenbeRel run in the background.", "Allow", onFixBattery)
    if (BuildConfig.SELF_UPDATE && state.update != null)
        list += Attention("Update available", "Version ${state.update.version ?: "new"} is ready.", "Update", onUpdate)
    return list
}

private class CloseMenuAndToggleTracker(private val menu: MutableState<Boolean>, private val linkTracker: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { menu.value = false; linkTracker.value = !linkTracker.value }
}

private class ShareVesselAndCloseMenu(
    private val vessel: Vessel,
    private val menu: MutableState<Boolean>,
    private val onShare: (String, String) -> Unit,
) : () -> Unit {
    override operator fun invoke() { menu.value = false; vessel.shareUrl?.let { onShare(it, vessel.name) } }
}

private class CloseMenuAndAddVessel(private val menu: MutableState<Boolean>, private val addVessel: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { menu.value = false; addVessel.value = true }
}

/** The distress item's text: send a call, or cancel the active one. */
private fun DistressMenuLabel(vessel: Vessel): @Composable () -> Unit = {
    Text(if (vessel.panic.active) "Cancel distress call" else "Send distress call", color = bad)
}

private class CloseMenuAndDistress(private val menu: MutableState<Boolean>, private val distress: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { menu.value = false; distress.value = true }
}

private class CloseMenuAndConfirmUnlink(private val menu: MutableState<Boolean>, private val confirmUnlink: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { menu.value = false; confirmUnlink.value = true }
}

private class CloseMenuAndOpenUrl(private val onOpenUrl: (String) -> Unit, private val menu: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { menu.value = false; onOpenUrl(WEB_CHART_URL) }
}

/*
 * Non-suspending click handler that runs the acknowledgement through `scope.act`, passing the
 * `working` and `notice` state.
 */
private class AckAction(
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    /**
     * A new `AckAnchor` is built on every click, inside the lambda given to `act`.
     */
    override operator fun invoke() {
        scope.act(working, notice) { AckAnchor(vessel)() }
    }
}

/*
 * Suspending callback that sends the "ack" action for one vessel's id and returns Repo's optional
 * message unchanged.
 */
// Acknowledge the anchor alarm.
private class AckAnchor(private val vessel: Vessel) : suspend () -> String? {
    override suspend operator fun invoke(): String? =
        Repo.anchor(vessel.id, "ack")
}

/*
 * Forwards a name and an optional MMSI to Repo.addVessel and returns its string.
 */
private suspend fun addVesselAction(name: String, mmsi: String?): String? = Repo.addVessel(name, mmsi)

/*
 * Suspending callback that sends one anchor request for a vessel at a fixed latitude and
 * longitude, and returns the request's optional message.
 */
// Arm the anchor at the given point, or reconfigure it there when it is
// already armed. A null result means success and fires onArmedChanged.
private class ArmAnchor(
    private val vessel: Vessel,
    private val anchor: Anchor,
    private val la: Double,
    private val lo: Double,
    private val onArmedChanged: () -> Unit,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? {
        // The action is chosen from the `armed` flag at call time. An armed anchor sends "config"
        // and an unarmed one sends "arm".
        val action = if (anchor.armed) "config" else "arm"
        val result = Repo.anchor(vessel.id, action, la, lo)
        if (result == null) {
            onArmedChanged()
        }
        // A non-null message is returned unchanged for the caller to show. In that case
        // `onArmedChanged` is not called.
        return result
    }
}

/**
 * One attention item. [action] is an optional action label; [onAction] runs when it is chosen.
 */
private data class Attention(
    val title: String,
    val detail: String,
    val action: String? = null,
    val onAction: () -> Unit = {},
)

/*
 * When called as a plain `() -> Unit`, sets the shared placement state back to `Placing.NONE`.
 */
// Dismiss the placement banner without placing anything.
private class ClearPlacing(private val placing: MutableState<Placing>) : () -> Unit {
    override operator fun invoke() { placing.value = Placing.NONE }
}

/*
 * Click handler that confirms an anchor event for the vessel by its key, then stores that key in
 * `okKey`.
 */
private class ConfirmAnchorAction(
    private val anchorKey: String?,
    private val vessel: Vessel,
    private val okKey: MutableState<String>,
) : () -> Unit {
    /**
     * A null key does nothing. The confirm call is made before `okKey` is set, and the trailing
     * `.let { }` turns the result into `Unit` to match `() -> Unit`.
     */
    override operator fun invoke() = anchorKey?.let {
        Repo.confirmAnchor(vessel.id, it)
        okKey.value = it
    }.let { }
}

/*
 * Confirms a disarm by clearing the confirm flag and then handing Repo.anchor(vessel.id, "disarm")
 * to act, together with the shared working and notice states.
 */
private class DisarmConfirmed(
    private val confirmOffState: MutableState<Boolean>,
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val workingState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before act is called.
        confirmOffState.value = false; scope.act(workingState, noticeState) { Repo.anchor(vessel.id, "disarm") }
    }
}

/*
 * Click handler that closes the add-vessel flag by setting it false.
 */
private class DismissAddVessel(
    private val addVesselState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { addVesselState.value = false }
}

/*
 * Cancel handler for the disarm confirmation, which clears the flag without sending anything.
 */
private class DismissConfirmOff(
    private val confirmOffState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmOffState.value = false }
}

/*
 * Dismiss handler that only sets the distress flag false.
 */
private class DismissDistress(
    private val distressState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { distressState.value = false }
}

/*
 * Like DismissDistress, this clears the distress flag and does nothing more.
 */
private class DismissDistressDialog(
    private val distressState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { distressState.value = false }
}

/*
 * Cancel handler for the unlink confirmation, which only sets that flag false.
 */
private class DismissUnlink(
    private val confirmUnlinkState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmUnlinkState.value = false }
}

/*
 * Builds the vessel overflow menu's items as a composable object rather than an inline lambda.
 * Each item's click handler is a separate callable built from the same shared state holders. Most
 * of those handlers receive the `menu` flag along with one dialog or action flag. The vessel and
 * the two callbacks are passed through to the handlers that need them.
 */
private class DropdownMenuContent(
    private val vessel: Vessel,
    private val onShare: (String, String) -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val menu: MutableState<Boolean>,
    private val linkTracker: MutableState<Boolean>,
    private val addVessel: MutableState<Boolean>,
    private val distress: MutableState<Boolean>,
    private val confirmUnlink: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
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

/*
 * Click callback that sets the shared `anchorSheet` flag to true.
 */
// Open the anchor configuration sheet.
private class OpenAnchorSheet(private val anchorSheet: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { anchorSheet.value = true }
}

/*
 * Opens the picker by setting its flag true, and nothing here closes it.
 */
private class OpenPicker(
    private val pickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { pickerState.value = true }
}

/*
 * Sends a distress call that carries the typed text by closing the distress flag and then passing
 * true and msgState's value to Repo.panic through act.
 */
private class PanicWithMessage(
    private val distressState: MutableState<Boolean>,
    private val vessel: Vessel,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val workingState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // msgState is read inside the lambda, so the text sent is whatever the state holds when
        // that lambda runs.
        distressState.value = false; scope.act(workingState, noticeState) { Repo.panic(vessel.id, true, msgState.value) }
    }
}

/*
 * Sends a distress call with no message by closing the distress flag and then running Repo.panic
 * with false and null through act.
 */
private class PanicWithoutMessage(
    private val distressState: MutableState<Boolean>,
    private val vessel: Vessel,
    private val scope: CoroutineScope,
    private val workingState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // False goes with a null message here, while PanicWithMessage passes true and the typed
        // text instead.
        distressState.value = false; scope.act(workingState, noticeState) { Repo.panic(vessel.id, false, null) }
    }
}

/*
 * Click handler that reads the map's crosshair once and either records a marker draft or hands an
 * anchor request to `scope.act`. Both paths pass through `working` and `notice` only when
 * anchoring.
 */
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
    private val notice: MutableState<String?>,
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

/*
 * Label for the placement button, whose text depends on the current placement mode.
 */
/**
 * Reading `placing.value` during composition makes the label recompose when the mode changes.
 */
private class PlaceButtonLabel(private val placing: MutableState<Placing>) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) {
        // Only `ANCHOR` gets the anchor text. `MARKER` and `NONE` both show the marker text.
        Text(
            if (placing.value == Placing.ANCHOR) "Anchor is here" else "Put marker here",
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Three placement states, visible only within this file.
 */
private enum class Placing { NONE, MARKER, ANCHOR }

/*
 * Reports a marker with a reason, and turns a null reply from the repository into a fixed thanks
 * message.
 */
private suspend fun reportMarkerReason(m: MarkerDto, reason: String): String =
    Repo.reportMarker(m.id, reason) ?: "Thanks — we'll take a look."

/*
 * Click callback that sets the shared `confirmOff` flag to true.
 */
// Open the confirm-off dialog.
private class ShowConfirmOff(private val confirmOff: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { confirmOff.value = true }
}

/*
 * Click callback that switches the shared placement mode to `Placing.ANCHOR`.
 */
// Start placing the anchor at the crosshair.
private class StartAnchorPlacing(private val placing: MutableState<Placing>) : () -> Unit {
    override operator fun invoke() { placing.value = Placing.ANCHOR }
}

/*
 * Text-change handler that keeps at most 200 characters, so a 250-character input stores only its
 * first 200.
 */
private class TruncateMessage(
    private val msgState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { msgState.value = text.take(200) }
}

/*
 * Confirms unlinking by closing the dialog flag and then launching Repo.unlink in the given scope,
 * without using any working or notice state.
 */
private class UnlinkConfirmed(
    private val scope: CoroutineScope,
    private val confirmUnlinkState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmUnlinkState.value = false; scope.launch { Repo.unlink() } }
}
