/*
 * Starts stubs/server.py as a child process for each test, reads its port and pairing codes from
 * its output, points Api at it and resets Repo's process-wide fields by reflection. before() must
 * finish before anything talks to Api, which is why test classes give this rule order 0. Tests
 * then post tracker fixes, read the stub's whole state as JSON, or make raw requests with a bearer
 * token. after() kills the process and waits for it to exit.
 */
package com.zenberel.app

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Api
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.rules.ExternalResource

/**
 * Runs stubs/server.py on a free port for one test, points Api at it and gives the test a fresh
 * Repo (Repo is a process-wide object, so it would otherwise carry one test's login into the next).
 */
class StubServer(private vararg val users: String, private val latest: String? = null) : ExternalResource() {
    /**
     * Set only in before(); after() assumes before() ran.
     */
    private lateinit var process: Process
    lateinit var base: String
    /**
     * Maps each user name to its pairing code, filled in the order the server prints them.
     */
    val codes = mutableMapOf<String, String>()

    public override fun before() {
        // Port 0 is passed to the script, which reports the port it chose.
        val args = mutableListOf("python3", "stubs/server.py", "--port", "0")
        if (latest != null) args += listOf("--latest", latest, "--apk-url", "https://downloads.test/app.apk")
        // Stderr is merged into the same stream, so the PORT line must be the first thing the
        // script prints.
        process = ProcessBuilder(args + users).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader()
        base = "http://127.0.0.1:" + out.readLine().removePrefix("PORT ")
        // Names may contain spaces, so the code is the last word: "CODE First Mate AB12" gives key
        // "First Mate" and code "AB12".
        repeat(users.size) { val l = out.readLine().removePrefix("CODE "); codes[l.substringBeforeLast(' ')] = l.substringAfterLast(' ') }
        Api.baseUrl = base
        // Nulls Repo's private static fields so no stored preferences or token carry over from the
        // previous test.
        for (f in listOf("prefs", "consentPrefs", "token")) Repo::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (Repo::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<Repo.State>).value = Repo.State()
    }

    /**
     * waitFor keeps the next test's server from starting while this one still exits.
     */
    public override fun after() { process.destroy(); process.waitFor() }

    /**
     * getValue throws for a user that the server did not print.
     */
    fun code(user: String = users.first()) = codes.getValue(user)

    /** One fix from the tracker stand-in's code, as stubs/tracker.py would post it. */
    fun fix(code: String, lat: Double, lon: Double, gps: Boolean = true, ts: String? = null) =
        post("/tracker/fix", buildJsonObject { put("code", code); put("lat", lat); put("lon", lon); put("gps", gps); put("ts", ts) })

    /** The stand-in's whole state. */
    fun state(): JsonObject = Json.parseToJsonElement(request("GET", "/stub/state", null)).jsonObject

    fun post(path: String, body: JsonObject, token: String? = null) = request("POST", path, body.toString(), token)

    private fun request(method: String, path: String, body: String?, token: String? = null): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // Status 400 and above has its body on the error stream, so error texts come back as
        // strings rather than as exceptions.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }
}
