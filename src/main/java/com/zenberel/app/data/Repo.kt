/*
 * Keeps one process-wide app state in a StateFlow and updates it from Api results, while the
 * token, user, selected vessel and per-vessel anchor confirmations are stored in
 * SharedPreferences. init must run before anything that touches prefs or consentPrefs, because
 * both are lateinit. Every network method reads the in-memory token first and returns early
 * without it, as false, nothing, or "Not linked". Successful responses are merged into the state
 * with copy, and a 401 from refresh wipes everything through forget. Action methods return null on
 * success, or otherwise the error message for the UI.
 */
package com.zenberel.app.data

import android.content.Context
import android.content.SharedPreferences
import com.zenberel.app.net.Api
import com.zenberel.app.net.ApiResult
import com.zenberel.app.net.AppUpdate
import com.zenberel.app.net.MarkerDto
import com.zenberel.app.net.Pos
import com.zenberel.app.net.User
import com.zenberel.app.net.Vessel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The app's single in-memory state + the server link. The UI reads [state]
 * (a list of vessels, each with its anchor and drift flags); actions go
 * straight to the API.
 */
object Repo {

  /**
   * State is immutable, so every change builds a new copy and StateFlow collectors see each update
   * as a distinct value.
   */
  data class State(
    val linked: Boolean = false,
    val user: User? = null,
    val vessels: List<Vessel> = emptyList(),
    val selectedId: String? = null,
    /** Shared landmarks. */
    val markers: List<MarkerDto> = emptyList(),
    /** Recent GPS trail for the selected vessel. */
    val track: List<Pos> = emptyList(),
    /** True once a fleet load has succeeded. */
    val loaded: Boolean = false,
    /** Wall-clock ms of the last *successful* fleet refresh. */
    val lastOkAt: Long = 0L,
    /** Server clock minus device clock (ms), from the last refresh's `now` field
     *  — used by [serverNow]. 0 until a load. */
    val serverSkewMs: Long = 0L,
    /** Latest refresh failed with an error other than 401 (a 401 is a logout,
     *  not this). Cleared by the next success; the last loaded vessels stay. */
    val offline: Boolean = false,
    /** App update info from the last successful fleet load. */
    val update: AppUpdate? = null,
  ) {
    /**
     * Falls back to the first vessel when selectedId is null or names a vessel not in the list,
     * such as a saved id from an earlier fleet. It is null only when the fleet is empty.
     */
    val selected: Vessel? get() = vessels.find { it.id == selectedId } ?: vessels.firstOrNull()
    /** Vessels whose alarm is ringing now = drifting with no acknowledgement.
     *  A drift whose reason is "gps_lost" is excluded. */
    val ringing: List<Vessel> get() = vessels.filter { it.drift.active && it.drift.reason != "gps_lost" && it.drift.ackAt == null }
    /**
     * False on an empty fleet. Otherwise true as soon as one vessel's anchor is armed.
     */
    val anyArmed: Boolean get() = vessels.any { it.anchor.armed }
    /** The server's clock as of now (device clock corrected by the last sync's skew). */
    fun serverNow(): Long = System.currentTimeMillis() + serverSkewMs
  }

  /**
   * Only this object writes the MutableStateFlow, and callers get the read-only view below.
   */
  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state

  /**
   * Mirrored under the "token" preference so a restart stays linked.
   */
  private var token: String? = null   // the app login token
  private lateinit var prefs: SharedPreferences
  private lateinit var consentPrefs: SharedPreferences

