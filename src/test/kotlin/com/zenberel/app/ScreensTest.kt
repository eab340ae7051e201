/*
 * Runs MainActivity under Robolectric against a stub server with one user and drives its Compose
 * screens by their visible text. The StubServer rule starts the server and resets Repo before each
 * test. Tests then either reach a screen by tapping through terms and linking, or jump ahead by
 * setting consent and link through Repo directly. Results are checked on screen and in the stub's
 * state JSON, where tokens, vessels, drift and anchor records show what the app sent.
 */
package com.zenberel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import com.zenberel.app.alert.WatchService
import com.zenberel.app.data.Repo
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The entry screens as MainActivity shows them: terms, linking, first vessel, the alarm. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Order 0 makes the server start and Repo reset before the Compose rule, so every activity
     * launched later begins from a clean login state.
     */
    @get:Rule(order = 0) val stub = StubServer("Ann Lee")
    /**
     * An empty rule because each test launches its own activities through ActivityScenario; the
     * rule only finds and awaits their nodes.
     */
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each call starts a new activity; the tests close it with use, and a second launch keeps the
     * same process-wide Repo.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    private fun shows(text: String) = ui.awaitText(text)
    /**
     * Skips the terms and linking screens: consent is stored, then the stub's code is linked and
     * the null result from link is asserted.
     */
    private fun consentedAndLinked() = runBlocking {
        Repo.init(app); Repo.setConsented(true)
        assertNull(Repo.link(stub.code(), null))
    }
    /**
     * The stub keys vessels by id; only the values are kept, and tests with one vessel take
     * single().
     */
    private fun vessels() = stub.state()["vessels"]!!.jsonObject.values.map { it.jsonObject }

    @Test fun termsShowUntilAcceptedOnce() {
        launch().use {
            shows("Welcome aboard")
            ui.onNodeWithText("I agree").performClick()
            shows("Link this phone")
        }
        // A fresh activity goes straight to linking, so the agreement was kept in Repo and is
        // asked for only once.
        launch().use { shows("Link this phone") }
    }

    @Test fun typedCodeLinksOrShowsTheServersError() {
        Repo.init(app); Repo.setConsented(true)
        launch().use {
            ui.onNodeWithText("Link").performClick()          // blank: ignored
            ui.waitForIdle()
            // No token was issued, so the blank code never reached the server.
            assertTrue(stub.state()["tokens"]!!.jsonObject.isEmpty())
            ui.onNodeWithText("Code").performTextInput("WRONG123")
            ui.onNodeWithText("Link").performClick()
            shows("That code isn't valid. Open “Link the app” on your account page for a new one.")
            // Typed text becomes the field's node text, so the field is found by it and emptied
            // before the good code is typed; otherwise the code would be appended.
            ui.onNodeWithText("WRONG123").performTextClearance()
            ui.onNodeWithText("Code").performTextInput(stub.code())
            ui.onNodeWithText("Link").performClick()
            shows("Welcome, Ann Lee")
        }
    }

    @Test fun scannedCodeLinks() {
        Repo.init(app); Repo.setConsented(true)
        launch().use { sc ->
            ui.onNodeWithText("Scan the code").performClick()
            // The scan button started an activity for a result; the test answers as the scanner
            // would, with the stub's code in the ZXing result extra.
            sc.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, stub.code()))
            }
            shows("Welcome, Ann Lee")
        }
    }

    @Test fun onboardingUnlinksOrAddsTheFirstVessel() {
        consentedAndLinked()
        launch().use {
            shows("Welcome, Ann Lee")
            ui.onNodeWithText("Unlink this phone").performClick()
            shows("Link this phone")
            ui.onNodeWithText("Code").performTextInput(stub.code())
            ui.onNodeWithText("Link").performClick()
            shows("Welcome, Ann Lee")
            // Stays disabled until a vessel name is typed; the MMSI field is marked optional.
            ui.onNodeWithText("Add vessel").assertIsNotEnabled()
            ui.onNodeWithText("Vessel name").performTextInput("Saga")
            ui.onNodeWithText("MMSI (optional)").performTextInput("257123456")
            ui.onNodeWithText("Add vessel").performClick()
            shows("Anchor alarm")                                   // the main screen's first action
            // The stub keeps the MMSI as the string that was typed.
            assertEquals("257123456", vessels().single()["mmsi"]!!.jsonPrimitive.content)
        }
    }

    @Test fun driftShowsAlarmWhoseButtonsReachTheServer() {
        consentedAndLinked()
        val id = runBlocking {
            Repo.addVessel("Saga", null)
            Repo.state.value.selected!!.id.also {
                // The tracker's first fix lands on the anchor spot before arming, and this arm
                // call gives no coordinates; one confirming fix is enough to raise drift.
                Repo.linkTracker(it, "TRK00001"); stub.fix("TRK00001", 59.9, 10.7)
                Repo.anchor(it, "arm", radiusM = 30, confirmFixes = 1)
            }
        }
        fun drift() = vessels().single()["drift"]!!.jsonObject
        // 0.001° north of the anchor is about 111 m (one degree of latitude is about 111 km), well
        // past the 30 m limit.
        stub.fix("TRK00001", 59.901, 10.7)
        launch().use {
            shows("Saga is drifting")
            shows("111 m from her anchor (limit 30 m)")
            ui.onNodeWithText("Silence").performClick()
            // Waits until the alarm text leaves the screen after Silence.
            ui.await { ui.onAllNodesWithText("Saga is drifting").fetchSemanticsNodes().isEmpty() }
            assertTrue(drift()["ackAt"] != null)
            // Drains every service start Robolectric recorded and looks for the silence action
            // sent to WatchService.
            assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == WatchService.ACTION_SILENCE })
            // Disarming and re-arming clears the acknowledged drift so that a new one can ring;
            // this arm call passes the anchor position and radius positionally.
            runBlocking { Repo.anchor(id, "disarm"); Repo.anchor(id, "arm", 59.9, 10.7, 30, confirmFixes = 1) }
            stub.fix("TRK00001", 59.901, 10.7)
            // Pulls the new drift into Repo at once instead of waiting for the app's own polling.
            runBlocking { Repo.refresh() }
            shows("Saga is drifting")
            ui.onNodeWithText("Disarm the alarm").performClick()
            // Waits until the stub records the anchor as no longer armed.
            ui.await { vessels().single()["anchor"]!!.jsonObject["armed"]!!.jsonPrimitive.content == "false" }
        }
    }
}
