package org.melmevik.compose.render

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Gamma on mask coverage by the luminance of the text colour, so strokes look equally heavy on
 * either background: dark text gains coverage and light text loses it.
 */
object PolyMaskGamma {
    private val tables = arrayOfNulls<ByteArray>(256)

    /** [raster] with every coverage byte mapped through the table of [lum] (0..255). */
    fun apply(raster: PolyGlyphPage.Raster, lum: Int): PolyGlyphPage.Raster {
        val table = tables[lum] ?: ByteArray(256) {
            // The exponent runs from 0.7 for black text to 1.3 for white text.
            (255f * (it / 255f).pow(0.7f + 0.6f * lum / 255f)).roundToInt().toByte()
        }.also { tables[lum] = it }
        val coverage = ByteArray(raster.coverage.size) { table[raster.coverage[it].toInt() and 0xFF] }
        return PolyGlyphPage.Raster(raster.offX, raster.offY, raster.w, raster.h, coverage)
    }
}
