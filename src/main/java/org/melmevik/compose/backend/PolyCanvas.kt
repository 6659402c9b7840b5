package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathIterator
import androidx.compose.ui.graphics.PathSegment
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.tan
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.arcPoints
import org.melmevik.compose.render.rectContour
import org.melmevik.compose.render.roundRectContour

/** The blur sigma for images drawn inside a blurred layer; 0 for none. */
var imageBlur: Float = 0f

/** A blur of [sigma] pixels. */
class PolyBlurEffect(val sigma: Float)

/**
 * A Compose [Canvas] that hands every call to [renderer]. Shapes reach it as contours, x,y pairs,
 * filled or stroked in the paint's colour; images of a [PolyImageBitmap] as quads of the atlas.
 */
class PolyCanvas(val renderer: PolyRenderer) : Canvas {
    override fun save() = renderer.save()
    override fun restore() = renderer.restore()
    override fun saveLayer(bounds: Rect, paint: Paint) = renderer.saveLayerAlpha(paint.alpha)
    override fun translate(dx: Float, dy: Float) = renderer.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = renderer.scale(sx, sy)
    override fun rotate(degrees: Float) = renderer.rotate(degrees)

    /** [sx] and [sy] are in degrees. */
    override fun skew(sx: Float, sy: Float) =
        renderer.concat(1f, tan(Math.toRadians(sy.toDouble())).toFloat(), tan(Math.toRadians(sx.toDouble())).toFloat(), 1f, 0f, 0f)

    override fun concat(matrix: Matrix) = matrix.values.let {
        renderer.concat(it[Matrix.ScaleX], it[Matrix.SkewY], it[Matrix.SkewX], it[Matrix.ScaleY], it[Matrix.TranslateX], it[Matrix.TranslateY])
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        renderer.clipRect(left, top, right - left, bottom - top)

    override fun clipPath(path: Path, clipOp: ClipOp) = clipTo(renderer, path)

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) =
        renderer.stroke(listOf(floatArrayOf(p1.x, p1.y, p2.x, p2.y)), paint.strokeWidth, color(paint))

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        shape(paint, rectContour(left, top, right, bottom))

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) {
        val r = RoundRect(left, top, right, bottom, radiusX, radiusY).withFittedRadii()
        val radii = listOf(r.topLeftCornerRadius, r.topRightCornerRadius, r.bottomRightCornerRadius, r.bottomLeftCornerRadius)
        shape(paint, roundRectContour(left, top, right, bottom, FloatArray(8) { if (it % 2 == 0) radii[it / 2].x else radii[it / 2].y }))
    }

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        shape(paint, arcPoints((left + right) / 2, (top + bottom) / 2, (right - left) / 2, (bottom - top) / 2, 0f, 360f))

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) =
        shape(paint, arcPoints(center.x, center.y, radius, radius, 0f, 360f))

    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        val cx = (left + right) / 2
        val cy = (top + bottom) / 2
        val arc = arcPoints(cx, cy, (right - left) / 2, (bottom - top) / 2, startAngle, sweepAngle)
        // A stroked arc without its centre stays open.
        if (useCenter) shape(paint, floatArrayOf(cx, cy) + arc)
        else if (paint.style == PaintingStyle.Stroke) renderer.stroke(listOf(arc), paint.strokeWidth, color(paint))
        else shape(paint, arc)
    }

    override fun drawPath(path: Path, paint: Paint) = draw(paint, contours(path))

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val g = (image as? PolyImageBitmap)?.let { PolyGlyphPage.bitmap(it.bitmap) } ?: return
        renderer.quad(g, topLeftOffset.x, topLeftOffset.y, image.width.toFloat(), image.height.toFloat(), paint.alpha, imageBlur)
    }

    override fun drawImageRect(image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize, dstOffset: IntOffset, dstSize: IntSize, paint: Paint) {
        val g = (image as? PolyImageBitmap)?.let { PolyGlyphPage.bitmap(it.bitmap) } ?: return
        // The source rectangle as the part of the glyph's UVs it covers.
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        val part = PolyGlyphPage.Glyph(
            g.page, g.offX, g.offY, srcSize.width, srcSize.height,
            g.u(srcOffset.x / w), g.v(srcOffset.y / h), g.u((srcOffset.x + srcSize.width) / w), g.v((srcOffset.y + srcSize.height) / h), g.color,
        )
        renderer.quad(part, dstOffset.x.toFloat(), dstOffset.y.toFloat(), dstSize.width.toFloat(), dstSize.height.toFloat(), paint.alpha, imageBlur)
    }

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) =
        drawRawPoints(pointMode, FloatArray(points.size * 2) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }, paint)

    /** Points as squares of the stroke width, Lines as pairs of points, Polygon as one polyline. */
    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val color = color(paint)
        when (pointMode) {
            PointMode.Points -> {
                val half = max(paint.strokeWidth, 1f) / 2
                renderer.fill((0 until points.size / 2).map { rectContour(points[it * 2] - half, points[it * 2 + 1] - half, points[it * 2] + half, points[it * 2 + 1] + half) }, color)
            }
            PointMode.Lines -> renderer.stroke((0 until points.size / 4).map { points.copyOfRange(it * 4, it * 4 + 4) }, paint.strokeWidth, color)
            else -> renderer.stroke(listOf(points), paint.strokeWidth, color)
        }
    }

    /** Each triangle as a contour, in the paint's colour. */
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        val p = vertices.positions
        val index = if (vertices.indices.isEmpty()) IntArray(p.size / 2) { it } else IntArray(vertices.indices.size) { vertices.indices[it].toInt() }
        val n = index.size
        val triangles = when (vertices.vertexMode) {
            VertexMode.TriangleStrip -> (0 until n - 2).map { intArrayOf(it, it + 1, it + 2) }
            VertexMode.TriangleFan -> (1 until n - 1).map { intArrayOf(0, it, it + 1) }
            else -> (0 until n / 3).map { intArrayOf(it * 3, it * 3 + 1, it * 3 + 2) }
        }
        draw(paint, triangles.map { t -> FloatArray(6) { p[index[t[it / 2]] * 2 + it % 2] } })
    }

    /** No Z order in 2D. */
    override fun enableZ() {}
    override fun disableZ() {}

    private fun color(paint: Paint) = PolyColor(paint.color.toArgb())

    /** A closed shape: its contour ends where it started, so a stroke goes all the way round. */
    private fun shape(paint: Paint, contour: FloatArray) = draw(paint, listOf(contour + contour[0] + contour[1]))

    private fun draw(paint: Paint, contours: List<FloatArray>) =
        if (paint.style == PaintingStyle.Stroke) renderer.stroke(contours, paint.strokeWidth, color(paint))
        else renderer.fill(contours, color(paint))
}

