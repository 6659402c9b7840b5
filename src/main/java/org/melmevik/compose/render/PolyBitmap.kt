package org.melmevik.compose.render

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** [width] x [height] pixels, four bytes each in R, G, B, A order, rows top to bottom. */
class PolyBitmap(val width: Int, val height: Int, val pixels: ByteArray) {
    companion object {
        /** Decodes a PNG (or any image javax.imageio reads); null when the bytes are unreadable. */
        @JvmStatic
        fun decode(bytes: ByteArray): PolyBitmap? {
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
            val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val pixels = ByteArray(argb.size * 4)
            for ((i, p) in argb.withIndex()) {
                pixels[i * 4] = (p shr 16).toByte()
                pixels[i * 4 + 1] = (p shr 8).toByte()
                pixels[i * 4 + 2] = p.toByte()
                pixels[i * 4 + 3] = (p ushr 24).toByte()
            }
            return PolyBitmap(image.width, image.height, pixels)
        }
    }
}
