/*
 * Runs a console walkthrough of the glyph atlas and the drawing path. It first installs a
 * PolyGlyphPage rasterizer built from AwtFace instances before any atlas lookup asks for a face.
 * Each AwtFace turns an AWT outline font into glyph codes, normalised advances and grey coverage
 * rasters. main then measures text, places glyphs and a checkerboard sprite in the atlas, and
 * writes page 0 as a PNG. It also queries the emoji face, records a half-transparent layer, draws
 * it twice into a CapturingRenderer and builds a gradient fade, printing what each step produced.
 */
package example

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PolyGraphicsLayer
import androidx.compose.ui.graphics.SkiaGraphicsContext
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.FontLoader
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.floor
import org.jetbrains.skiko.node.RenderNode
import org.jetbrains.skiko.node.RenderNodeContext
import org.melmevik.compose.backend.GradientShader
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.backend.bounds
import org.melmevik.compose.backend.fade
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.EmojiFace
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyGradient

/** The host's part of rasterizing: an outline font drawn by AWT into coverage bytes. */
class AwtFace(private val font: java.awt.Font) : PolyGlyphPage.Face {
    /**
     * One render context serves every call: it has an identity transform, antialiasing on and
     * fractional metrics on, so advances and outlines are not rounded to whole pixels.
     */
    private val frc = FontRenderContext(null, true, true)

    /**
     * The glyph code is 0 when the font cannot show the codepoint; Character.toChars turns a
     * supplementary codepoint into its surrogate pair so it still makes a single glyph.
     */
    override fun glyph(codepoint: Int) =
        if (font.canDisplay(codepoint)) font.createGlyphVector(frc, String(Character.toChars(codepoint))).getGlyphCode(0) else 0

    /**
     * The advance is divided by the font's size, so it is per unit of size and the caller scales
     * it; an advance of 6 at size 12 gives 0.5.
     */
    override fun advance(glyph: Int) = font.createGlyphVector(frc, intArrayOf(glyph)).getGlyphMetrics(0).advance / font.size2D

    override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val outline = font.deriveFont(pixelSize).createGlyphVector(frc, intArrayOf(glyph)).getOutline(0f, 0f)
        val b = outline.bounds2D
        // Bounds are widened to whole pixels: minX -0.4 gives x -1, and maxX 7.2 then gives a
        // width of 8 - (-1) = 9.
        val x = floor(b.minX).toInt()
        val y = floor(b.minY).toInt()
        // A glyph with no ink, such as a space, has empty bounds and gets no raster.
        if (b.isEmpty) return null
        val image = BufferedImage(ceil(b.maxX).toInt() - x, ceil(b.maxY).toInt() - y, BufferedImage.TYPE_BYTE_GRAY)
        image.createGraphics().apply {
            setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            color = java.awt.Color.WHITE
            // Shifting by -x,-y puts the top-left of the bounds at the image origin.
            fill(AffineTransform.getTranslateInstance(-x.toDouble(), -y.toDouble()).createTransformedShape(outline))
        }
        // Offsets stay relative to the pen origin; the raster of a gray image yields its w*h
        // coverage bytes row by row.
        return PolyGlyphPage.Raster(x, y, image.width, image.height, image.raster.getDataElements(0, 0, image.width, image.height, null) as ByteArray)
    }
}

private fun awt(bytes: ByteArray) = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, ByteArrayInputStream(bytes))

