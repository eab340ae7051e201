/*
 * Builds the app's modal bottom sheets: anchor alarm settings, creating or editing a chart marker,
 * viewing and reporting someone else's marker, and linking a tracker to a vessel. Sheet is the
 * shared frame, and Stepper and Tile are the controls the sheets are built from. Each sheet keeps
 * its edits in local remembered state, seeded once from its arguments, and hands the result back
 * only through its callbacks. LinkTrackerSheet is the exception: it calls Repo itself, and it
 * expects its caller to pass a scanned code in through scanned and then clear it when
 * onScanConsumed is called.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenberel.app.data.Repo
import com.zenberel.app.net.MarkerDto
import com.zenberel.app.net.Vessel
import kotlinx.coroutines.launch
import kotlin.math.max

/** A modal bottom sheet that opens fully, with a title, an optional subtitle and scrolling content. */
@Composable
fun Sheet(title: String, onDismiss: () -> Unit, subtitle: String? = null, content: @Composable () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open
    // resting state.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)) {
        // Scrolling is applied before the padding, so the padding sits inside the scrolled area
        // and moves with the content. navigationBarsPadding keeps the last item above the system
        // navigation bar.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 28.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title and subtitle share an inner Column so the 14 dp spacing of the outer
            // Column does not push them apart.
            Column {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The content goes straight into the spaced Column, so each top-level item it emits
            // gets the 14 dp gap.
            content()
        }
    }
}

/**
 * Shows an integer with minus and plus buttons and reports each new value through onChange. It
 * never changes value itself, so the caller must store the result and pass it back.
 */
@Composable
fun Stepper(label: String, value: Int, unit: String, onChange: (Int) -> Unit, range: IntRange, step: Int = 5, hint: String? = null) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The new value is clamped to range. For example, 7 minus a step of 5 gives 2, which
            // becomes 5 with range 5..150. The button switches off once value reaches range.first.
            FilledTonalIconButton(onClick = { onChange((value - step).coerceIn(range)) }, enabled = value > range.first) {
                Icon(Ic.Minus, "Decrease")
            }
            // The fixed width stops the buttons from shifting as the number of digits changes. An
            // empty unit still leaves a trailing space after the number.
            Text("$value $unit", Modifier.width(92.dp), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            FilledTonalIconButton(onClick = { onChange((value + step).coerceIn(range)) }, enabled = value < range.last) {
                Icon(Ic.Plus, "Increase")
            }
        }
    }
}

/**
 * onApply receives chain length, alarm radius, check interval and confirming checks, in that
 * order. The four values are seeded from vessel.anchor only on first composition, so a later
 * change to vessel does not reset edits that are in progress.
 */
