package org.melmevik.compose.render

/** A colour as packed ARGB. */
data class PolyColor(val argb: Int) {
    /** 0..255 */
    val alpha: Int get() = argb ushr 24
}

/** A drop shadow: its colour, blur, offset and spread, in pixels. */
data class PolyShadow(val color: PolyColor, val blur: Float, val dx: Float, val dy: Float, val spread: Float)

/**
 * A gradient as an alpha ramp along one axis: stops at pixel positions [t] with alphas [a] and,
 * when tinted, the RGB colours [c].
 */
class PolyFade(val vertical: Boolean, val t: FloatArray, val a: FloatArray, val c: IntArray?)

/** A gradient brush. */
sealed interface PolyGradient {
    /**
     * A linear gradient from (x0, y0) to (x1, y1); [stops] are 0..1 fractions along the line, or
     * null to space the colours evenly.
     */
    class Points(
        val x0: Float,
        val y0: Float,
        val x1: Float,
        val y1: Float,
        val colors: List<PolyColor>,
        val stops: DoubleArray? = null,
    ) : PolyGradient
}
