/*
 * Adapts drawing data for the Poly renderer. Gradients become one-axis alpha ramps, bitmaps are
 * wrapped for Compose, and point contours and rounded rectangles are measured or corrected before
 * use.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGradient

/**
 * Only a gradient between two points on a horizontal or vertical line converts, and anything else
 * returns null.
 */
fun GradientShader.fade(alpha: Float, tint: Boolean = false): PolyFade? {
  val g = brush as? PolyGradient.Points ?: return null
  val vertical = g.x0 == g.x1
  if (!vertical && g.y0 != g.y1) return null
  val start = if (vertical) g.y0 else g.x0
  val end = if (vertical) g.y1 else g.x1
  val count = g.colors.size
  // explicit stops are 0..1 fractions along the line, otherwise colors space evenly
  val t = FloatArray(count) { i ->
    val s = g.stops?.get(i)?.toFloat() ?: (if (count == 1) 0f else i.toFloat() / (count - 1).toFloat())
    // For example, start 10 and end 50 with three colors and no stops gives positions 10, 30 and
    // 50.
    start + (end - start) * s
  }
  // A color with alpha 128 under an overall alpha of 0.5 gives about 0.25.
  val a = FloatArray(count) { g.colors[it].alpha / 255f * alpha }
  val c = if (tint) IntArray(count) { g.colors[it].argb and 0xffffff } else null
  // a line running backwards: reverse the ramp so the stops ascend
  return if (end < start) PolyFade(vertical, t.reversedArray(), a.reversedArray(), c?.reversedArray())
  else PolyFade(vertical, t, a, c)
}

fun PolyBitmap.asComposeImageBitmap(): ImageBitmap = PolyImageBitmap(this)

/** pixel bounds of the given contours */
fun bounds(contours: List<FloatArray>): Rect {
  // The edges start inverted so that any point sets them, and with no points l exceeds r and
  // Rect.Zero results.
  var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
  for (c in contours) for (i in 0 until c.size step 2) {
    l = min(l, c[i]); r = max(r, c[i])
    t = min(t, c[i + 1]); b = max(b, c[i + 1])
  }
  return if (l > r) Rect.Zero else Rect(l, t, r, b)
}

/** radii that do not fit their sides all shrink by the smallest fitting scale, keeping their ratio */
internal fun RoundRect.withFittedRadii(): RoundRect {
  // A side of 100 with radii of 60 and 60 gives 100/120, about 0.83, and sums that fit give 1.
  fun fit(side: Float, a: Float, b: Float): Float = if (a + b > side) (side / (a + b)).coerceAtLeast(0f) else 1f
  // The smallest factor across all four sides is applied to every corner.
  val scale = minOf(
    fit(width, topLeftCornerRadius.x, topRightCornerRadius.x),
    fit(width, bottomLeftCornerRadius.x, bottomRightCornerRadius.x),
    fit(height, topLeftCornerRadius.y, bottomLeftCornerRadius.y),
    fit(height, topRightCornerRadius.y, bottomRightCornerRadius.y),
  )
  return if (scale >= 1f) this else copy(
    topLeftCornerRadius = topLeftCornerRadius * scale,
    topRightCornerRadius = topRightCornerRadius * scale,
    bottomRightCornerRadius = bottomRightCornerRadius * scale,
    bottomLeftCornerRadius = bottomLeftCornerRadius * scale,
  )
}