  /**
   * Restores the token, user and saved selection into state. Until this runs, any read of prefs
   * throws because the fields are lateinit.
   */
  fun init(context: Context) {
    // Idempotent: a second call is a no-op.
    if (::prefs.isInitialized) return
    val app = context.applicationContext
    prefs = app.getSharedPreferences("bw_app", Context.MODE_PRIVATE)
    consentPrefs = app.getSharedPreferences("bw_consent", Context.MODE_PRIVATE)
    token = prefs.getString("token", null)
    // If the package lookup fails, appVersion is left null and init still completes.
    Api.appVersion = runCatching {
      context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()
    val savedSel = prefs.getString("vessel", null)
    val u = User(name = prefs.getString("user_name", null), email = prefs.getString("user_email", null))
    _state.update { it.copy(linked = token != null, user = u, selectedId = savedSel) }
  }

  fun isLinked(): Boolean = token != null

  /** Data-use consent flag, stored locally only. */
  val consented: Boolean get() = consentPrefs.getBoolean("consent_v1", false)
  /**
   * apply writes to disk in the background, but the in-memory value changes at once, so consented
   * reads the new flag immediately.
   */
  fun setConsented(v: Boolean) { consentPrefs.edit().putBoolean("consent_v1", v).apply() }

  /** Per-vessel anchor-confirmation key the user has acknowledged, kept across
   *  app restarts. Stored locally only, like consent. */
  fun anchorConfirmed(vesselId: String): String? =
    prefs.getString("anchor_ok_$vesselId", null)
  /**
   * Keys are per vessel id in the main prefs file, so forget's clear() drops them while consent
   * survives.
   */
  fun confirmAnchor(vesselId: String, key: String) =
    prefs.edit().putString("anchor_ok_$vesselId", key).apply()

  // ── Auth ──
  /** Redeem a linking code → signed in. Null on success, else error. */
  suspend fun link(code: String, deviceName: String?): String? {
    return when (val r = Api.claim(code, deviceName)) {
      is ApiResult.Err -> r.message
      is ApiResult.Ok -> {
        token = r.data.token
        prefs.edit().putString("token", r.data.token)
          .putString("user_name", r.data.user?.name)
          .putString("user_email", r.data.user?.email).apply()
        // Replaces the whole state instead of copying it, so vessels, markers and selection from a
        // previous session are dropped. With selectedId null, selected falls back to the first
        // vessel that refresh loads.
        _state.value = State(linked = true, user = r.data.user)
        // Failures of these two loads don't change the result. link reports success once the claim
        // succeeded, and a failed refresh only sets offline.
        refresh(); refreshMarkers(); null
      }
    }
  }

  suspend fun unlink() {
    // The logout result is ignored.
    token?.let { Api.logout(it) }   // best-effort; the local wipe happens regardless
    forget()
  }

  /** Wipe local auth without a network call — the 401 path. */
  private fun forget() {
    token = null
    // Removes token, user, saved selection and anchor confirmations. Consent lives in a separate
    // file and is kept.
    prefs.edit().clear().apply()
    _state.value = State(linked = false)
  }

  /** Re-fetch the fleet. Errors flip `offline` and keep the last vessels;
   *  only a 401 forces re-link. */
  suspend fun refresh(): Boolean {
    // Returns false without a token, the same value as a failed load.
    val tk = token ?: return false
    return when (val r = Api.vessels(tk)) {
      is ApiResult.Ok -> {
        // Skew = server clock minus device clock at the moment of receipt;
        // 0 when `now` is absent or unparseable.
        val skew = isoMs(r.data.now)?.minus(System.currentTimeMillis()) ?: 0L
        _state.update {
          it.copy(
            user = r.data.user ?: it.user, vessels = r.data.vessels,
            loaded = true, lastOkAt = System.currentTimeMillis(), serverSkewMs = skew,
            offline = false,
            update = r.data.update,
          )
        }; true
      }
      is ApiResult.Err -> {
        // A 401 resets the whole state through forget, including loaded and vessels. Any other
        // error only sets offline and keeps the data.
        if (r.code == 401) forget() else _state.update { it.copy(offline = true) }
        false
      }
    }
  }

  suspend fun refreshMarkers() {
    // Errors are silently ignored, and the previous marker list stays.
    val tk = token ?: return
    val res = Api.markers(tk)
    if (res is ApiResult.Ok) _state.update { it.copy(markers = res.data.markers) }
  }

  /** Load the GPS trail for the selected vessel. */
  suspend fun refreshTrack(hours: Int = 24) {
    val tk = token ?: return
    // Uses selected, so with no explicit choice the trail is for the first vessel.
    val vid = _state.value.selected?.id ?: return
    val r = Api.track(tk, vid, hours); if (r is ApiResult.Ok) {
      // Ignore a result for a vessel we've since switched away from.
      if (_state.value.selected?.id == vid) _state.update { it.copy(track = r.data.points) }
    }
  }

  fun select(id: String) {
    prefs.edit().putString("vessel", id).apply()
    // Clearing the trail keeps the previous vessel's points from showing under the new one.
    // refreshTrack's id check also drops a late reply for the old vessel.
    _state.update { it.copy(selectedId = id, track = emptyList()) }   // trail re-loads for the new vessel
  }

  /** Replace every vessel with the same id, or append if none matches. */
  private fun put(v: Vessel) = _state.update {
    // Example: with vessels [a, b], putting a new b gives [a, b'], and putting c gives [a, b, c].
    // Order is preserved either way.
    val list = if (it.vessels.any { x -> x.id == v.id }) it.vessels.map { x -> if (x.id == v.id) v else x }
               else it.vessels + v
    it.copy(vessels = list)
  }

  // ── Actions ──

  /** Suspends until the write lands, then returns null on success or an error message. */
  suspend fun anchor(
    vesselId: String, action: String,
    lat: Double? = null, lon: Double? = null, radiusM: Int? = null,
    intervalSec: Int? = null, confirmFixes: Int? = null, chainM: Int? = null,
  ): String? {
    val tk = token ?: return "Not linked"
    // The vessel returned by the server replaces the local copy, so the state reflects the write
    // without a full refresh.
    return when (val r = Api.anchor(tk, vesselId, action, lat, lon, radiusM, intervalSec, confirmFixes, chainM)) {
      is ApiResult.Ok -> { put(r.data.vessel); null }
      is ApiResult.Err -> r.message
    }
  }

  suspend fun panic(vesselId: String, on: Boolean, message: String?): String? {
    val tk = token ?: return "Not linked"
    return when (val r = Api.panic(tk, vesselId, on, message)) {
      is ApiResult.Ok -> { put(r.data.vessel); null }
      is ApiResult.Err -> r.message
    }
  }

  // ── Provisioning ──

  suspend fun addVessel(name: String, mmsi: String?): String? {
    val tk = token ?: return "Not linked"
    return when (val r = Api.addVessel(tk, name, mmsi)) {
      is ApiResult.Ok -> { put(r.data.vessel); select(r.data.vessel.id); null }
      is ApiResult.Err -> r.message
    }
  }

  /** Attach a physical tracker to a vessel by its code. */
  suspend fun linkTracker(vesselId: String, code: String): String? {
    val tk = token ?: return "Not linked"
    // The as? cast turns an Ok into null. Nothing in state changes here.
    return (Api.linkTracker(tk, vesselId, code) as? ApiResult.Err)?.message
  }

  // ── Shared landmarks ──

  suspend fun saveMarker(id: String?, scope: String, kind: String, lat: Double, lon: Double, title: String, note: String): String? {
    val tk = token ?: return "Not linked"
    // A null id creates a marker, and any other id edits that marker.
    val r = if (id == null) Api.addMarker(tk, scope, kind, lat, lon, title, note)
            else Api.editMarker(tk, id, scope, kind, lat, lon, title, note)
    return when (r) {
      is ApiResult.Ok -> {
        val m = r.data.marker
        // Drops any marker with the returned id, then appends the result, so an edited marker
        // moves to the end of the list.
        _state.update { s -> s.copy(markers = s.markers.filterNot { it.id == m.id } + m) }
        null
      }
      is ApiResult.Err -> r.message
    }
  }

  suspend fun deleteMarker(id: String): String? {
    val tk = token ?: return "Not linked"
    return when (val r = Api.deleteMarker(tk, id)) {
      is ApiResult.Ok -> { _state.update { s -> s.copy(markers = s.markers.filterNot { it.id == id }) }; null }
      is ApiResult.Err -> r.message
    }
  }

  suspend fun reportMarker(id: String, reason: String): String? {
    val tk = token ?: return "Not linked"
    // A report leaves the marker list untouched, whether it succeeds or fails.
    return (Api.reportMarker(tk, id, reason) as? ApiResult.Err)?.message
  }
}
