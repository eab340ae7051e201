/*
 * The whole-screen states that MainActivity picks between before and beside the main screen:
 * the terms and data-use consent, linking this phone to an account, adding the first vessel, and
 * the full-screen alarm for a vessel that is dragging her anchor.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenberel.app.net.Vessel

/**
 * Both addresses reach the caller only through WelcomeScreen's onOpen callback; this file does not
 * open them itself.
 */
const val TERMS_URL = "https://vendor.example/terms"
const val PRIVACY_URL = "https://vendor.example/privacy"

/** A scrolling page with a title, for the screens shown before the chart. */
@Composable
private fun Page(title: String, content: @Composable () -> Unit) {
    // Modifier order matters here: safeDrawingPadding keeps the page clear of the system bars, and
    // because the 24 dp padding comes after verticalScroll it sits inside the scrolled content and
    // scrolls with it, so long text on a small screen can still be reached.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title is always the first child, and every block the caller adds is spaced 16 dp
        // from the one before it.
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/** Terms and data use, shown until accepted once. */
@Composable
fun WelcomeScreen(onAccept: () -> Unit, onOpen: (String) -> Unit) {
    Page("Welcome aboard") {
        Text("ZenbeRel watches your anchor. A tracker on board sends her position to our server, " +
            "and this phone sounds the alarm when she leaves her circle.")
        Text("To do that we keep your vessels' positions, their anchor settings and the markers you " +
            "share, linked to your account. Shared markers show your first name.")
        Text("An anchor alarm helps; it does not replace a watch. Keep a lookout when it matters.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { onOpen(TERMS_URL) }) { Text("Terms of use") }
        TextButton(onClick = { onOpen(PRIVACY_URL) }) { Text("Privacy policy") }
        BigButton("I agree", onAccept)
    }
}

/** Linking this phone to an account: scan the account page's QR code, or type its code. */
@Composable
fun LinkScreen(busy: Boolean, error: String?, onScan: () -> Unit, onLink: (String) -> Unit) {
    // The typed code is kept with remember, not rememberSaveable, so it is not stored in saved
    // instance state.
    var code by remember { mutableStateOf("") }
    Page("Link this phone") {
        Text("On your account page, open “Link the app”. It shows a QR code and the same code as text.")
        // A null error draws nothing; a non-null one is shown whether or not a link is in
        // progress.
        error?.let { Text(it, color = bad, fontWeight = FontWeight.SemiBold) }
        // While busy, the scan button, the text field and the Link button are all replaced by a
        // spinner in a 56 dp box, so no second link can be started from this screen until the
        // caller clears busy.
        if (busy) {
            Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            BigButton("Scan the code", onScan, icon = Icons.Filled.QrCodeScanner)
            Text("Or type it:", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The keyboard's done action and the Link button both pass the code exactly as typed,
            // even if blank; any checking is left to onLink.
            CodeField(code, { code = it }, onDone = { onLink(code) })
            OutlinedButton(onClick = { onLink(code) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                Text("Link", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** First-run onboarding: the owner has no vessel yet. */
@Composable
fun AddVesselScreen(ownerName: String?, onAdd: suspend (String, String?) -> String?, onUnlink: () -> Unit) {
    // A null ownerName gives the title "Welcome"; otherwise the title is "Welcome, " followed by
    // the name.
    Page(ownerName?.let { "Welcome, $it" } ?: "Welcome") {
        Text("Add your vessel. You can link her tracker once she is here.")
        // No onDone is passed, so VesselForm falls back to VesselFormNoOp and this screen does
        // nothing itself after a successful add.
        VesselForm(onAdd)
        TextButton(onClick = onUnlink, Modifier.fillMaxWidth()) { Text("Unlink this phone") }
    }
}

/** The alarm, full screen: which vessel, how far from her anchor, and the two ways to stop it. */
@Composable
fun AlarmScreen(vessel: Vessel, onSilence: () -> Unit, onDisarm: () -> Unit) {
    // The background is set before safeDrawingPadding, so the red fills the whole screen behind
    // the system bars while the text stays inside the safe area; CenterVertically groups all
    // children in the middle.
    Column(
        Modifier.fillMaxSize().background(bad).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ANCHOR ALARM", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text("${vessel.name} is drifting", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        // The distance line appears only when distM is known; toInt truncates, so 111.8 shows as
        // "111 m", while radiusM is printed as it is.
        vessel.drift.distM?.let {
            Text("${it.toInt()} m from her anchor (limit ${vessel.anchor.radiusM} m)", color = Color.White, fontSize = 18.sp)
        }
        // With the 16 dp spacing on both sides, this spacer leaves 16 + 24 + 16 = 56 dp between
        // the text and the buttons.
        Spacer(Modifier.height(24.dp))
        // Silence and Disarm are separate callbacks; this screen only offers them and does not
        // decide what either one does.
        BigButton("Silence", onSilence)
        OutlinedButton(onClick = onDisarm, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            // The text colour is set to white explicitly, because the outlined button's default
            // content colour comes from the theme rather than from the red background.
            Text("Disarm the alarm", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
