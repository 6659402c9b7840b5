/*
 * Checks that a PolyGraphicsLayer records DrawScope calls and later replays them through
 * PolyCanvas into a PolyRenderer, whose Command list is read back in device pixels. Every layer
 * comes from the layer helper, placed at (10, 20) with size 100 x 40, so every expected bound
 * carries that offset. The tests cover transforms about the pivot, alpha, shadows, outline clips
 * and blur, child layers replayed inside a parent, and how a CapturingRenderer reuses captured
 * commands until the layer or the renderer's transform changes.
 */
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.skiko.node.RenderNode
import org.jetbrains.skiko.node.RenderNodeContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.backend.bounds
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyRenderer

class PolyGraphicsLayerTest {
    /**
     * Bounds are set before recording, and density 1 makes DrawScope units equal device pixels.
     */
    private fun layer(block: DrawScope.() -> Unit) =
        (SkiaGraphicsContext().createPlatformGraphicsLayer() as PolyGraphicsLayer).apply {
            setBounds(IntOffset(10, 20), IntSize(100, 40))
            record(Density(1f), LayoutDirection.Ltr, GraphicsLayer(RenderNode(RenderNodeContext(false))), block)
        }

    /**
     * Draws the layer once into r and returns all of r's commands, so a reused renderer also
     * returns the commands of earlier draws.
     */
    private fun drawn(layer: PolyGraphicsLayer, r: PolyRenderer = PolyRenderer()) = r.also { layer.draw(PolyCanvas(it)) }.commands

    /**
     * Rounds each edge so that float error in transformed and curved contours does not break exact
     * comparisons.
     */
    private fun PolyRenderer.Command.bounds() = bounds(contours).let { listOf(it.left, it.top, it.right, it.bottom).map { v -> Math.round(v).toFloat() } }

    @Test
    fun `a layer records DrawScope drawing and draws it through the renderer`() {
        val image = PolyBitmap(2, 2, ByteArray(16) { -1 }).asComposeImageBitmap()
        val layer = layer {
            drawRect(Color.Red, Offset(0f, 0f), Size(10f, 10f))
            drawRoundRect(Color.Blue, Offset(0f, 0f), Size(100f, 40f), CornerRadius(8f), style = androidx.compose.ui.graphics.drawscope.Stroke(2f))
            drawPath(Path().apply { moveTo(0f, 0f); quadraticTo(50f, 40f, 100f, 0f); close() }, Color.Green)
            drawImage(image, Offset(5f, 5f))
        }
        val c = drawn(layer)
        // The kinds follow the order of the DrawScope calls, and the image arrives as a textured
        // quad.
        assertEquals(listOf("fill", "stroke", "fill", "quad"), c.map { it.kind })
        assertEquals(listOf(10f, 20f, 20f, 30f), c[0].bounds())
        assertEquals(Color.Red.toArgb(), c[0].color)
        // The stroke's bounds are those of its centre-line contour, without half of the 2 px
        // width.
        assertEquals(listOf(10f, 20f, 110f, 60f), c[1].bounds())
        assertEquals(2f, c[1].width)
        // The quadratic from (0,0) via (50,40) to (100,0) peaks at t = 0.5 with y = 0.25·0 +
        // 0.5·40 + 0.25·0 = 20, so the bottom is 20 + 20 = 40.
        assertEquals(listOf(10f, 20f, 110f, 40f), c[2].bounds())
        assertEquals(listOf(15f, 20f + 5f, 17f, 27f), c[3].bounds())
        // The 2 x 2 image becomes an atlas sprite of the same width.
        assertEquals(2, c[3].glyph!!.w)
    }

    @Test
    fun `translation, scale about the pivot, rotation, alpha and shadow`() {
        val layer = layer { drawRect(Color.Red, Offset(0f, 0f), Size(100f, 40f)) }
        layer.translationX = 5f
        // With scaleX 2 about the pivot at x 50, x maps to 2(x − 50) + 50 + 5, so 0 goes to −45
        // and 100 to 155; the layer offset of 10 then gives −35 and 165.
        layer.scaleX = 2f
        layer.alpha = 0.5f
        layer.shadowElevation = 8f
        layer.setOutline(Outline.Rectangle(Rect(0f, 0f, 100f, 40f)), clip = false)
        val c = drawn(layer)
        assertEquals(listOf("shadow", "fill"), c.map { it.kind })
        // The shadow sits half the elevation lower, at a quarter of the colour's alpha.
        assertEquals(listOf(-35f, 24f, 165f, 64f), c[0].bounds())
        assertEquals(0x40, c[0].color ushr 24)
        assertEquals(8f, c[0].blur)
        assertEquals(listOf(-35f, 20f, 165f, 60f), c[1].bounds())
        // The layer alpha reaches the command as its alpha and is not folded into the colour.
        assertEquals(0.5f, c[1].alpha)

        layer.scaleX = 1f; layer.translationX = 0f; layer.rotationZ = 90f; layer.shadowElevation = 0f
        // Rotating 90 degrees about the pivot (50, 20) turns x 0..100, y 0..40 into x 30..70, y
        // −30..70; with the offset (10, 20) that is 40..80 and −10..90. With elevation 0 only the
        // fill remains.
        assertEquals(listOf(40f, -10f, 80f, 90f), drawn(layer).single().bounds())
        layer.alpha = 0f
        // At alpha 0 the layer draws no command at all.
        assertTrue(drawn(layer).isEmpty())
    }

