/*
 * Checks PolyGlyphPage, the glyph atlas. It covers rasterizing glyphs from a Face into shared
 * pages, caching by atlas, glyph id and phase, outline dilation, mask gamma driven by luminance,
 * prerasterized entries and the miss recorder, shelf packing across pages with dirty-row tracking,
 * bitmap sprites, and fallback face choice through the installed Rasterizer. Pages, recorder and
 * rasterizer are global, so tests compare page counts with their earlier value and reset the hooks
 * in finally.
 */
package org.melmevik.compose.render

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PolyGlyphPageTest {
    /** Glyph id = codepoint; every glyph but 0 is a [w] x [h] block of coverage 128 (or opaque red texels). */
    private class BoxFace(val w: Int = 3, val h: Int = 2, val color: Boolean = false, val pairs: Boolean = false) : PolyGlyphPage.Face {
        /**
         * Records the shiftX of each raster call, so tests can count rasterizations and see the
         * phase shift.
         */
        val rasters = ArrayList<Float>()
        override fun glyph(codepoint: Int) = codepoint
        override fun advance(glyph: Int) = w.toFloat()
        override fun raster(glyph: Int, pixelSize: Float) = raster(glyph, pixelSize, 0f)
        override fun raster(glyph: Int, pixelSize: Float, shiftX: Float): PolyGlyphPage.Raster? {
            rasters += shiftX
            if (glyph == 0) return null
            // Colour texels have R and A at 0xFF and G and B at 0, which is opaque red; mask
            // texels hold coverage 0x80.
            val bytes = if (color) ByteArray(w * h * 4) { if (it % 4 == 1 || it % 4 == 2) 0 else -1 } else ByteArray(w * h) { -128 }
            return PolyGlyphPage.Raster(1, -h, w, h, bytes, color)
        }
        override fun pair(first: Int, second: Int) = if (pairs) 7 else 0
    }

    /**
     * Each page stores one Int per texel. u0 and v0 are fractions of SIZE, so they are turned back
     * into texel coordinates before x and y are added.
     */
    private fun texel(g: PolyGlyphPage.Glyph, x: Int, y: Int) =
        g.page.pixels[((g.v0 * PolyGlyphPage.SIZE).toInt() + y) * PolyGlyphPage.SIZE + (g.u0 * PolyGlyphPage.SIZE).toInt() + x]

    @Test
    fun `glyphs are rasterized once per phase and placed as white coverage`() {
        val face = BoxFace()
        val atlas = PolyGlyphPage.atlas(face, 48)
        val g = PolyGlyphPage.glyph(atlas, face, 48, 65)!!
        assertEquals(listOf(3, 2, 1, -2), listOf(g.w, g.h, g.offX, g.offY))
        // Coverage 128 is stored as alpha 0x80 over white.
        assertEquals(0x80FFFFFF.toInt(), texel(g, 2, 1))
        assertSame(g, PolyGlyphPage.glyph(atlas, face, 48, 65))
        assertNotSame(g, PolyGlyphPage.glyph(atlas, face, 48, 65, phase = 2))
        // Phase 0 rasterizes with shift 0 and phase 2 with shift 0.5; the repeated lookup made no
        // raster call.
        assertEquals(listOf(0f, 0.5f), face.rasters)

        // A glyph with no raster is stored as null and not asked for again.
        assertNull(PolyGlyphPage.glyph(atlas, face, 48, 0))
        assertNull(PolyGlyphPage.glyph(atlas, face, 48, 0))
        // Only the first lookup of glyph 0 called raster.
        assertEquals(3, face.rasters.size)
    }

    @Test
    fun `outlines dilate and mask gamma shapes coverage only`() {
        val face = BoxFace()
        val round = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 1f, true), face, 48, 65, outlinePx = 1f, round = true)!!
        // The atlas is found again by the same face, size, outline and rounding, and so is the
        // glyph inside it.
        assertSame(round, PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 1f, true), face, 48, 65, outlinePx = 1f, round = true))
        // A 1 px outline grows 3 x 2 to 5 x 4 and moves the origin by −1 on each axis.
        assertEquals(listOf(5, 4, 0, -3), listOf(round.w, round.h, round.offX, round.offY))
        // A round outline fades at the corners; a square one does not.
        assertTrue((texel(round, 0, 0) ushr 24) < 128)
        val square = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 1f, false), face, 48, 65, outlinePx = 1f)!!
        assertEquals(128, texel(square, 0, 0) ushr 24)

        val dark = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 0), face, 48, 66, lum = 0)!!
        val light = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 255), face, 48, 66, lum = 255)!!
        // lum 0 raises the 128 coverage and lum 255 lowers it, while the size and offsets stay as
        // they are without gamma.
        assertTrue((texel(dark, 0, 0) ushr 24) > 128 && (texel(light, 0, 0) ushr 24) < 128)
        assertEquals(listOf(3, 2, 1, -2), listOf(light.w, light.h, light.offX, light.offY))

        val colorFace = BoxFace(color = true)
        val emoji = PolyGlyphPage.glyph(PolyGlyphPage.atlas(colorFace, 48, 0), colorFace, 48, 66, lum = 0)!!
        assertTrue(emoji.color)
        // A texel Int holds byte 0 in its low bits, so opaque red RGBA reads as 0xFF0000FF. lum 0
        // left the colour texel unchanged.
        assertEquals(0xFF0000FF.toInt(), texel(emoji, 0, 0))
    }

    @Test
    fun `prerasterized entries are taken once, misses recorded, and dropping is for good`() {
        val face = BoxFace()
        val misses = ArrayList<Int>()
        // The recorder is global, so it is cleared in finally.
        PolyGlyphPage.recorder = { _, _, id, _ -> misses += id }
        try {
            PolyGlyphPage.prerasterize(face, 48, 70, 0)
            assertEquals(1, face.rasters.size)
            PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48), face, 48, 70)
            PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, 48, 3), face, 48, 70, lum = 3)
            // The recorder hears of id 70 once across the prerasterize and both lookups.
            assertEquals(listOf(70), misses)
            // Both lookups, at lum 0 and at lum 3, reuse the single prerasterized raster.
            assertEquals(1, face.rasters.size)

            PolyGlyphPage.prerasterize(face, 48, 71, 0)
            // Glyph 71 was never looked up, so at least its entry is dropped.
            assertTrue(PolyGlyphPage.dropPrerastered() >= 1)
            PolyGlyphPage.prerasterize(face, 48, 72, 0)
            // The raster count grew by one across 71 and 72, so once entries are dropped,
            // prerasterize adds no raster.
            assertEquals(2, face.rasters.size)
        } finally {
            PolyGlyphPage.recorder = null
        }
    }

    @Test
    fun `shelves wrap, a full page opens a new one, and dirty rows are reported`() {
        // Glyphs this large fill a shelf, and then a page, after a few entries.
        val face = BoxFace(w = 600, h = 300)
        val atlas = PolyGlyphPage.atlas(face, 48)
        val a = PolyGlyphPage.glyph(atlas, face, 48, 1)!!
        val since = a.page.version
        val b = PolyGlyphPage.glyph(atlas, face, 48, 2)!!
        assertSame(a.page, b.page)
        // b starts on the next shelf, one texel row below a's bottom edge.
        assertEquals(a.v1 + 1f / PolyGlyphPage.SIZE, b.v0)
        val rows = b.page.dirtyRows(since)
        // Only b's rows were written since the version taken before it was added.
        assertEquals((b.v0 * PolyGlyphPage.SIZE).toInt()..(b.v1 * PolyGlyphPage.SIZE).toInt() - 1, rows)
        val pages = PolyGlyphPage.pages.size
        val c = (3..5).map { PolyGlyphPage.glyph(atlas, face, 48, it)!! }.last()
        // Glyphs 3..5 open exactly one new page, and c lands on it.
        assertEquals(pages + 1, PolyGlyphPage.pages.size)
        assertSame(PolyGlyphPage.pages.last(), c.page)
    }

    @Test
    fun `sprites are placed once with a clamped rim, up to their size cap`() {
        val pixels = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val sprite = PolyBitmap(2, 1, pixels)
        val g = PolyGlyphPage.bitmap(sprite)!!
        // Sprites are cached by bitmap, so the same Glyph comes back.
        assertSame(g, PolyGlyphPage.bitmap(sprite))
        assertEquals(0x04030201, texel(g, 0, 0))
        // Texel (−1, −1) lies in the rim and repeats the corner pixel; (2, 1) lies past the 2 x 1
        // image and repeats its last pixel.
        assertEquals(0x04030201, texel(g, -1, -1))
        assertEquals(0x08070605, texel(g, 2, 1))
        // A bitmap 257 pixels wide is over the sprite size cap and gets no entry.
        assertNull(PolyGlyphPage.bitmap(PolyBitmap(257, 1, ByteArray(257 * 4))))
    }

    @Test
    fun `fallback picks the emoji face for emoji it covers, unifont otherwise, and pairs`() {
        val unifont = BoxFace()
        // The emoji face lacks only U+1F642 and reports every pair as glyph 7.
        val emoji = object : PolyGlyphPage.Face by BoxFace(pairs = true) {
            override fun glyph(codepoint: Int) = if (codepoint == 0x1F642) 0 else codepoint
        }
        // With no rasterizer installed, there is no fallback face.
        assertNull(PolyGlyphPage.fallback('A'.code, 0))
        PolyGlyphPage.rasterizer = object : PolyGlyphPage.Rasterizer {
            override fun face(name: String) = if (name == "unifont") unifont else null
            override fun emoji() = emoji
        }
        try {
            assertSame(emoji, PolyGlyphPage.fallback(0x1F600, 0))
            assertSame(unifont, PolyGlyphPage.fallback(0x1F642, 0))
            // Without a variation selector U+2764 goes to unifont, and with EMOJI_VARIATION it
            // goes to the emoji face.
            assertSame(unifont, PolyGlyphPage.fallback(0x2764, 0))
            assertSame(emoji, PolyGlyphPage.fallback(0x2764, PolyGlyphPage.EMOJI_VARIATION))
            assertTrue(PolyGlyphPage.isPair(0x1F1FA, 0x1F1F8))
            assertTrue(!PolyGlyphPage.isPair(0x1F1FA, 'S'.code))
            // U+200D, the zero width joiner, counts as ignorable, and a letter does not.
            assertTrue(PolyGlyphPage.isIgnorable(0x200D) && !PolyGlyphPage.isIgnorable('A'.code))
        } finally {
            PolyGlyphPage.rasterizer = null
        }
    }
}
