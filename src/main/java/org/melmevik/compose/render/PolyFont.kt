package org.melmevik.compose.render

import java.awt.Font
import java.awt.font.FontRenderContext

/** A typeface at a pixel size. */
open class PolyFont(val typeface: Font, val size: Float) {
    private val font = typeface.deriveFont(size)

    /** The advance of [text] in pixels. */
    open fun measureTextWidth(text: String): Float = font.getStringBounds(text, FRC).width.toFloat()

    private companion object {
        val FRC = FontRenderContext(null, true, true)
    }
}
