/*
 * Exposes a PolyBitmap to Compose as a fixed sRGB Argb8888 image with alpha. PolyCanvas draws it
 * by placing the wrapped bitmap in the atlas, and readPixels converts its bytes on demand.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import org.melmevik.compose.render.PolyBitmap

/** A [PolyBitmap] as a Compose [ImageBitmap], drawn by [PolyCanvas] through the glyph atlas. */
class PolyImageBitmap(val bitmap: PolyBitmap) : ImageBitmap {
    override val width: Int get() = bitmap.width
    override val height: Int get() = bitmap.height
    override val colorSpace: ColorSpace get() = ColorSpaces.Srgb
    override val hasAlpha: Boolean get() = true
    override val config: ImageBitmapConfig get() = ImageBitmapConfig.Argb8888

    override fun prepareToDraw() {}

    /** ARGB ints from the bitmap's RGBA bytes. */
    override fun readPixels(buffer: IntArray, startX: Int, startY: Int, width: Int, height: Int, bufferOffset: Int, stride: Int) {
        val p = bitmap.pixels
        for (y in 0 until height) for (x in 0 until width) {
            // This is the index of the pixel's R byte: four bytes per pixel, in rows of
            // bitmap.width.
            val i = ((startY + y) * bitmap.width + startX + x) * 4
            // Bytes are signed, hence the and 0xFF; R 0x10, G 0x20, B 0x30 and A 0xFF pack to
            // 0xFF102030.
            buffer[bufferOffset + y * stride + x] = ((p[i + 3].toInt() and 0xFF) shl 24) or
                ((p[i].toInt() and 0xFF) shl 16) or ((p[i + 1].toInt() and 0xFF) shl 8) or (p[i + 2].toInt() and 0xFF)
        }
    }
}
