/*
 * The server API over the platform's HttpURLConnection. Every call runs on the IO dispatcher,
 * sends the app token as a bearer header and the app version in X-App-Version, and decodes the
 * JSON reply into the net classes, ignoring keys it does not know. A reply outside 2xx becomes
 * ApiResult.Err with the server's "error" text; a network failure becomes Err(0, …).
 */
package com.zenberel.app.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every public call is a thin wrapper that picks the method, path and body and leaves the network
 * work, headers and error mapping to call; only claim passes a null token, so it alone goes out
 * without an Authorization header.
 */
object Api {
    /** Where the server is; a run or a test points it at its own. */
    var baseUrl: String = "https://vendor.example/api"
    /** This app's version name, sent with every request. */
    var appVersion: String? = null

    /**
     * Unknown keys are skipped, so a reply that gains new fields still decodes into the existing
     * net classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun claim(code: String, deviceName: String?): ApiResult<ClaimResponse> =
        call("POST", "/app/claim", null, buildJsonObject { put("code", code); put("deviceName", deviceName) })

    suspend fun logout(token: String): ApiResult<OkResponse> = call("POST", "/app/logout", token)

    suspend fun vessels(token: String): ApiResult<VesselsResponse> = call("GET", "/app/vessels", token)

    suspend fun markers(token: String): ApiResult<MarkersResponse> = call("GET", "/app/markers", token)

    /**
     * The vessel id is encoded but hours goes into the query as a plain integer.
     */
    suspend fun track(token: String, vesselId: String, hours: Int): ApiResult<TrackResponse> =
        call("GET", "/app/vessels/${enc(vesselId)}/track?hours=$hours", token)

    suspend fun anchor(
        token: String, vesselId: String, action: String, lat: Double?, lon: Double?, radiusM: Int?,
        intervalSec: Int?, confirmFixes: Int?, chainM: Int?,
    ): ApiResult<VesselResponse> =
        call("POST", "/app/vessels/${enc(vesselId)}/anchor", token, buildJsonObject {
            // A null argument is written as a JSON null, not left out, so the body always carries
            // all seven keys.
            put("action", action); put("lat", lat); put("lon", lon); put("radiusM", radiusM)
            put("intervalSec", intervalSec); put("confirmFixes", confirmFixes); put("chainM", chainM)
        })

    suspend fun panic(token: String, vesselId: String, on: Boolean, message: String?): ApiResult<VesselResponse> =
        call("POST", "/app/vessels/${enc(vesselId)}/panic", token, buildJsonObject { put("on", on); put("message", message) })

    suspend fun addVessel(token: String, name: String, mmsi: String?): ApiResult<VesselResponse> =
        call("POST", "/app/vessels", token, buildJsonObject { put("name", name); put("mmsi", mmsi) })

    suspend fun linkTracker(token: String, vesselId: String, code: String): ApiResult<OkResponse> =
        call("POST", "/app/vessels/${enc(vesselId)}/tracker", token, buildJsonObject { put("code", code) })

    suspend fun addMarker(
        token: String, scope: String, kind: String, lat: Double, lon: Double, title: String, note: String,
    ): ApiResult<MarkerResponse> = call("POST", "/app/markers", token, marker(scope, kind, lat, lon, title, note))

    /**
     * The marker id travels in the path; the body is the same six fields that addMarker sends.
     */
    suspend fun editMarker(
        token: String, id: String, scope: String, kind: String, lat: Double, lon: Double, title: String, note: String,
    ): ApiResult<MarkerResponse> = call("PUT", "/app/markers/${enc(id)}", token, marker(scope, kind, lat, lon, title, note))

    suspend fun deleteMarker(token: String, id: String): ApiResult<OkResponse> =
        call("DELETE", "/app/markers/${enc(id)}", token)

    suspend fun reportMarker(token: String, id: String, reason: String): ApiResult<OkResponse> =
        call("POST", "/app/markers/${enc(id)}/report", token, buildJsonObject { put("reason", reason) })

    /**
     * Shared by addMarker and editMarker so both send an identical set of fields.
     */
    private fun marker(scope: String, kind: String, lat: Double, lon: Double, title: String, note: String) =
        buildJsonObject {
            put("scope", scope); put("kind", kind); put("lat", lat); put("lon", lon); put("title", title); put("note", note)
        }

    /**
     * Encoding keeps a slash or question mark inside an id from changing the path or starting a
     * query.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Being inline and reified lets each call site decode into its own reply type T without
     * passing a serializer.
     */
    private suspend inline fun <reified T> call(method: String, path: String, token: String?, body: JsonObject? = null): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // trimEnd keeps the joined URL to one slash: a base of ".../api/" plus
                // "/app/vessels" gives ".../api/app/vessels".
                val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                // A connect or read timeout throws an IOException subclass, so it ends in the
                // Err(0) branch below.
                c.connectTimeout = 10_000
                c.readTimeout = 20_000
                c.setRequestProperty("Accept", "application/json")
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                appVersion?.let { c.setRequestProperty("X-App-Version", it) }
                // Only requests with a body switch to output mode and declare JSON; GET and DELETE
                // send none.
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val code = c.responseCode
                // Codes under 400 have their body on inputStream, others on errorStream; a missing
                // stream gives an empty string.
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                c.disconnect()
                // Only 2xx decodes. For example, 404 with {"error":"Vessel not found"} gives
                // Err(404, "Vessel not found"), and a 500 with an HTML page gives Err(500, "Server
                // error (500)").
                if (code in 200..299) ApiResult.Ok(json.decodeFromString<T>(text))
                else ApiResult.Err(code, errorText(text) ?: "Server error ($code)")
            } catch (e: IOException) {
                // Code 0 tells callers no HTTP status was received.
                ApiResult.Err(0, "Can't reach the server. Check your connection.")
            } catch (e: SerializationException) {
                // Reached when a 2xx body does not match T, including an empty body.
                ApiResult.Err(0, "The server sent a reply this app can't read.")
            }
        }

    /**
     * runCatching turns non-JSON text, a non-object body or a non-primitive "error" into null, so
     * the fallback message is used.
     */
    private fun errorText(text: String): String? =
        runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
}
