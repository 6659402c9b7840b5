/*
 * Records Canvas calls as closures in one ordered list, alongside the DynamicOps that code adds
 * with polyOp, so a drawing can be replayed on a PolyCanvas later. Each override captures its
 * arguments, copying the mutable ones at call time, and wraps a call on the target canvas in a
 * private Call. replay walks the list in order. It runs each Call on the canvas and passes every
 * other op to a callback, which by default runs it on the same canvas.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** An op that runs on a [PolyCanvas] when a recording is replayed, rather than being recorded. */
fun interface DynamicOp {
    /**
     * The op receives the PolyCanvas being replayed into, so it draws with whatever state holds at
     * replay time.
     */
    operator fun invoke(c: PolyCanvas)
}

/**
 * A [Canvas] that records every call, to replay on a [PolyCanvas]. Compose reuses one Paint for
 * every draw and a Path may change later, so each call keeps copies of them.
 */
class RecordingCanvas : Canvas {
    /**
     * A Call runs its captured lambda with the target as receiver, so each recorded call goes
     * through that PolyCanvas's own override.
     */
    private class Call(val call: Canvas.() -> Unit) : DynamicOp {
        override fun invoke(c: PolyCanvas) = c.call()
    }

    /** The recorded calls and the [DynamicOp]s, in order. */
    val ops = ArrayList<DynamicOp>()

    private fun record(call: Canvas.() -> Unit) { ops += Call(call) }

    fun polyOp(op: DynamicOp) { ops += op }

    /** Runs every op on [c]. */
    fun replay(c: PolyCanvas) = replay(c) { it(c) }

    /** Runs the recorded calls on [c] and hands each dynamic op to [dynamic]. */
    fun replay(c: PolyCanvas, dynamic: (DynamicOp) -> Unit) {
        // Call is private, so an op made outside this class is never a Call and always reaches
        // dynamic.
        for (op in ops) if (op is Call) op(c) else dynamic(op)
    }

    /**
     * Calls that take only value arguments capture them as they are; nothing needs copying.
     */
    override fun save() = record { save() }
    override fun restore() = record { restore() }
    /**
     * The paint is copied now, not at replay, so the recording keeps this call's colour, style and
     * width.
     */
    override fun saveLayer(bounds: Rect, paint: Paint) { val p = paint.copy(); record { saveLayer(bounds, p) } }
    override fun translate(dx: Float, dy: Float) = record { translate(dx, dy) }
    override fun scale(sx: Float, sy: Float) = record { scale(sx, sy) }
    override fun rotate(degrees: Float) = record { rotate(degrees) }
    override fun skew(sx: Float, sy: Float) = record { skew(sx, sy) }
    /**
     * The new Matrix is built over a copy of the values array, so later changes to the caller's
     * matrix do not reach the recording.
     */
    override fun concat(matrix: Matrix) { val m = Matrix(matrix.values.copyOf()); record { concat(m) } }
    /**
     * clipOp is kept, though PolyCanvas clips the same way whatever its value.
     */
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        record { clipRect(left, top, right, bottom, clipOp) }
    override fun clipPath(path: Path, clipOp: ClipOp) { val p = path.copy(); record { clipPath(p, clipOp) } }
    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) { val p = paint.copy(); record { drawLine(p1, p2, p) } }
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val p = paint.copy(); record { drawRect(left, top, right, bottom, p) }
    }
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) {
        val p = paint.copy(); record { drawRoundRect(left, top, right, bottom, radiusX, radiusY, p) }
    }
    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val p = paint.copy(); record { drawOval(left, top, right, bottom, p) }
    }
    override fun drawCircle(center: Offset, radius: Float, paint: Paint) { val p = paint.copy(); record { drawCircle(center, radius, p) } }
    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        val p = paint.copy(); record { drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, p) }
    }
    /**
     * Both the path and the paint are copied, since either may change before replay.
     */
    override fun drawPath(path: Path, paint: Paint) { val s = path.copy(); val p = paint.copy(); record { drawPath(s, p) } }
    /**
     * The image itself is kept by reference; only the paint is copied.
     */
    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val p = paint.copy(); record { drawImage(image, topLeftOffset, p) }
    }
    override fun drawImageRect(image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize, dstOffset: IntOffset, dstSize: IntSize, paint: Paint) {
        val p = paint.copy(); record { drawImageRect(image, srcOffset, srcSize, dstOffset, dstSize, p) }
    }
    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) {
        // toList takes a snapshot of the points.
        val s = points.toList(); val p = paint.copy(); record { drawPoints(pointMode, s, p) }
    }
    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        // copyOf detaches the recorded float array from the caller's array.
        val s = points.copyOf(); val p = paint.copy(); record { drawRawPoints(pointMode, s, p) }
    }
    /**
     * The Vertices object is kept by reference.
     */
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        val p = paint.copy(); record { drawVertices(vertices, blendMode, p) }
    }
    override fun enableZ() = record { enableZ() }
    override fun disableZ() = record { disableZ() }

    /** What [PolyCanvas] reads of a paint. */
    private fun Paint.copy(): Paint = Paint().also { it.color = color; it.style = style; it.strokeWidth = strokeWidth }

    /**
     * addPath copies this path's segments into a new Path.
     */
    private fun Path.copy(): Path = Path().also { it.addPath(this) }
}
