/*
 * Wraps an osmdroid map with base and seamark tile layers and keeps the anchor circle, anchor
 * chain, vessel track, user markers and vessel dot in sync with the latest data. The constructor
 * builds every long-lived overlay once. Each update call then reorders and re-adds those overlays,
 * because osmdroid draws its overlay list in order and later entries sit on top. The handle
 * remembers which vessel it last centred on and which marker list it last drew, so repeated
 * updates neither re-centre the map nor rebuild the markers. Long presses and marker taps are
 * reported through the two callback properties.
 */
package com.zenberel.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent

import com.zenberel.app.net.MarkerDto
import com.zenberel.app.net.Pos
import com.zenberel.app.net.Vessel

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * A retained handle to the osmdroid MapView and its overlays; [update] mutates the overlays in place.
 */
class MapHandle(context: Context) {
    val view: MapView = MapView(context)
    private val density = context.resources.displayMetrics.density
    /**
     * Id of the vessel whose first fix already moved the camera; after that, updates leave panning
     * to the user.
     */
    private var centredOn: String? = null
    /**
     * Compared by reference, not by content, to decide whether the marker overlays must be
     * rebuilt.
     */
    private var shownMarkers: List<MarkerDto>? = null

    // Each stable overlay is created ONCE and mutated in place.
    private val trail = Polyline(view)
    private val chain = Polyline(view)
    private val circle = Polygon(view)
    private val anchorMarker = Marker(view)
    private val vesselMarker = Marker(view)
    /**
     * The Marker overlays built from the current marker list, kept so they can be removed together
     * on the next rebuild.
     */
    private val markerOverlays = mutableListOf<Marker>()

    /** Long-press at a coordinate. */
    var onLongPress: (lat: Double, lon: Double) -> Unit = { _, _ -> }

    /** Called when a marker is tapped. */
    var onMarkerTap: (MarkerDto) -> Unit = {}

    // Drawables cached by style so dot() never re-allocates bitmaps.
    private val iconCache = HashMap<String, Drawable>()