fun main() {
    val unifont = AwtFace(awt(File("/usr/share/fonts/opentype/unifont/unifont.otf").readBytes()))
    val emoji = EmojiFace.system { AwtFace(awt(it)) }
    PolyGlyphPage.rasterizer = object : PolyGlyphPage.Rasterizer {
        override fun face(name: String) = if (name == "unifont") unifont else null
        override fun emoji() = emoji
    }

    val typeface = FontLoader().load(Font(File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))) as java.awt.Font
    println("font: ${typeface.fontName}; \"Hello\" at 16 px is ${PolyFont(typeface, 16f).measureTextWidth("Hello")} px wide")

    // Glyphs at 32 px (bucket 128 quarter pixels), then a 16 x 16 sprite.
    for (cp in "Hello, atlas! \uD83D\uDE00".codePoints()) {
        val face = PolyGlyphPage.fallback(cp, 0) ?: continue
        val g = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 128), face, 128, face.glyph(cp)) ?: continue
        println("glyph U+%04X: %dx%d at u %.4f v %.4f%s".format(cp, g.w, g.h, g.u0, g.v0, if (g.color) ", colour" else ""))
    }
    // An opaque white and grey checkerboard of 4 px squares.
    val sprite = PolyBitmap(16, 16, ByteArray(16 * 16 * 4) { i -> if (i % 4 == 3) -1 else if ((i / 4 % 16 / 4 + i / 64 / 4) % 2 == 0) -1 else 0x40 })
    val placed = PolyGlyphPage.bitmap(sprite)!!
    println("sprite: ${placed.w}x${placed.h} at u %.4f v %.4f".format(placed.u0, placed.v0))
    val page = PolyGlyphPage.pages[0]
    val png = BufferedImage(PolyGlyphPage.SIZE, PolyGlyphPage.SIZE, BufferedImage.TYPE_INT_RGB)
    for (i in page.pixels.indices) {
        // Texels hold A in the top byte and R in the bottom; drawn over dark grey.
        val p = page.pixels[i]
        // Each channel is composited over 0x30 grey by a; with a at 128, a channel of 255 becomes
        // (32640 + 6096) / 255 = 151.
        val a = p ushr 24
        fun over(c: Int) = (c * a + 0x30 * (255 - a)) / 255
        // The bottom byte is red and bits 16..23 are blue, so they swap places to fit the RGB
        // order AWT expects.
        png.setRGB(i % PolyGlyphPage.SIZE, i / PolyGlyphPage.SIZE, (over(p and 0xFF) shl 16) or (over(p shr 8 and 0xFF) shl 8) or over(p shr 16 and 0xFF))
    }
    ImageIO.write(png, "png", File("atlas-page0.png"))
    println("wrote atlas-page0.png")

    val face = emoji ?: error("no colour emoji font installed")
    println("emoji U+1F600: glyph ${face.glyph(0x1F600)}; flag U+1F1FA U+1F1F8: pair ${PolyGlyphPage.isPair(0x1F1FA, 0x1F1F8)}, glyph ${face.pair(0x1F1FA, 0x1F1F8)}")

    val layer = SkiaGraphicsContext().createPlatformGraphicsLayer() as PolyGraphicsLayer
    layer.setBounds(IntOffset(8, 8), IntSize(64, 32))
    layer.alpha = 0.5f
    layer.record(Density(1f), LayoutDirection.Ltr, GraphicsLayer(RenderNode(RenderNodeContext(false)))) {
        drawRect(Color.Red, Offset.Zero, Size(64f, 32f))
        drawCircle(Color.Blue, 8f, Offset(16f, 16f))
        drawImage(sprite.asComposeImageBitmap(), Offset(40f, 8f))
    }
    val renderer = CapturingRenderer()
    for (draw in 1..2) {
        // from marks where this pass's commands begin; on the second pass, a command equal to one
        // from the first pass is tagged as replayed.
        val from = renderer.commands.size
        layer.draw(PolyCanvas(renderer))
        println("draw $draw:")
        for (c in renderer.commands.drop(from)) {
            val again = if (draw > 1 && c in renderer.commands.subList(0, from)) " (replayed)" else ""
            println("  ${c.kind} %08X alpha ${c.alpha} at ${bounds(c.contours)}$again".format(c.color))
        }
    }

    // A gradient from (0,10) to (0,110), running from opaque black to transparent, with stops at
    // the two ends.
    val fade = GradientShader(PolyGradient.Points(0f, 10f, 0f, 110f, listOf(PolyColor(0xFF000000.toInt()), PolyColor(0)), doubleArrayOf(0.0, 1.0))).fade(0.8f)!!
    println("fade: vertical ${fade.vertical}, t ${fade.t.contentToString()}, a ${fade.a.contentToString()}")
}