    @Test
    fun `clips to the bounds, a round rect or a path, and blurs images`() {
        val image = PolyBitmap(1, 1, ByteArray(4) { -1 }).asComposeImageBitmap()
        val layer = layer { drawImage(image, Offset.Zero) }
        // A null outline with clip on clips to the layer's own 100 x 40 bounds at (10, 20).
        layer.setOutline(null, clip = true)
        assertEquals(listOf(10f, 20f, 110f, 60f), bounds(drawn(layer).single().clip.single()).let { listOf(it.left, it.top, it.right, it.bottom) })
        layer.setOutline(Outline.Rounded(RoundRect(0f, 0f, 100f, 40f, CornerRadius(10f))), clip = true)
        val rounded = drawn(layer).single().clip.single().single()
        // Corners are arcs, inside the layer's bounds.
        assertTrue(rounded.size > 16 && bounds(listOf(rounded)) == Rect(10f, 20f, 110f, 60f))
        layer.setOutline(Outline.Generic(Path().apply { moveTo(0f, 0f); lineTo(50f, 0f); lineTo(0f, 30f); close() }), clip = true)
        // The close returns the path to its start, so the clip contour ends at (10, 20) again,
        // with each point moved by the layer offset.
        assertEquals(listOf(10f, 20f, 60f, 20f, 10f, 50f, 10f, 20f), drawn(layer).single().clip.single().single().toList())

        layer.renderEffect = BlurEffect(4f, 4f)
        // The render effect's blur radius is carried on the drawn command.
        assertEquals(4f, drawn(layer).single().blur)
    }

    @Test
    fun `a child layer drawn inside a recording runs at replay`() {
        var color = Color.Red
        val child = layer { drawRect(color, Offset.Zero, Size(1f, 1f)) }
        // The child draws into the parent's canvas while the parent records. The child's offset
        // (10, 20) plus the parent's (10, 20) puts the 1 x 1 rect at (20, 40).
        val parent = layer { child.draw(drawContext.canvas) }
        assertEquals(listOf(20f, 40f, 21f, 41f), drawn(parent).single().bounds())
        color = Color.Blue
        child.record(Density(1f), LayoutDirection.Ltr, GraphicsLayer(RenderNode(RenderNodeContext(false)))) { drawRect(color, Offset.Zero, Size(1f, 1f)) }
        // Re-recording only the child changes what the parent draws, so the child's drawing runs
        // when the parent replays, not when the parent recorded.
        assertEquals(Color.Blue.toArgb(), drawn(parent).single().color)
    }

    @Test
    fun `a capture is replayed while nothing changes`() {
        val layer = layer { drawRect(Color.Red, Offset.Zero, Size(10f, 10f)) }
        val r = CapturingRenderer()
        val first = drawn(layer, r).single()
        // CapturingRenderer keeps every command, so index 1 belongs to the second draw. assertSame
        // shows it is the same Command object, replayed from the capture.
        assertSame(first, drawn(layer, r)[1])
        layer.translationY = 1f
        // Changing a layer property drops the capture and yields a new command.
        val moved = drawn(layer, r)[2]
        assertNotSame(first, moved)
        assertSame(moved, drawn(layer, r)[3])
        r.translate(1f, 0f)
        // A change in the renderer's own transform also forces a fresh capture.
        assertNotSame(moved, drawn(layer, r)[4])
        layer.discardDisplayList()
        // After discardDisplayList the layer adds no command, so the count stays at the five from
        // earlier draws.
        assertEquals(5, drawn(layer, r).size)
    }

    @Test
    fun `a cached parent re-runs its child layers`() {
        var color = Color.Red
        val child = layer { drawRect(color, Offset.Zero, Size(1f, 1f)) }
        val parent = layer {
            drawRect(Color.Green, Offset.Zero, Size(2f, 2f))
            child.draw(drawContext.canvas)
        }
        val r = CapturingRenderer()
        // toList copies the commands, because the renderer's list keeps growing with later draws.
        val first = drawn(parent, r).toList()
        assertEquals(2, first.size)
        color = Color.Blue
        child.record(Density(1f), LayoutDirection.Ltr, GraphicsLayer(RenderNode(RenderNodeContext(false)))) { drawRect(color, Offset.Zero, Size(1f, 1f)) }
        // drop(2) skips the first draw's commands.
        val second = drawn(parent, r).drop(2)
        // The parent's green rect is replayed from its capture, while the child's rect is drawn
        // anew in the re-recorded colour.
        assertSame(first[0], second[0])
        assertEquals(Color.Blue.toArgb(), second[1].color)
    }
}
