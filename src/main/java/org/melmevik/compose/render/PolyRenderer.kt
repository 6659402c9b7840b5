package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in for the GPU renderer, which is not part of this library: it draws nothing. It keeps, in
 * order, each drawing as a [Command] in device pixels (the current transform applied), with its
 * colour, alpha and clip, in [commands] for a caller to read.
 */
open class PolyRenderer {
    /**
     * One drawing. [kind] is "fill", "stroke", "shadow" or "quad"; [contours] are x,y pairs in
     * device pixels; [clip] holds every clip in force, each as device contours. [width] is a
     * stroke's width, [blur] a blur sigma, and [glyph] the atlas entry a quad samples.
     */
    class Command(
        val kind: String,
        val contours: List<FloatArray>,
        val color: Int,
        val alpha: Float,
        val clip: List<List<FloatArray>>,
        val width: Float = 0f,
        val blur: Float = 0f,
        val glyph: PolyGlyphPage.Glyph? = null,
    )

    val commands = ArrayList<Command>()

    /** The transform [m] (a, b, c, d, e, f: x' = a x + c y + e, y' = b x + d y + f), alpha and clip. */
    protected class State(val m: FloatArray, val alpha: Float, val clip: List<List<FloatArray>>)

    protected var state = State(floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f), 1f, emptyList())
    private val saved = ArrayList<State>()

    fun save() { saved += state }

    fun restore() { state = saved.removeLast() }

    /** Saves, then draws what follows at [alpha] times the current alpha. */
    fun saveLayerAlpha(alpha: Float) {
        save()
        state = State(state.m, state.alpha * alpha, state.clip)
    }

    fun translate(x: Float, y: Float) = concat(1f, 0f, 0f, 1f, x, y)

    fun scale(x: Float, y: Float) = concat(x, 0f, 0f, y, 0f, 0f)

    /** A scale that is animating; the GPU renderer keeps it apart, a list of commands need not. */
    fun animatedScale(x: Float, y: Float) = scale(x, y)

    fun rotate(degrees: Float) {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        concat(c, s, -s, c, 0f, 0f)
    }

    /** Applies the affine transform (a, b, c, d, e, f) before the current one. */
    fun concat(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) {
        val m = state.m
        state = State(
            floatArrayOf(
                m[0] * a + m[2] * b, m[1] * a + m[3] * b,
                m[0] * c + m[2] * d, m[1] * c + m[3] * d,
                m[0] * e + m[2] * f + m[4], m[1] * e + m[3] * f + m[5],
            ),
            state.alpha, state.clip,
        )
    }

    fun clipRect(x: Float, y: Float, w: Float, h: Float) = clip(listOf(rectContour(x, y, x + w, y + h)))

    fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) =
        clip(listOf(roundRectContour(x, y, x + w, y + h, FloatArray(8) { radius })))

    /** Clips what follows to the inside of [contours]. */
    fun clip(contours: List<FloatArray>) {
        state = State(state.m, state.alpha, state.clip + listOf(device(contours)))
    }

    fun fill(contours: List<FloatArray>, color: PolyColor) = add("fill", contours, color)

    /** Strokes [contours] as polylines [width] pixels wide before the transform. */
    fun stroke(contours: List<FloatArray>, width: Float, color: PolyColor) =
        add("stroke", contours, color, width * sqrt(abs(state.m[0] * state.m[3] - state.m[1] * state.m[2])))

    fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) =
        add("shadow", listOf(roundRectContour(x, y, x + w, y + h, FloatArray(8) { radius })), shadow.color, blur = shadow.blur)

    /** Draws the atlas texels of [glyph] over the rectangle (x, y, w, h), blurred by [blur] (0: none). */
    fun quad(glyph: PolyGlyphPage.Glyph, x: Float, y: Float, w: Float, h: Float, alpha: Float, blur: Float) =
        add("quad", listOf(rectContour(x, y, x + w, y + h)), PolyColor(((alpha * 255f).toInt() shl 24) or 0xFFFFFF), blur = blur, glyph = glyph)

    private fun add(kind: String, contours: List<FloatArray>, color: PolyColor, width: Float = 0f, blur: Float = 0f, glyph: PolyGlyphPage.Glyph? = null) {
        commands += Command(kind, device(contours), color.argb, state.alpha, state.clip, width, blur, glyph)
    }

    private fun device(contours: List<FloatArray>): List<FloatArray> {
        val m = state.m
        return contours.map { c ->
            FloatArray(c.size) { i ->
                if (i % 2 == 0) m[0] * c[i] + m[2] * c[i + 1] + m[4] else m[1] * c[i - 1] + m[3] * c[i] + m[5]
            }
        }
    }
}

internal fun rectContour(l: Float, t: Float, r: Float, b: Float) = floatArrayOf(l, t, r, t, r, b, l, b)

/** [radii] are the x and y radii of the top-left, top-right, bottom-right and bottom-left corners. */
internal fun roundRectContour(l: Float, t: Float, r: Float, b: Float, radii: FloatArray) =
    arcPoints(r - radii[2], t + radii[3], radii[2], radii[3], -90f, 90f) +
        arcPoints(r - radii[4], b - radii[5], radii[4], radii[5], 0f, 90f) +
        arcPoints(l + radii[6], b - radii[7], radii[6], radii[7], 90f, 90f) +
        arcPoints(l + radii[0], t + radii[1], radii[0], radii[1], 180f, 90f)

/**
 * x,y points along the ellipse around (cx, cy), [sweep] degrees from [start] degrees, clockwise
 * on screen from the +x axis; a single point where a radius is 0.
 */
internal fun arcPoints(cx: Float, cy: Float, rx: Float, ry: Float, start: Float, sweep: Float): FloatArray {
    val n = if (rx <= 0f || ry <= 0f) 0 else max(1, ceil(abs(sweep) / 360f * 48f).toInt())
    return FloatArray(n * 2 + 2) { i ->
        val a = Math.toRadians((start + sweep * (i / 2) / max(n, 1)).toDouble())
        if (i % 2 == 0) cx + rx * cos(a).toFloat() else cy + ry * sin(a).toFloat()
    }
}
