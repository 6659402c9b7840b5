/*
 * Checks GradientShader.fade on axis-aligned and diagonal gradients, PolyBitmap.decode from PNG
 * into RGBA bytes that Compose reads back as ARGB, the bounds helper, and radius fitting for round
 * rects drawn through PolyCanvas into a PolyRenderer.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toPixelMap
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyGradient
import org.melmevik.compose.render.PolyRenderer

class PolyGraphicsTest {
    private fun shader(x0: Float, y0: Float, x1: Float, y1: Float, stops: DoubleArray? = null) =
        GradientShader(PolyGradient.Points(x0, y0, x1, y1, listOf(PolyColor(0xFF112233.toInt()), PolyColor(0x80445566.toInt()), PolyColor(0x778899)), stops))

    @Test
    fun `an axis-aligned gradient fades, backwards it is reversed, and tint keeps RGB only`() {
        val fade = shader(10f, 5f, 50f, 5f, doubleArrayOf(0.0, 0.25, 1.0)).fade(0.5f)!!
        assertEquals(false, fade.vertical)
        // The stops 0, 0.25 and 1 along x 10..50 land at 10, 10 + 0.25·40 = 20, and 50.
        assertArrayEquals(floatArrayOf(10f, 20f, 50f), fade.t)
        // Each colour's alpha is multiplied by the fade factor, so 1, 128/255 and 0 become 0.5,
        // 64/255 and 0.
        assertArrayEquals(floatArrayOf(0.5f, 128 / 255f * 0.5f, 0f), fade.a)
        // Without tint, no colours are kept.
        assertNull(fade.c)

        val back = shader(0f, 40f, 0f, 0f).fade(1f, tint = true)!!
        assertEquals(true, back.vertical)
        // From y 40 to y 0 with no stops, the colours are spaced evenly. The arrays are reversed,
        // so t ascends 0, 20, 40 and c runs from the last colour to the first.
        assertArrayEquals(floatArrayOf(0f, 20f, 40f), back.t)
        assertArrayEquals(intArrayOf(0x778899, 0x445566, 0x112233), back.c)
        // A diagonal gradient has no fade form.
        assertNull(shader(0f, 0f, 10f, 10f).fade(1f))
    }

    @Test
    fun `a PNG decodes to RGBA that Compose reads back as ARGB`() {
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB).apply { setRGB(1, 0, 0x80FF8000.toInt()) }, "png", it)
        }.toByteArray()
        val bitmap = PolyBitmap.decode(png)!!
        // Pixel 0 is four zero bytes. Pixel 1, 0x80FF8000, becomes R 0xFF, G 0x80, B 0, A 0x80,
        // shown here as signed bytes.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, -1, -128, 0, -128), bitmap.pixels)
        assertEquals(Color(0x80FF8000), bitmap.asComposeImageBitmap().toPixelMap()[1, 0])
        assertNull(PolyBitmap.decode(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun `bounds of contours, and round rects drawn with fitted radii`() {
        assertEquals(Rect(-1f, 2f, 7f, 9f), bounds(listOf(floatArrayOf(0f, 2f, 7f, 3f), floatArrayOf(-1f, 9f))))
        assertEquals(Rect.Zero, bounds(emptyList()))

        val fitted = RoundRect(0f, 0f, 100f, 200f, CornerRadius(60f), CornerRadius(80f), CornerRadius(10f), CornerRadius(10f)).withFittedRadii()
        // The top-left 60 and top-right 80 sum to 140 on a width of 100, so each radius is scaled
        // by 100/140.
        assertEquals(60f * 100f / 140f, fitted.topLeftCornerRadius.x, 1e-4f)
        val r = PolyRenderer()
        PolyCanvas(r).drawRoundRect(0f, 0f, 100f, 100f, 80f, 80f, Paint())
        // Radii of 80 on a side of 100 fit at 50, so the top edge ends at x 50.
        assertEquals(50f, r.commands.single().contours.single()[0], 1e-4f)
    }
}