    init {
        // Base map tiles.
        view.setTileSource(XYTileSource("BW-OSM", 1, 19, 256, ".png",
            arrayOf("https://maps.example/api/osm/")))
        view.setMultiTouchControls(true)
        view.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        view.setTilesScaledToDpi(true)
        view.setMinZoomLevel(3.0)
        view.setMaxZoomLevel(21.0)
        view.controller.setZoom(4.0)

        // Nautical overlay: the seamark tiles stacked on the base map, with a transparent loading
        // background so the base shows through.
        val seamark = XYTileSource("BW-Seamark", 3, 18, 256, ".png",
            arrayOf("https://maps.example/api/seamark/"))
        view.overlays.add(TilesOverlay(MapTileProviderBasic(context).apply { setTileSource(seamark) }, context).apply {
            setLoadingBackgroundColor(Color.TRANSPARENT)
            setLoadingLineColor(Color.TRANSPARENT)
        })

        // Long-press → coordinates.
        view.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
            // Consumes the long press and reports its coordinate; a null point is swallowed
            // without a callback.
            override fun longPressHelper(p: GeoPoint?): Boolean { p?.let { onLongPress(it.latitude, it.longitude) }; return true }
        }))

        trail.outlinePaint.apply { strokeWidth = 3f * density; color = 0xCC18A999.toInt(); isAntiAlias = true }
        chain.outlinePaint.apply { strokeWidth = 2.5f * density; color = 0xFF37474F.toInt(); isAntiAlias = true
            pathEffect = DashPathEffect(floatArrayOf(6f * density, 5f * density), 0f) }
        circle.outlinePaint.apply { strokeWidth = 2.5f * density; isAntiAlias = true }
        // The listener returns false, so a tap on the swing circle is not consumed by it.
        circle.setOnClickListener { _, _, _ -> false }
        anchorMarker.setAnchor(0.5f, 0.5f)
        anchorMarker.setIcon(dot(0xFF263238.toInt(), "⚓", 38, filled = true))
        anchorMarker.title = "Anchor"
        // Replaces the default click handling and consumes the tap.
        anchorMarker.setOnMarkerClickListener { _, _ -> true }
        vesselMarker.setAnchor(0.5f, 0.5f)
        vesselMarker.setOnMarkerClickListener { _, _ -> true }

        // osmdroid handles touches for pan/zoom, so the parent must not intercept them.
        view.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) v.parent?.requestDisallowInterceptTouchEvent(true)
            // Disallowing the parent intercept on ACTION_DOWN keeps a scrolling container from
            // stealing drags for the rest of the gesture.
            false // let osmdroid handle the pan/zoom itself
        }
    }

    fun centre(lat: Double, lon: Double, zoom: Double? = null) {
        zoom?.let { view.controller.setZoom(it) }
        view.controller.animateTo(GeoPoint(lat, lon))
    }

    /** The map coordinate under the crosshair: horizontally centred, 36% down the view. */
    fun crosshairPoint(): Pair<Double, Double> {
        val p = view.projection.fromPixels(
            view.width / 2,
            (view.height * MAP_FOCUS_Y).toInt(),
        )
        // The 36% height matches the centre offset that update applies, so it reads the same point
        // the map centres on.
        return p.latitude to p.longitude
    }

    /** Zooms and centres on the anchor so the swing circle and the vessel fit in the view
     *  (zoom clamped to 12–20.5). Does nothing without an anchor position. */
    fun fitAnchor(v: Vessel) {
        val a = v.anchor
        val la = a.lat ?: return
        val lo = a.lon ?: return
        val device = v.latest?.let { dev ->
            distanceM(la, lo, dev.lat, dev.lon)
        } ?: 0.0
        // The 10 m margin keeps the vessel dot inside the view when it sits outside the swing
        // radius.
        val fitRadius = maxOf(a.radiusM.toDouble(), device + 10.0)
        val span = fitRadius * 2.5      // metres across the view width
        // Before layout the width is 0, so 400 px stands in to avoid dividing by zero.
        val w = maxOf(view.width, 400)
        // Solves GroundResolution / 2^zoom = metres per pixel for zoom. Example: fitRadius 60 m
        // gives a span of 150 m; on a 1080 px view that is about 0.139 m/px, and at the equator
        // (about 156543 m/px at zoom 0) this yields zoom ≈ 20.1.
        val zoom = ln(TileSystem.GroundResolution(la, 0.0) / (span / w)) / ln(2.0)
        view.controller.setZoom(zoom.coerceIn(12.0, 20.5))
        view.controller.setCenter(GeoPoint(la, lo))
    }

    /** Syncs the overlays with the vessel, its track and the markers. */
    fun update(vessel: Vessel?, track: List<Pos>, markers: List<MarkerDto>) {
        val ov = view.overlays
        // Applied once, and only after layout gives a height: shifting the centre up by 14% of the
        // height puts it 36% down the view.
        if (view.height > 0 && view.mapCenterOffsetY == 0) {
            view.setMapCenterOffset(0, -(view.height * 0.14f).toInt())
        }

        // Track.
        trail.setPoints(track.map { GeoPoint(it.lat, it.lon) })
        // A single point draws no line, so the trail is only attached with two or more points.
        if (track.size > 1) { if (trail !in ov) ov.add(trail) } else ov.remove(trail)

        val a = vessel?.anchor
        val latest = vessel?.latest

        // Anchor area + chain.
        ov.remove(chain)
        // The chain was removed above and is re-added only when there is a fix, so it always lands
        // after the circle.
        if (a != null && a.armed && a.lat != null && a.lon != null) {
            val center = GeoPoint(a.lat, a.lon)
            // Drift shows in the alert tone unless the reason is "gps_lost".
            val tone = if (vessel.drift.active && vessel.drift.reason != "gps_lost") 0xD32F2F
                       else 0x2E8B57
            circle.points = Polygon.pointsAsCircle(center, a.radiusM.toDouble())
            // OR-ing in 0xFF000000 makes the outline opaque, while the fill gets alpha 0x22 so the
            // map stays visible beneath it.
            circle.outlinePaint.color = 0xFF000000.toInt() or tone
            circle.fillPaint.color = (tone or 0x22000000)
            if (circle !in ov) ov.add(circle)
            if (latest != null) {
                chain.setPoints(listOf(center, GeoPoint(latest.lat, latest.lon)))
                ov.add(chain)   // after the circle, so the line reads on top of the fill
            }
            anchorMarker.position = center
            // Remove then add moves the anchor to the end of the list, above the circle and the
            // chain.
            ov.remove(anchorMarker); ov.add(anchorMarker)
        } else {
            ov.remove(circle); ov.remove(anchorMarker)
        }

        // Markers, rebuilt only when a new list arrives; GLOBAL ones are drawn filled.
        if (shownMarkers !== markers) {
            // A new list instance always rebuilds, even if its contents are equal; mutating the
            // same list in place is not noticed.
            shownMarkers = markers
            ov.removeAll(markerOverlays)
            markerOverlays.clear()
            for (m in markers) {
                val kind = MarkerKind.of(m.kind)
                val mk = Marker(view).apply {
                    position = GeoPoint(m.lat, m.lon)
                    setAnchor(0.5f, 0.5f)
                    setIcon(dot(kind.argb, kind.glyph, 32, filled = m.scope == "GLOBAL"))
                    title = m.title
                    setOnMarkerClickListener { _, _ -> onMarkerTap(m); true }
                }
                markerOverlays.add(mk)
            }
            ov.addAll(markerOverlays)
        }

        // The vessel dot on TOP; the first fix of each vessel centres the map.
        ov.remove(vesselMarker)
        // The vessel marker was removed just above and is re-added last, so it draws over all the
        // other overlays.
        if (latest != null) {
            val tone = if (vessel.drift.active && vessel.drift.reason != "gps_lost") 0xFFD32F2F.toInt()
                       else 0xFF0E7C86.toInt()
            vesselMarker.position = GeoPoint(latest.lat, latest.lon)
            vesselMarker.setIcon(dot(tone, "", 24, filled = true, ring = true))
            vesselMarker.title = vessel.name
            ov.add(vesselMarker)
            if (centredOn != vessel.id) {
                centredOn = vessel.id
                // An armed anchor fits both the circle and the vessel; otherwise a fixed zoom of
                // 15 centres on the fix.
                if (a != null && a.armed && a.lat != null) {
                    fitAnchor(vessel)
                } else {
                    view.controller.setZoom(15.0)
                    view.controller.setCenter(GeoPoint(latest.lat, latest.lon))
                }
            }
        }
        view.invalidate()
    }

    /** A round dot drawable: a white disc with a filled or outlined circle in [argb] and an optional glyph. */
    private fun dot(argb: Int, glyph: String, dp: Int, filled: Boolean, ring: Boolean = false): Drawable {
        // The key covers every argument, so identical styles share one Drawable instance across
        // markers.
        val key = "$argb|$glyph|$dp|$filled|$ring"
        return iconCache.getOrPut(key) {
            val px = (dp * density).toInt()
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val r = px / 2f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            canvas.drawCircle(r, r, r, paint)
            // Example: 32 dp at density 3 gives 96 px, r = 48 and an inset of 8.64 px without the
            // ring; the ring variant leaves a wider white border.
            val inset = px * if (ring) 0.16f else 0.09f
            if (filled) {
                paint.color = argb; canvas.drawCircle(r, r, r - inset, paint)
            } else {
                paint.color = argb; paint.style = Paint.Style.STROKE; paint.strokeWidth = inset * 1.3f
                canvas.drawCircle(r, r, r - inset, paint); paint.style = Paint.Style.FILL
            }
            if (glyph.isNotEmpty()) {
                paint.color = if (filled) Color.WHITE else argb
                paint.textSize = px * 0.56f
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textAlign = Paint.Align.CENTER
                // The ascent is negative and the descent positive, so this offset centres the
                // glyph's height on r.
                val baseline = r - (paint.descent() + paint.ascent()) / 2f
                canvas.drawText(glyph, r, baseline, paint)
            }
            BitmapDrawable(view.resources, bmp)
        }
    }
}

/** Great-circle distance in metres between two points (haversine, mean Earth radius). */
fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}
