/*
 * Hosts the whole Compose interface and decides which screen to show from the consent flag and the
 * shared `Repo.state`: terms, linking, a ringing alarm, first-vessel onboarding or the main
 * screen. While resumed, a coroutine polls `Repo` every 5 seconds and keeps the watch service
 * running whenever a vessel is armed. A separate 1-second ticker drives time-based UI and
 * re-checks notification permission and battery exemption. Two QR scanners feed results back: one
 * into `link`, the other into `scannedTracker` for the main screen. The remaining methods fire
 * system intents for permissions, settings, sharing and showing alarms over the lock screen.
 */
package com.zenberel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenberel.app.alert.WatchService
import com.zenberel.app.data.Repo
import com.zenberel.app.ui.AddVesselScreen
import com.zenberel.app.ui.AlarmScreen
import com.zenberel.app.ui.BwTheme
import com.zenberel.app.ui.LinkScreen
import com.zenberel.app.ui.MainScreen
import com.zenberel.app.ui.WelcomeScreen
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * `Repo.init` must run in `onCreate` before any `Repo` read, including the consent check and the
 * polling loop.
 */
class MainActivity : ComponentActivity() {

    // Scanning the pairing QR launches the in-app scanner and gives the code straight
    // to the repo to link.
    private val scanLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { r -> r.contents?.let { link(it) } }

