/*
 * Exercises Repo directly against the StubServer rule, without any UI. Each test links (or fails
 * to link) with a claim code, runs one group of calls and checks both Repo.state and the server's
 * JSON. Repo.init runs before every test. Most tests start with linked(), which asserts that link
 * returns null: across Repo's calls null means success, and a non-null result is error text meant
 * for the user.
 */
package com.zenberel.app

import androidx.test.core.app.ApplicationProvider
import com.zenberel.app.data.Repo
import com.zenberel.app.data.isoMs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network jobs as MainActivity joins them: Repo over Api against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * latest 1.4 equals the app's version, so linksWithPrintedCodeAndLoadsFleet expects no update.
     */
    @get:Rule val stub = StubServer("Ann Lee", "Bob Ray", latest = "1.4")

    @Before fun init() = Repo.init(ApplicationProvider.getApplicationContext())

    /**
     * A device name is passed here, while MainScreenTest passes null; both must link.
     */
    private fun linked() = runBlocking { assertNull(Repo.link(stub.code(), "Robo phone")) }
    private fun vessel(id: String): JsonObject = stub.state()["vessels"]!!.jsonObject[id]!!.jsonObject
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content

    @Test fun linksWithPrintedCodeAndLoadsFleet() = runBlocking {
        linked()
        val s = Repo.state.value
        assertTrue(Repo.isLinked() && s.linked && s.loaded)
        assertEquals("Ann Lee", s.user?.name)
        // Linking creates exactly one token at the server.
        assertEquals(1, stub.state()["tokens"]!!.jsonObject.size)
        // The app sends its version (1.4, from the manifest), the latest the stand-in knows: no update.
        assertNull(s.update)
    }

    @Test fun wrongCodeReturnsServerText() = runBlocking {
        val err = Repo.link("WRONG123", null)
        // The error is also the assertion message, so a failure shows what the server actually
        // said.
        assertTrue(err, err!!.contains("isn't valid"))
        assertFalse(Repo.isLinked())
    }

    @Test fun addsVesselAndSelectsIt() = runBlocking {
        linked()
        assertNull(Repo.addVessel("Saga", "257123456"))
        val v = Repo.state.value.selected!!
        assertEquals("Saga", v.name)
        assertEquals("257123456", vessel(v.id).str("mmsi"))
        // A name of only whitespace is refused with text.
        assertEquals("Give her a name", Repo.addVessel(" ", null))
    }

    @Test fun anchorArmsAtTrackerFixConfiguresAcksAndDisarms() = runBlocking {
        linked(); Repo.addVessel("Saga", null)
        val id = Repo.state.value.selected!!.id
        assertNull(Repo.linkTracker(id, "TRK00001"))
        stub.fix("TRK00001", 59.9, 10.7)
        // Arming takes the tracker's last fix as the anchor, so its latitude is 59.9; confirmFixes
        // = 2 means two out-of-circle fixes are needed before the alarm rings.
        assertNull(Repo.anchor(id, "arm", radiusM = 30, confirmFixes = 2, chainM = 10))
        val a = Repo.state.value.selected!!.anchor
        assertTrue(a.armed); assertEquals(59.9, a.lat!!, 1e-9); assertEquals(30, a.radiusM)
        // config changes the radius from 30 to 40 without disarming; the fixes below are still far
        // outside 40 m.
        assertNull(Repo.anchor(id, "config", radiusM = 40))
        assertEquals("40", vessel(id)["anchor"]!!.jsonObject.str("radiusM"))
        repeat(2) { stub.fix("TRK00001", 59.901, 10.7) }   // about 111 m off, twice
        Repo.refresh()
        assertEquals(listOf(id), Repo.state.value.ringing.map { it.id })
        // ack empties the ringing list and stamps ackAt at the server, but leaves the anchor armed
        // until the disarm below.
        assertNull(Repo.anchor(id, "ack"))
        assertTrue(Repo.state.value.ringing.isEmpty())
        assertTrue(vessel(id)["drift"]!!.jsonObject.str("ackAt") != null)
        assertNull(Repo.anchor(id, "disarm"))
        assertFalse(Repo.state.value.anyArmed)
    }

    @Test fun distressIsSentAndCancelled() = runBlocking {
        linked(); Repo.addVessel("Saga", null)
        val id = Repo.state.value.selected!!.id
        assertNull(Repo.panic(id, true, "Engine out"))
        assertEquals("Engine out", Repo.state.value.selected!!.panic.message)
        assertNull(Repo.panic(id, false, null))
        assertEquals("false", vessel(id)["panic"]!!.jsonObject.str("active"))
    }

    @Test fun markersAreSavedEditedReportedAndDeleted() = runBlocking {
        linked()
        assertNull(Repo.saveMarker(null, "GLOBAL", "HAZARD", 59.0, 10.0, "Rock", ""))
        val m = Repo.state.value.markers.single()
        // by holds only the account's first name, which matches what the welcome screen says
        // shared markers show.
        assertTrue(m.mine); assertEquals("Ann", m.by)
        assertNull(Repo.saveMarker(m.id, "GLOBAL", "HAZARD", 59.0, 10.0, "Big rock", "Awash"))
        assertEquals("Big rock", Repo.state.value.markers.single().title)
        assertNull(Repo.reportMarker(m.id, "Not there"))
        val stored = stub.state()["markers"]!!.jsonObject[m.id]!!.jsonObject
        assertEquals("Not there", stored["reports"]!!.jsonArray[0].jsonObject.str("reason"))
        assertNull(Repo.deleteMarker(m.id))
        assertTrue(Repo.state.value.markers.isEmpty())
        assertTrue(stub.state()["markers"]!!.jsonObject.isEmpty())
    }

    @Test fun onlyTheOwnerEditsAMarker() = runBlocking {
        linked()
        Repo.saveMarker(null, "GLOBAL", "INFO", 59.0, 10.0, "Tap", "")
        val id = Repo.state.value.markers.single().id
        // Unlinking and then linking the second account shows the same marker from a non-owner's
        // side: mine is false.
        Repo.unlink()
        assertNull(Repo.link(stub.code("Bob Ray"), null))
        val m = Repo.state.value.markers.single()
        assertFalse(m.mine); assertEquals("Ann", m.by)
        // The server refuses the delete, and the marker stays in Repo's list.
        assertTrue(Repo.deleteMarker(id)!!.contains("Only the sailor"))
        assertEquals(1, Repo.state.value.markers.size)
    }

    @Test fun unlinkLogsOutAtServer() = runBlocking {
        linked()
        Repo.unlink()
        assertFalse(Repo.isLinked()); assertFalse(Repo.state.value.linked)
        assertTrue(stub.state()["tokens"]!!.jsonObject.isEmpty())
    }

    @Test fun droppedTokenForgetsButOtherErrorsOnlyGoOffline() = runBlocking {
        linked(); Repo.addVessel("Saga", null)
        // With the server gone, refresh returns false and the state goes offline, but the link and
        // the cached fleet are kept.
        stub.after()   // server gone: offline, the fleet stays
        assertFalse(Repo.refresh())
        assertTrue(Repo.state.value.offline && Repo.isLinked())
        assertEquals(1, Repo.state.value.vessels.size)
        // The stub comes back and Repo is set up again before linking anew.
        stub.before(); Repo.init(ApplicationProvider.getApplicationContext())
        Repo.link(stub.code(), null)
        // Logging out the only token directly at the server makes the next refresh get a 401, and
        // Repo then forgets the link.
        stub.post("/app/logout", buildJsonObject { }, stub.state()["tokens"]!!.jsonObject.keys.single())
        assertFalse(Repo.refresh())   // 401
        assertFalse(Repo.isLinked() || Repo.state.value.linked)
    }

    @Test fun isoMsParsesInstantsOnly() {
        // isoMs returns milliseconds since the epoch, so one second past it gives 1000; null and
        // text that is not an instant both give null.
        assertEquals(1_000L, isoMs("1970-01-01T00:00:01Z"))
        assertNull(isoMs(null))
        assertNull(isoMs("yesterday"))
    }
}