@Composable
fun AnchorSheet(vessel: Vessel, onDismiss: () -> Unit, onApply: (Int, Int, Int, Int) -> Unit) {
    val a = vessel.anchor
    var chain by remember { mutableIntStateOf(a.chainM) }
    var radius by remember { mutableIntStateOf(a.radiusM) }
    var interval by remember { mutableIntStateOf(a.intervalSec) }
    var confirm by remember { mutableIntStateOf(a.confirmFixes) }
    var advanced by remember { mutableStateOf(false) }
    // The alarm radius follows the chain length until it is set by hand.
    var followChain by remember { mutableStateOf(a.radiusM == a.chainM + 25) }

    // The title, subtitle and button wording switch on whether the alarm is already armed.
    Sheet(
        title = if (a.armed) "Alarm settings" else "Anchor alarm",
        onDismiss = onDismiss,
        subtitle = if (!a.armed) "Switch it on once she has settled back on her chain." else null,
    ) {
        Stepper(
            "Chain out", chain, "m", { v ->
                chain = v
                // The radius only ever grows here. Chain 40 to 45 lifts the radius from 65 to 70,
                // but chain 40 to 35 leaves it at 65.
                if (followChain) radius = max(radius, v + 25)
            }, 5..150, hint = "So we can work out where the anchor lies"
        )
        // Any manual change to the radius stops it following the chain for as long as this sheet
        // stays open.
        Stepper(
            "Alarm at", radius, "m", { v -> radius = v; followChain = false }, 15..300,
            hint = "Distance from the anchor that sounds the alarm"
        )

        // This is only a warning. Save and Switch on stay enabled.
        if (radius <= chain) {
            Text(
                "That is inside her chain length — she will set the alarm off just by swinging.",
                style = MaterialTheme.typography.bodySmall,
                color = warn,
            )
        }

        if (!advanced) {
            TextButton(onClick = { advanced = true }) { Text("Advanced") }
        } else {
            HorizontalDivider()
            Stepper(
                "Check every", interval, "s",
                { interval = it }, 2..30, step = 1
            )
            // With interval 5 and confirm 3, the hint reads about 15 s.
            Stepper(
                "Checks in a row", confirm, "", { confirm = it }, 1..10, step = 1,
                hint = "Ignores a stray GPS reading. Alarm about ${interval * confirm} s after she leaves."
            )
        }

        // All four values are always sent. If Advanced was never opened, interval and confirm are
        // still the values the sheet was seeded with.
        BigButton(if (a.armed) "Save" else "Switch on", { onApply(chain, radius, interval, confirm) })

        if (a.armed) {
            Text(
                "Changing the chain length doesn't move the anchor on the chart. Use “Move anchor” for that.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Markers
// ---------------------------------------------------------------------------

/**
 * A choice tile: a coloured disc with a mark, and the label to its right.
 */
@Composable
private fun Tile(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    accent: Color = MaterialTheme.colorScheme.primary,
    icon: ImageVector? = null,
    glyph: String? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    // A selected tile gets a faint fill and a 2 dp border in the accent colour. An unselected tile
    // uses the surface colour and a 1 dp outline.
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (selected) accent.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp,
            if (selected) accent else MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(30.dp).clip(CircleShape).background(accent),
                contentAlignment = Alignment.Center) {
                // The icon wins over the glyph. With neither one, the disc shows empty text.
                if (icon != null) Icon(icon, null, Modifier.size(17.dp), tint = Color.White)
                else Text(glyph ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, fontWeight = FontWeight.SemiBold)
                if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * The edits go into d, a copy of draft. draft itself decides only the title and whether Remove is
 * shown. onSave gets the edited copy, and nothing leaves the sheet until then.
 */
@Composable
fun MarkerSheet(draft: MarkerDraft, onDismiss: () -> Unit, onSave: (MarkerDraft) -> Unit, onDelete: () -> Unit) {
    var d by remember { mutableStateOf(draft) }
    // kind is looked up again on every recomposition, so the hint and placeholder below follow the
    // tile the user has picked.
    val kind = MarkerKind.of(d.kind)
    var confirmDelete by remember { mutableStateOf(false) }

    Sheet(title = if (draft.id == null) "New marker" else "Edit marker", onDismiss = onDismiss) {
        Text("What is it?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Kinds are laid out two to a row, each tile taking an equal share of the width.
        for (row in MarkerKind.entries.chunked(2)) {
            // With an odd number of kinds, the last row holds one tile, and its weight lets it
            // fill the whole width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (k in row) {
                    Tile(k.label, selected = d.kind == k.key, onClick = { d = d.copy(kind = k.key) },
                        modifier = Modifier.weight(1f), accent = Color(k.argb), glyph = k.glyph)
                }
            }
        }

        Text(kind.hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        OutlinedTextField(
            d.title, { d = d.copy(title = it) }, Modifier.fillMaxWidth(),
            label = { Text("Name") }, singleLine = true,
            placeholder = { Text(kind.placeholder) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            shape = RoundedCornerShape(16.dp),
        )
        OutlinedTextField(
            d.note, { d = d.copy(note = it) }, Modifier.fillMaxWidth(),
            label = { Text("Notes (optional)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            shape = RoundedCornerShape(16.dp),
        )

        Text("Who can see it?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Scope is stored as the strings PERSONAL and GLOBAL. Any other value selects neither
            // tile, and the text below then shows the private wording.
            Tile(
                "Just me", selected = d.scope == "PERSONAL", icon = Icons.Filled.Lock,
                modifier = Modifier.weight(1f),
                onClick = { d = d.copy(scope = "PERSONAL") },
            )
            Tile(
                "Everyone", selected = d.scope == "GLOBAL", icon = Icons.Filled.Public,
                modifier = Modifier.weight(1f),
                onClick = { d = d.copy(scope = "GLOBAL") },
            )
        }
        Text(
            if (d.scope == "GLOBAL")
                "Every ZenbeRel sailor sees it on their chart, with your first name."
            else
                "Private. Only on your chart.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Saving needs a name that is not blank, so a name of only spaces is refused. The note may
        // be empty.
        BigButton("Save marker", { onSave(d) }, enabled = d.title.isNotBlank())

        // Remove appears only for markers that already have an id. It takes two taps: the first
        // shows the confirming button and the second calls onDelete. The sheet does not close
        // itself after that.
        if (draft.id != null) {
            if (!confirmDelete) {
                TextButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth()) { Text("Remove") }
            } else {
                OutlinedButton(onClick = onDelete, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                    Text("Remove this marker")
                }
            }
        }
    }
}

/**
 * A read-only view of a marker. Tapping Report shows a text field, and its text is passed to
 * onReport when the user sends it.
 */
@Composable
fun MarkerViewSheet(marker: MarkerDto, onDismiss: () -> Unit, onReport: (String) -> Unit) {
    val kind = MarkerKind.of(marker.kind)
    var reporting by remember { mutableStateOf(false) }
    var why by remember { mutableStateOf("") }

    Sheet(title = marker.title, onDismiss = onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(28.dp).clip(CircleShape).background(Color(kind.argb)),
                contentAlignment = Alignment.Center) {
                Text(kind.glyph, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // When by is null, only the kind label is shown, with no shared-by suffix.
            Text(
                kind.label + (marker.by?.let { " · shared by $it" } ?: ""),
                fontWeight = FontWeight.SemiBold
            )
        }
        // The note row is skipped when the note is null, empty or only whitespace.
        if (!marker.note.isNullOrBlank()) {
            Text(marker.note, style = MaterialTheme.typography.bodyLarge)
        }
        Text(
            "Notes from other sailors aren't checked. Don't rely on them for navigation.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        if (reporting) {
            OutlinedTextField(why, { why = it }, Modifier.fillMaxWidth(),
                label = { Text("What is wrong with this?") }, shape = RoundedCornerShape(16.dp))
            OutlinedButton(onClick = { onReport(why) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                Text("Send to moderation")
            }
        } else {
            TextButton(onClick = { reporting = true }) { Text("Report") }
        }
    }
}

// ---------------------------------------------------------------------------
// Link a tracker
// ---------------------------------------------------------------------------

@Composable
fun LinkTrackerSheet(
    vessel: Vessel,
    scanned: String?,
    onScan: () -> Unit,
    onScanConsumed: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }

    // The busy flag turns away a second call while one is still running, so a scan and a typed
    // code cannot both link at once. A null result from Repo.linkTracker counts as success, and
    // any other string is shown as the error. Repo.refresh runs only after a success. The
    // coroutine belongs to this composition, so it is cancelled if the sheet leaves the screen.
    fun link(c: String) {
        if (busy) return
        busy = true; error = null
        scope.launch {
            error = Repo.linkTracker(vessel.id, c)
            done = error == null
            busy = false
            if (done) Repo.refresh()
        }
    }

    // A scan arrives asynchronously; bind it as soon as it does.
    LaunchedEffect(scanned) {
        // The effect runs again whenever scanned changes, and a null value does nothing. The scan
        // is marked consumed before linking. If it arrives while a link is still running, it is
        // consumed and then dropped by the busy check.
        if (scanned != null) {
            onScanConsumed()
            link(scanned)
        }
    }

    Sheet(
        title = if (done) "Tracker linked" else "Link a tracker",
        onDismiss = onDismiss,
        subtitle = if (done)
            "It will show “Tracker active” in a few seconds and start reporting for ${vessel.name}."
        else
            "Open ZenbeRel Tracker on the phone that stays on ${vessel.name}. It shows a square code.",
    ) {
        // Done takes precedence over busy, and busy over the form, so a successful link never
        // shows the form again.
        if (done) {
            BigButton("Done", onDismiss)
        } else if (busy) {
            Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The error from the last attempt stays visible until link clears it when the next
            // attempt starts.
            error?.let {
                Text(it, color = bad, fontWeight = FontWeight.SemiBold)
            }
            // Scanning is the normal path; typing the code is the fallback.
            BigButton("Scan the tracker's code", onScan, icon = Icons.Filled.QrCodeScanner)
            if (!typing) {
                TextButton(onClick = { typing = true }, Modifier.fillMaxWidth()) {
                    Text("Type the code instead")
                }
            } else {
                // Both the keyboard action and the Link button need exactly eight characters. Any
                // other length does nothing.
                CodeField(code, { code = it }, onDone = { if (code.length == 8) link(code) })
                OutlinedButton(
                    onClick = { link(code) }, Modifier.fillMaxWidth(),
                    enabled = code.length == 8,
                    shape = RoundedCornerShape(18.dp),
                ) { Text("Link", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
