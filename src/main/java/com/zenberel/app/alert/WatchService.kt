/*
 * Runs the anchor watch as a foreground service. onStartCommand initialises Repo and posts the
 * status notification. The first time only, it also takes a partial wake lock and launches loop on
 * an IO coroutine. Each round, loop calls Repo.refresh and passes the result to evaluate, which
 * drives the siren, the alarm notification, the standing warnings tracked in warned, and the
 * status line. A silence intent stops the siren, acknowledges the ringing vessels and runs
 * evaluate again. The loop ends when the account is unlinked or evaluate reports nothing to watch,
 * and stopEverything then tears down sound, wake lock and notifications.
 */
package com.zenberel.app.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.zenberel.app.MainActivity
import com.zenberel.app.R
import com.zenberel.app.data.Repo
import com.zenberel.app.data.isoMs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the anchor watch running while the phone is
 * in a pocket.
 *
 * It polls the server every few seconds and sounds the siren while any vessel
 * is ringing.
 *
 * It also warns about everything that would make silence mean "not watching":
 * a tracker that lost GPS, a tracker that stopped reporting, or no connection
 * to the server.
 */
class WatchService : Service() {

    /**
     * NOTIF_ID is the foreground status notification and ALARM_NOTIF_ID the single alarm, so each
     * is replaced in place rather than stacked.
     */
    companion object {
        const val ACTION_SILENCE = "com.zenberel.app.alert.SILENCE"
        private const val NOTIF_ID = 21
        private const val ALARM_NOTIF_ID = 22
        private const val POLL_MS = 15_000L

        // How long the server is allowed to be unreachable before we say so.
        private const val NO_NET_WARN_MS = 3 * 60_000L

        // Tracker quiet for this long is treated as trouble, not as calm.
        private const val TRACKER_SILENT_MIN = 5L

        // First notification id used for the standing warnings.
        private const val WARN_NOTIF_BASE = 1000

        private const val CH_STATUS = "watch_status"
        private const val CH_ALARM = "anchor_alarm"
        private const val CH_WARN = "watch_warn"

        /**
         * Any exception from starting the service is swallowed, so the caller gets no sign that
         * the watch failed to start.
         */
        fun start(context: Context) {
            runCatching {
                context.startForegroundService(Intent(context, WatchService::class.java))
            }
        }

        /**
         * This reaches onStartCommand with the SILENCE action; as with start, failures are
         * swallowed.
         */
        fun silence(context: Context) {
            runCatching {
                context.startService(
                    Intent(context, WatchService::class.java).setAction(ACTION_SILENCE)
                )
            }
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The SupervisorJob keeps a failure in the silence coroutine from cancelling the polling loop,
     * and the reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This stops a second loop and a second wake lock when onStartCommand runs again, which
     * happens on every silence intent and every start call.
     */
    private var started = false
    private val sounder by lazy { AlarmSounder(this) }

    /**
     * START_STICKY means the system may restart the service with a null intent, and intent?.action
     * treats that as a plain start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Repo.init(this)
        if (intent?.action == ACTION_SILENCE) {
            sounder.stop()
            // Acknowledge every ringing vessel on the server, then re-evaluate.
            scope.launch {
                Repo.state.value.ringing.forEach { Repo.anchor(it.id, "ack") }
                // This uses the state already held rather than refreshing. It passes on whether the
                // last refresh reached the server, so an outage stays counted and shown.
                evaluate(refreshOk = !Repo.state.value.offline)
            }
        }
        // Repo.init must come first so that isLinked reads initialised data. An unlinked account
        // ends the service before it goes foreground.
        if (!Repo.isLinked()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // This is called on every start, silence intents included, because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(NOTIF_ID, statusNotification("Watching your anchor"))
        if (!started) {
            started = true
            // setReferenceCounted(false) means the single release in stopEverything or onDestroy
            // frees the lock however many times it was acquired. acquire has no timeout, so the
            // lock is held until one of those runs.
            val pm = getSystemService(PowerManager::class.java)
            // PARTIAL keeps the cpu up while the screen is off.
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "ZenbeRel::watch"
            ).apply { setReferenceCounted(false); runCatching { acquire() } }
            scope.launch { loop() }
        }
        return START_STICKY
    }

    private var failingSince = 0L   // wall-clock ms of the first refresh in a streak, 0 when fine
    /**
     * These are the keys of the warnings currently posted. A warning notifies only when its key is
     * first added, so a condition that stays true does not alert again each round.
     */
    private val warned = mutableSetOf<String>()

    /**
     * If the scope is cancelled while suspended in delay, the loop is left by the exception and
     * stopEverything is skipped, so onDestroy does its own cleanup.
     */
    private suspend fun loop() {
        while (scope.isActive) {
            val ok = Repo.refresh()
            if (!Repo.isLinked()) break
            if (!evaluate(ok)) break
            // Polls every 5 s while anything rings, so that acknowledgements and recoveries show
            // quickly, and every 15 s otherwise.
            delay(if (Repo.state.value.ringing.isNotEmpty()) 5_000L else POLL_MS)
        }
        stopEverything()
    }

    /**
     * Returns whether the watch should keep going. Also decides which of the
     * standing warnings should be showing — those stay up until they stop
     * being true, unlike the alarm, which you silence.
     *
     * [refreshOk] says whether this round actually reached the server. It comes
     * from the return value of refresh(), or after a silence from the last one.
     */
    @Synchronized
    private fun evaluate(refreshOk: Boolean): Boolean {
        val st = Repo.state.value
        val nm = getSystemService(NotificationManager::class.java)

        val ringing = st.ringing
        if (ringing.isNotEmpty()) {
            sounder.start()
            val v = ringing.first()
            // distM is truncated, so 53.7 becomes "53 m". When distM is null, the text ends after
            // "circle". Only the first ringing vessel is named, even if several are ringing.
            val drift = v.drift.distM?.let { " — ${it.toInt()} m from her anchor (limit ${v.anchor.radiusM} m)" } ?: ""
            nm.notify(ALARM_NOTIF_ID, alarmNotification("ANCHOR ALARM — ${v.name} is drifting", "She has left her anchor circle$drift"))
        } else {
            sounder.stop()
            nm.cancel(ALARM_NOTIF_ID)
        }

        // Tracker silence is measured from st.serverNow(), while the network streak below uses the
        // phone's own clock.
        val nowMs = st.serverNow()
        val armedVessels = st.vessels.filter { it.anchor.armed }

        for (v in armedVessels) {
            // The tracker says it has no GPS fix — it cannot see her, and the
            // alarm is not running. This is the one that looks like safety.
            warnOnce("gps:${v.id}",
                v.drift.active && v.drift.reason == "gps_lost" && v.drift.ackAt == null,
                "${v.name}: anchor watch has lost GPS",
                "The tracker on board cannot see the sky, so it cannot tell whether she is holding.")

            // The tracker itself has stopped being heard from. Its own siren can
            // still sound if she's adrift — but it cannot reach this phone, so
            // nothing here would tell you. Only raised when this round reached
            // the server; without a connection the "net" warning covers it.
            val silentMin = isoMs(v.tracker.seenAt)?.let { (nowMs - it) / 60_000 }
            // The minutes come from integer division: seen 4 min 59 s ago gives 4 and no warning,
            // while 5 min 0 s gives 5 and a warning. When isoMs gives null, silentMin is null and
            // the warning is raised with the never-checked-in text.
            warnOnce("offline:${v.id}",
                refreshOk && (silentMin == null || silentMin >= TRACKER_SILENT_MIN),
                "${v.name}: tracker is not reporting",
                if (silentMin == null) "The tracker on board has never checked in. The anchor alarm cannot reach you until it does."
                else "Nothing heard from the tracker on board for $silentMin min. It still watches the anchor and sounds on the boat, but the alarm cannot reach this phone.")
        }

        // failingSince holds the phone time of the first failed round in a streak, and any success
        // resets it to 0. If rounds fail from time t at 15 s spacing, the net warning appears on
        // the first failed round at or after t plus 3 min, around the thirteenth round.
        if (refreshOk) failingSince = 0L else if (failingSince == 0L) failingSince = System.currentTimeMillis()
        // This is raised only while something is armed. Once a refresh succeeds, the condition
        // turns false and warnOnce cancels the warning.
        warnOnce("net",
            st.anyArmed && failingSince != 0L && System.currentTimeMillis() - failingSince >= NO_NET_WARN_MS,
            "No connection to ZenbeRel",
            "This phone cannot reach the server, so it would not hear a drift alarm. Check your signal.")

        // The status line is the only thing you can see: say whether we are
        // actually still in touch with the server.
        val names = armedVessels.joinToString { it.name }.ifEmpty { null }
        // With nothing armed, the status text stays as it was, for example "Watching your anchor".
        if (names != null) {
            val line = if (refreshOk) "Anchor alarm on — $names" else "Anchor alarm on — no connection!"
            nm.notify(NOTIF_ID, statusNotification(line))
        }

        // Keep running while anything is armed or ringing, or until the state
        // has loaded.
        if (!st.anyArmed && ringing.isEmpty() && st.loaded) return false
        // This is reached while something is armed or ringing, or before the state has loaded, so
        // the early rounds before data arrives do not stop the watch.
        return true
    }

    /**
     * Posts a warning when its condition first holds and cancels it once the condition stops
     * holding. The id comes from the key, so the same key always gives the same id for notify and
     * cancel. rem keeps the sign of hashCode, so ids fall between 1 and 1999.
     */
    private fun warnOnce(key: String, condition: Boolean, title: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (condition) {
            if (warned.add(key)) nm.notify(WARN_NOTIF_BASE + (key.hashCode().rem(1000)), warnNotification(title, text))
        } else if (warned.remove(key)) {
            nm.cancel(WARN_NOTIF_BASE + (key.hashCode().rem(1000)))
        }
    }

    @Synchronized
    private fun stopEverything() {
        sounder.stop()
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        val nm = getSystemService(NotificationManager::class.java)
        nm.cancel(ALARM_NOTIF_ID)
        // This cancels every warning still posted, using the same id derivation as warnOnce. It
        // iterates over a copy taken with toList.
        warned.toList().forEach { nm.cancel(WARN_NOTIF_BASE + (it.hashCode().rem(1000))) }
        warned.clear()
        // This removes the status notification before stopSelf ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Reached when the service is torn down other than through
     * [stopEverything]; stops the siren and releases the wake lock.
     */
    override fun onDestroy() {
        // This also cancels scope, which stops loop if it is still running. The alarm and warning
        // notifications are not cancelled here.
        sounder.stop()
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── notifications ─────────────────────────────────────────────────────

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * This runs before every notification is built, so the channel always exists. Creating a
     * channel that already exists does not reset its importance or sound.
     */
    private fun channels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_STATUS, "Anchor watch running", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Anchor alarm", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Your boat is leaving her anchor circle"
                setSound(null, null) // the siren comes from AlarmSounder, not the channel
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_WARN, "Anchor watch warnings", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Tracker lost GPS, stopped reporting, or no connection"
            }
        )
    }

    /**
     * The notification is ongoing and low importance. evaluate rebuilds it each round to change
     * its text.
     */
    private fun statusNotification(text: String): Notification {
        channels()
        return NotificationCompat.Builder(this, CH_STATUS)
            .setContentTitle("ZenbeRel")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_anchor)
            .setContentIntent(openApp())
            .setOngoing(true)
            .build()
    }

    private fun alarmNotification(title: String, text: String): Notification {
        channels()
        // Request code 1 and the SILENCE action keep this pending intent apart from openApp's
        // activity intent. Tapping Silence lands in onStartCommand.
        val silenceIntent = PendingIntent.getService(
            this, 1,
            Intent(this, WatchService::class.java).setAction(ACTION_SILENCE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CH_ALARM)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_stat_anchor)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openApp())
            // With a full-screen intent this takes the phone over entirely —
            // which is the point.
            .setFullScreenIntent(openApp(), true)
            .addAction(0, "Silence", silenceIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * setAutoCancel lets a tap dismiss the warning, but its key stays in warned. The warning
     * therefore does not come back until its condition clears and then holds again.
     */
    private fun warnNotification(title: String, text: String): Notification {
        channels()
        return NotificationCompat.Builder(this, CH_WARN)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_stat_anchor)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
    }
}
