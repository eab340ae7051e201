/*
 * Drives MainActivity under Robolectric through the Compose test rule, finding controls by their
 * visible text or content description, and checks every action twice: in Repo.state and in the
 * JSON that StubServer.state() returns. The stub rule has order 0, so it wraps the Compose rule.
 * Before any activity starts, @Before links an account, adds a vessel and gives its tracker a fix,
 * so each test opens straight onto the main screen. Network work is waited for with the await and
 * awaitText extensions, which keep polling for up to 10 s, because waitForIdle alone does not
 * cover the app's network calls.
 */
package com.zenberel.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenberel.app.data.Repo
import com.zenberel.app.ui.WEB_CHART_URL
import kotlinx.serialization.json.Json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's jobs, clicked and typed as a user would, each reaching the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * latest is 1.5, above the 1.4 that RepoTest's comment gives as the app's own version, so the
     * attention list offers "Update" in attentionItemsActOnWhatNeedsAttention.
     */
    @get:Rule(order = 0) val stub = StubServer("Ann Lee", "Bob Ray", latest = "1.5")
    /**
     * An empty rule is used because each test starts the activity itself through ActivityScenario.
     */
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var id: String

    /** Ann, linked, with Saga whose tracker has reported at 59.9/10.7. */
    @Before fun saga(): Unit = runBlocking {
        // Consent is set before launch so that the activity goes past the terms screen.
        Repo.init(app); Repo.setConsented(true)
        assertNull(Repo.link(stub.code(), null))
        Repo.addVessel("Saga", null)
        // addVessel leaves the new vessel selected (RepoTest checks this), which is why selected
        // is non-null here.
        id = Repo.state.value.selected!!.id
        Repo.linkTracker(id, "TRK00001"); stub.fix("TRK00001", 59.9, 10.7)
        // Refreshing after the fix means Repo's state already holds the position when the activity
        // first draws.
        Repo.refresh(); Unit
    }

    /**
     * Waiting for "Saga" means every test begins with the fleet loaded and on screen.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { ui.awaitText("Saga") }
    /**
     * performScrollTo throws for a node that is not inside a scrolling container; runCatching
     * drops that failure and the click goes ahead. onNodeWithText still fails if more than one
     * node matches.
     */
    private fun click(text: String) = ui.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun menu(item: String) { ui.onNodeWithContentDescription("Menu").performClick(); click(item) }
    private fun vessel(): JsonObject = stub.state()["vessels"]!!.jsonObject[id]!!.jsonObject
    /**
     * at walks nested objects key by key; once a value is not a JsonObject, the non-local return
     * gives that primitive's content, and a missing key gives null. For example, at("anchor",
     * "armed") on {"anchor":{"armed":true}} returns "true". If every key leads to an object, the
     * result is that object's JSON text.
     */
    private fun JsonObject.at(vararg keys: String): String? =
        keys.fold(this as JsonObject?) { o, k -> o?.get(k) as? JsonObject ?: return o?.get(k)?.jsonPrimitive?.content }?.toString()

    @Test fun armsAtCrosshairThenAsksToConfirmTheAnchor() {
        launch().use {
            click("Set anchor on chart")
            click("Anchor is here")
            // The server must report the anchor as armed before the confirmation prompt is
            // expected.
            ui.await { vessel().at("anchor", "armed") == "true" }
            ui.awaitText("Yes, the anchor is right")
            // The anchor is read before confirming, so its lat,lon text can be compared with what
            // Repo stored as confirmed.
            val a = Repo.state.value.selected!!.anchor
            click("Yes, the anchor is right")
            assertEquals("${a.lat},${a.lon}", Repo.anchorConfirmed(id))
            ui.onNodeWithText("Yes, the anchor is right").assertDoesNotExist()
            click("Move anchor")
            click("Cancel")
            ui.onNodeWithText("Anchor is here").assertDoesNotExist()
        }
    }

    @Test fun anchorSheetSwitchesOnSavesAndSwitchesOff() {
        launch().use {
            click("Anchor alarm")
            click("Switch on")
            ui.await { vessel().at("anchor", "armed") == "true" }
            assertEquals("59.9", vessel().at("anchor", "lat"))
            ui.awaitText("Settings")
            click("Settings")
            // Index 1 depends on the order of the steppers in the sheet; index 0 is a different
            // setting.
            ui.onAllNodesWithContentDescription("Increase")[1].performClick()   // alarm radius 65 → 70
            click("Save")
            // Save is asynchronous, so Repo's state is awaited before the server's value is read.
            ui.await { Repo.state.value.selected?.anchor?.radiusM == 70 }
            assertEquals("70", vessel().at("anchor", "radiusM"))
            click("Switch off")
            // "Keep watching" backs out of the confirmation, so the anchor stays armed on the
            // server.
            click("Keep watching")
            assertEquals("true", vessel().at("anchor", "armed"))
            click("Switch off")
            // The confirmation also has a "Switch off" button, so two nodes match; onLast picks
            // the one added last, the dialog's.
            ui.onAllNodesWithText("Switch off").onLast().performClick()
            ui.await { vessel().at("anchor", "armed") == "false" }
        }
    }

    @Test fun markerNeedsANameAndOthersMarkersAreReported() {
        // A second account's token is obtained by posting its claim code straight to the stub, so
        // a marker by another user exists before the app launches.
        val bob = Json.parseToJsonElement(stub.post("/app/claim", buildJsonObject { put("code", stub.code("Bob Ray")) }))
            .jsonObject["token"]!!.jsonPrimitive.content
        // The marker is placed about 0.0005° from Saga's fix, so it lies near her on the chart.
        stub.post("/app/markers", buildJsonObject {
            put("scope", "GLOBAL"); put("kind", "HAZARD"); put("lat", 59.9005); put("lon", 10.7005); put("title", "Wreck")
        }, bob)
        launch().use { sc ->
            click("Add marker")
            click("Put marker here")
            ui.onNodeWithText("Save marker").assertIsNotEnabled()
            ui.onNodeWithText("Name").performTextInput("Rock")
            click("Save marker")
            ui.await { stub.state()["markers"]!!.jsonObject.values.any { it.jsonObject.at("title") == "Rock" } }
            // The count of 2 is the new "Rock" plus the other user's "Wreck".
            ui.await { Repo.state.value.markers.size == 2 }
            // Chart markers are osmdroid overlays, not Compose nodes, so they are tapped through
            // the map view.
            tapMarker(sc, "Wreck")
            click("Report")
            ui.onNodeWithText("What is wrong with this?").performTextInput("Not there")
            click("Send to moderation")
            ui.awaitText("Thanks — we'll take a look.")
            val wreck = stub.state()["markers"]!!.jsonObject.values.map { it.jsonObject }.single { it.at("title") == "Wreck" }
            assertEquals("Not there", wreck["reports"]!!.jsonArray[0].jsonObject.at("reason"))
        }
    }

    @Test fun menuLinksTrackerSendsAndCancelsDistressAndShares() {
        launch().use { sc ->
            menu("Get tracker app")
            click("Type the code instead")
            ui.onNodeWithText("Code").performTextInput("TRK00002")
            click("Link")
            ui.awaitText("Tracker linked")
            // The server's trackers map links each tracker code to a vessel id.
            assertEquals(id, stub.state()["trackers"]!!.jsonObject["TRK00002"]!!.jsonPrimitive.content)
            click("Done")
            menu("Send distress call")
            ui.onNodeWithText("Message (optional)").performTextInput("Engine out")
            click("Send")
            ui.await { Repo.state.value.selected?.panic?.active == true }
            assertEquals("Engine out", vessel().at("panic", "message"))
            menu("Cancel distress call")
            click("Cancel the call")
            ui.await { vessel().at("panic", "active") == "false" }
            menu("Share")
            // Share starts a chooser, and the shared text is inside the chooser's EXTRA_INTENT.
            sc.onActivity { a ->
                val chooser = shadowOf(a).nextStartedActivity
                val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
                assertEquals("Follow Saga live: ${stub.base}/live/$id", text)
            }
            menu("Open in browser")
            // nextStartedActivity removes each intent as it is read, so each check sees the next
            // started activity in order.
            sc.onActivity { a -> assertEquals(WEB_CHART_URL, shadowOf(a).nextStartedActivity.dataString) }
        }
    }

    @Test fun secondVesselIsAddedAndPicked() {
        launch().use {
            menu("Add a vessel")
            ui.onNodeWithText("Vessel name").performTextInput("Wind")
            click("Add vessel")
            // The dialog counts as closed once no node with the text "Add a vessel" is left.
            ui.await { ui.onAllNodesWithText("Add a vessel").fetchSemanticsNodes().isEmpty() }
            ui.awaitText("Wind")
            click("Wind")
            click("Saga")
            // Tapping "Wind" and then "Saga" must end with Saga selected again, which is checked
            // through Repo.
            ui.await { Repo.state.value.selected?.id == id }
            assertEquals(2, stub.state()["vessels"]!!.jsonObject.size)
        }
    }

    @Test fun unlinkFromMenuReturnsToLinking() {
        launch().use {
            menu("Unlink vessel")
            click("Unlink")
            ui.awaitText("Link this phone")
            // Unlinking logs out at the server, so no token is left there.
            assertTrue(stub.state()["tokens"]!!.jsonObject.isEmpty())
        }
    }

    @Test fun attentionItemsActOnWhatNeedsAttention() {
        // A fix without GPS, refreshed before launch, makes the lost-GPS item appear as soon as
        // the screen opens.
        stub.fix("TRK00001", 0.0, 0.0, gps = false)
        runBlocking { Repo.refresh() }
        launch().use { sc ->
            ui.awaitText("Tracker has lost GPS")
            click("OK")
            // "OK" acknowledges the drift, which the server records as ackAt.
            ui.await { vessel().at("drift", "ackAt") != null }
            ui.awaitText("Notifications are off")
            click("Update")
            // The download address comes from the stub, offered because its latest version (1.5)
            // is newer than the app's.
            sc.onActivity { a -> assertEquals("https://downloads.test/app.apk", shadowOf(a).nextStartedActivity.dataString) }
            click("Allow")
            sc.onActivity { a -> assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(a).nextStartedActivity.action) }
        }
    }

    /** Taps an osmdroid marker where it is drawn, as a finger on the chart would. */
    private fun tapMarker(sc: ActivityScenario<MainActivity>, title: String) = sc.onActivity { a ->
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val map = find(a.window.decorView)!!
        // A draw pass onto a throwaway bitmap gives the markers screen positions to be hit at.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val mk = map.overlays.filterIsInstance<Marker>().first { it.title == title }
        val p = map.projection.toPixels(mk.position, null)
        // A lift event at the marker's pixel; the result is asserted, so a missed tap fails the
        // test instead of silently opening nothing.
        assertTrue(mk.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0), map))
    }
}
