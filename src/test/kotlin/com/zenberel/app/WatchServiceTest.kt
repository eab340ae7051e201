/*
 * Drives WatchService through a Robolectric ServiceController while the stub server holds the
 * vessel, anchor and tracker fixes. Most tests first call armed() to link, add and arm one vessel,
 * post a fix that sets up a case, then start the service. Because the service works in the
 * background and over HTTP, await() polls the notification manager, vibrator or stub state while
 * idling the main looper. The tests assert notification id 21 for the status line and id 22 for
 * the alarm, with warnings found by title. @After destroys the one controller each test builds.
 */
package com.zenberel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import com.zenberel.app.alert.WatchService
import com.zenberel.app.data.Repo
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The watch service from arming to silence, against the server and tracker stand-ins. */
@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    @get:Rule val stub = StubServer("Ann Lee")
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read takes the current shadow of the notification manager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Built on the first start() and reused by later starts, so later intents reach the same
     * service instance.
     */
    private var service: ServiceController<WatchService>? = null
    /**
     * Set only by armed(); a test that skips armed() must not read it.
     */
    private lateinit var id: String

    /** Linked, with Saga armed at 59.9/10.7 (30 m, one fix confirms) and her tracker linked. */
    private fun armed() = runBlocking {
        Repo.init(ctx)
        // Link must return null before the vessel can be added under this login.
        assertNull(Repo.link(stub.code(), null))
        Repo.addVessel("Saga", null)
        id = Repo.state.value.selected!!.id
        Repo.linkTracker(id, "TRK00001")
        // The first fix sits on the anchor spot and comes before arming; this arm call gives no
        // coordinates.
        stub.fix("TRK00001", 59.9, 10.7)
        assertNull(Repo.anchor(id, "arm", radiusM = 30, confirmFixes = 1))
    }

    /**
     * The first call builds and creates the service; each call then delivers a start command with
     * the given intent, which may be null, always with flags 0 and start id 1.
     */
    private fun start(intent: Intent? = null) =
        (service ?: Robolectric.buildService(WatchService::class.java, intent).create().also { service = it })
            .withIntent(intent).startCommand(0, 1)

    /**
     * Gives up after 15 s with the waited-for condition named; each round runs posted main-thread
     * work and sleeps 20 ms so network calls can finish.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Warnings have no fixed id in these tests, so they are matched by title; returns null when
     * none is posted.
     */
    private fun titled(t: String): Notification? = nm.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == t }
    private val vibrating get() = shadowOf(ctx.getSystemService(Vibrator::class.java)).isVibrating

    /**
     * Keeps a running watch loop from outliving its test.
     */
    @After fun stop() { service?.destroy() }

    @Test fun armedVesselStartsTheWatch() {
        armed()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric only records the start that MainActivity requests, so the test waits for
        // that record and then starts the service itself.
        await("service start") { shadowOf(ctx as android.app.Application).nextStartedService?.component?.className == WatchService::class.java.name }
        start()
        await("status line") { nm.getNotification(21)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Anchor alarm on — Saga" }
    }

    @Test fun driftRingsAndSilenceAcknowledges() {
        armed()
        // Posted before the service starts, so its first round already sees 111 m of drift against
        // a 30 m limit.
        stub.fix("TRK00001", 59.901, 10.7)
        start()
        await("alarm") { nm.getNotification(22) != null && vibrating }
        val alarm = nm.getNotification(22)
        assertEquals("ANCHOR ALARM — Saga is drifting", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Silence", alarm.actions.single().title)
        // A new start command with the silence action goes to the same service instance.
        start(Intent(ctx, WatchService::class.java).setAction(WatchService.ACTION_SILENCE))
        await("ack at the server") { stub.state()["vessels"]!!.jsonObject[id]!!.jsonObject["drift"]!!.jsonObject["ackAt"] != null }
        await("alarm removed") { nm.getNotification(22) == null }
        assertFalse(vibrating)
    }

    @Test fun gpsLostWarns() {
        armed()
        // A fix without GPS must warn only; no alarm is raised even though 0/0 lies far from the
        // anchor.
        stub.fix("TRK00001", 0.0, 0.0, gps = false)
        start()
        await("GPS warning") { titled("Saga: anchor watch has lost GPS") != null }
        assertNull(nm.getNotification(22))
    }

    @Test fun silentTrackerWarns() {
        armed()
        // A timestamp six minutes old makes the warning say "for 6 min".
        stub.fix("TRK00001", 59.9, 10.7, ts = Instant.now().minusSeconds(6 * 60).toString())
        start()
        await("silence warning") { titled("Saga: tracker is not reporting") != null }
        assertTrue(titled("Saga: tracker is not reporting")!!.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("for 6 min"))
    }

    @Test fun disarmedWatchStopsAndTakesItsNotifications() {
        armed()
        // This fix both drifts and is six minutes old, so the alarm and the warning are up
        // together.
        stub.fix("TRK00001", 59.901, 10.7, ts = Instant.now().minusSeconds(6 * 60).toString())
        start()
        await("alarm and warning") { nm.getNotification(22) != null && titled("Saga: tracker is not reporting") != null }
        runBlocking { Repo.anchor(id, "disarm") }
        // The next round, 5 s on while ringing, finds nothing armed.
        await("stop") { shadowOf(service!!.get()).isStoppedBySelf }
        // Status line, alarm and warning are all taken down when the service stops.
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(vibrating)
    }

    /**
     * Without a link the service stops in its first start command, before posting any foreground
     * notification.
     */
    @Test fun unlinkedPhoneStopsAtOnce() {
        Repo.init(ctx)
        start()
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(shadowOf(service!!.get()).lastForegroundNotification)
    }
}