    // Scans the QR code shown on a tracker's screen; the result is handed to the main screen.
    var scannedTracker by mutableStateOf<String?>(null)
    /**
     * If the scan is cancelled, `contents` is null, so `scannedTracker` stays at the null that
     * `startTrackerScan` set beforehand.
     */
    private val trackerScanLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { r -> r.contents?.let { scannedTracker = it } }
    /**
     * Set by `link` while `Repo.link` runs, so a second code cannot be submitted until the first
     * finishes.
     */
    var busy by mutableStateOf(false); private set
    /**
     * Holds whatever `Repo.link` returns; `startScan` and each new `link` attempt clear it.
     */
    var error by mutableStateOf<String?>(null); private set
    // The terms are shown every launch until accepted once; a device already
    // linked is treated as consented.
    var consented by mutableStateOf(true)
    /**
     * The result is ignored because `notificationsOk` is re-read on every 1-second tick, so a
     * grant shows up within a second.
     */
    private val notifLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* handled by re-check */ }
    /**
     * `shouldShowRequestPermissionRationale` is false both before the first request and after a
     * permanent denial. This flag tells those two cases apart within one activity instance.
     */
    private var askedNotif = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Repo.init(this)
        // Consent is read once per creation; afterwards only `WelcomeScreen`'s accept callback
        // changes it.
        consented = Repo.consented || Repo.isLinked()

        // Keep state fresh while in the foreground (every 5s once linked)
        // and start the always-on watch service if armed.
        lifecycleScope.launch {
            // The block is cancelled on pause and restarted on resume, so `tick` resets to 0 and
            // markers and track refresh at once after every resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                var tick = 0
                while (true) {
                    if (Repo.isLinked()) {
                        Repo.refresh()
                        // With a 5-second delay, every 12th pass is about once a minute: ticks 0,
                        // 12 and 24 refresh; 1 to 11 do not.
                        if (tick++ % 12 == 0) { Repo.refreshMarkers(); Repo.refreshTrack() }
                        // This is re-issued on every pass while anything is armed, not only at the
                        // moment of arming.
                        if (Repo.state.value.anyArmed) WatchService.start(this@MainActivity)
                    }
                    // The delay also runs when unlinked, so linking is noticed within 5 seconds.
                    delay(5_000)
                }
            }
        }

        enableEdgeToEdge()
        setContent {
            BwTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // A 1s ticker drives the time-based UI and the re-checks of system state.
                    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
                    // Keyed on `Unit`, so the loop starts once and stops only when the composition
                    // is disposed.
                    LaunchedEffect(Unit) {
                        while (true) { now.longValue = System.currentTimeMillis(); delay(1_000) }
                    }
                    // Every emission of `Repo.state` recomposes from here, re-evaluating which
                    // branch of the `when` is shown.
                    val state = Repo.state.collectAsState()
                    val s = state.value
                    val ringing = s.ringing

                    // Keep the screen awake + over the lock screen while an alert is ringing.
                    LaunchedEffect(ringing.isNotEmpty()) { showOverLockScreen(ringing.isNotEmpty()) }
                    when {
                        // Branch order sets priority: terms, then linking, then a ringing alarm,
                        // then onboarding. An alarm therefore shows only once consent and linking
                        // are both satisfied.
                        !consented -> WelcomeScreen(
                            onAccept = { Repo.setConsented(true); consented = true },
                            onOpen = { url ->
                                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                catch (_: Throwable) {}
                            },
                        )
                        // Both the scanner and manual entry end up in `link`, which shares `busy`
                        // and `error` with this screen.
                        !s.linked -> LinkScreen(busy, error, { startScan() }, { link(it) })
                        // Only the first ringing vessel is displayed. Silence and disarm, however,
                        // act on every vessel in the `ringing` list captured at this composition.
                        ringing.isNotEmpty() -> AlarmScreen(
                            vessel = ringing.first(),
                            onSilence = {
                                WatchService.silence(this)
                                lifecycleScope.launch { ringing.forEach { Repo.anchor(it.id, "ack") } }
                            },
                            onDisarm = { lifecycleScope.launch { ringing.forEach { Repo.anchor(it.id, "disarm") } } },
                        )
                        // First-run onboarding: the owner has no vessels yet, so offer to add one.
                        s.loaded && s.vessels.isEmpty() -> AddVesselScreen(
                            ownerName = s.user?.name,
                            onAdd = { name, kind -> Repo.addVessel(name, kind) },
                            onUnlink = { lifecycleScope.launch { Repo.unlink() } },
                        )
                        else -> {
                            // `t` changes every second, which invalidates the `remember(t)` blocks
                            // below and forces a fresh system query.
                            val t = now.longValue
                            // Re-read system state whenever the 1s ticker fires.
                            val batteryOk = remember(t) { batteryOk() }
                            // On API levels below 33 this is always true; see `notificationsOk`.
                            val notifOk = remember(t) { notificationsOk() }
                            // `onUpdate` opens the update's `apkUrl` when present, or else a fixed
                            // download page. Failed intents are swallowed here just as for
                            // `onOpen`.
                            MainScreen(
                                state = s,
                                now = t,
                                batteryOk = batteryOk,
                                notificationsOk = notifOk,
                                onEnabled = ::onArmed,
                                onFixBattery = ::requestBatteryExemption,
                                onFixNotifications = ::requestNotifications,
                                onShare = ::share,
                                scannedTracker = scannedTracker,
                                onScanTracker = ::startTrackerScan,
                                onClearTracker = { scannedTracker = null },
                                onUpdate = {
                                    val url = state.value.update?.apkUrl ?: "https://vendor.example/download"
                                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                    catch (_: Throwable) {}
                                },
                                onOpen = { url ->
                                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                    catch (_: Throwable) {}
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // --- scan + link ---------------------------------------------------------------

    fun startScan() {
        // Clears the previous failure so the link screen does not show a stale error during a new
        // attempt.
        error = null
        scanLauncher.launch(ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Point at the “Link the Harbourline app” QR code")
            .setBeepEnabled(false)
            .setOrientationLocked(false))
    }

    fun startTrackerScan() {
        // Resets first so the main screen drops any earlier result while the scanner is open.
        scannedTracker = null
        trackerScanLauncher.launch(ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Point at the QR code on the tracker's screen")
            .setBeepEnabled(false)
            .setOrientationLocked(false))
    }

    fun link(code: String) {
        // Blank codes and calls made while a link is in flight return silently, without touching
        // `error`.
        if (busy || code.isBlank()) return
        busy = true; error = null
        lifecycleScope.launch {
            val clean = code.trim()
            // The device is labelled by manufacturer and model. A returned string becomes the
            // shown error; null clears it.
            error = Repo.link(clean, "${Build.MANUFACTURER} ${Build.MODEL}")
            busy = false
        }
    }

    // --- post-arm: start the watch loop + prompt notifications ----------------------

    fun onArmed() {
        // Starting the service before asking for permission means the watch runs even if
        // notifications are still refused.
        WatchService.start(this)
        // Ask for notification permission if it's missing; the battery exemption is
        // requested separately.
        if (!notificationsOk()) requestNotifications()
    }

    /**
     * `POST_NOTIFICATIONS` only became a runtime permission at API 33, so older versions count as
     * granted.
     */
    fun notificationsOk(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    fun requestNotifications() {
        // Below API 33 there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // After one request, a false rationale means the system will no longer show the dialog.
        val denied = !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && askedNotif
        if (denied) {
            try {
                // In the denied case, the app's notification settings page is the only remaining
                // route to grant it.
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            } catch (_: Throwable) {}
        } else {
            // Recorded before launching so the next call can detect a permanent denial.
            askedNotif = true
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * If `PowerManager` is unavailable, the result is treated as exempt so no fix prompt is shown.
     */
    fun batteryOk(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: true

    fun requestBatteryExemption() {
        // Asks directly for the exemption for this package; if no activity handles the intent,
        // nothing happens.
        try { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
        catch (_: Throwable) {}
    }

    /**
     * The text combines `name` and `url` into one line, sent through the system chooser.
     */
    fun share(url: String, name: String) {
        try {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Follow $name live: $url"),
                "Share live map link"))
        } catch (_: Throwable) {}
    }

    /** Show above the keyguard so a ringing alarm can be seen and silenced without unlocking. */
    fun showOverLockScreen(on: Boolean) {
        // `setShowWhenLocked` and `setTurnScreenOn` exist from API 27; older versions get only the
        // keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(on); setTurnScreenOn(on) }
        // Called with false once ringing stops, so the screen may sleep again.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