/** Clips [r] to the inside of [path]. */
fun clipTo(r: PolyRenderer, path: Path) = r.clip(contours(path))

private const val CURVE_STEPS = 16

/** The contours of [path], curves subdivided into lines; a closed contour ends at its start. */
internal fun contours(path: Path): List<FloatArray> {
    val out = ArrayList<FloatArray>()
    var points = ArrayList<Float>()
    fun end() {
        if (points.size > 2) out += points.toFloatArray()
        points = ArrayList()
    }
    for (s in path.iterator(PathIterator.ConicEvaluation.AsQuadratics, 0.25f)) {
        val p = s.points
        when (s.type) {
            PathSegment.Type.Move -> { end(); points += p[0]; points += p[1] }
            PathSegment.Type.Line, PathSegment.Type.Quadratic, PathSegment.Type.Cubic -> {
                // A segment after a close starts from its own first point.
                if (points.isEmpty()) { points += p[0]; points += p[1] }
                val steps = if (s.type == PathSegment.Type.Line) 1 else CURVE_STEPS
                for (i in 1..steps) { points += bezier(p, i / steps.toFloat(), 0); points += bezier(p, i / steps.toFloat(), 1) }
            }
            PathSegment.Type.Close -> {
                // The contour ends at its start, where the last segment did not already take it.
                if (points.size > 2 && (points[0] != points[points.size - 2] || points[1] != points[points.size - 1])) {
                    points += points[0]; points += points[1]
                }
                end()
            }
            else -> {}
        }
    }
    end()
    return out
}

/** The [axis] coordinate at [t] of the Bézier curve whose x,y control points are [p] (de Casteljau). */
private fun bezier(p: FloatArray, t: Float, axis: Int): Float {
    val v = FloatArray(p.size / 2) { p[it * 2 + axis] }
    for (n in v.size - 1 downTo 1) for (i in 0 until n) v[i] += (v[i + 1] - v[i]) * t
    return v[0]
}
