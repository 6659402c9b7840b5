/*
 * Checks EmojiFace, which reads colour glyphs from sfnt tables. The tests use the system emoji
 * font, a built font with an sbix strike and post names, and a built font with COLR layers and a
 * CPAL palette. The font helper wraps the extra tables in a minimal sfnt, and each test reads
 * glyph ids, advances, rasters and flag pairs back. Colour rasters hold four bytes per pixel,
 * which pixel reads as R, G, B, A.
 */
package org.melmevik.compose.render

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EmojiFaceTest {
    private fun bytes(write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /**
     * A font of [glyphs] glyphs, U+1F600 on mapped to glyph 1 on, advances of half an em per glyph
     * id, and the [extra] tables.
     */
    private fun font(glyphs: Int, extra: Map<String, ByteArray>): ByteBuffer {
        // In the base tables, head puts unitsPerEm 1000 at byte 18, hhea gives every glyph a
        // metric, maxp version 0.5 holds the glyph count, and hmtx gives glyph n an advance of
        // 500n units. All tables are sorted by tag, the order the sfnt directory uses.
        val tables = (extra + mapOf(
            "head" to bytes { write(ByteArray(18)); writeShort(1000) },
            "hhea" to bytes { write(ByteArray(34)); writeShort(glyphs) },
            "maxp" to bytes { writeInt(0x5000); writeShort(glyphs) },
            "hmtx" to bytes { repeat(glyphs) { writeShort(500 * it); writeShort(0) } },
            "cmap" to bytes {
                // This is the cmap header: version 0 and one encoding record, for platform 3 and
                // encoding 10, with its subtable at byte 12.
                writeShort(0); writeShort(1); writeShort(3); writeShort(10); writeInt(12)
                // The subtable is format 12, 28 bytes long, with language 0 and one group.
                writeShort(12); writeShort(0); writeInt(28); writeInt(0); writeInt(1)
                writeInt(0x1F600); writeInt(0x1F600 + glyphs - 2); writeInt(1)
            },
        )).toSortedMap()
        // The header takes 12 bytes and each directory record takes 16, so table data starts after
        // them; offset then advances by each table's length.
        var offset = 12 + tables.size * 16
        return ByteBuffer.wrap(bytes {
            // The header holds sfnt version 1.0 and the table count, and its search fields are
            // left at zero.
            writeInt(0x10000); writeShort(tables.size); write(ByteArray(6))
            for ((tag, data) in tables) { writeBytes(tag); writeInt(0); writeInt(offset); writeInt(data.size); offset += data.size }
            tables.values.forEach { write(it) }
        })
    }

    private fun png(argb: Int) = ByteArrayOutputStream().also {
        // Fills all four pixels of a 2 x 2 image with one colour.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB).apply { for (i in 0..3) setRGB(i % 2, i / 2, argb) }, "png", it)
    }.toByteArray()

    private fun PolyGlyphPage.Raster.pixel(x: Int, y: Int) = (0..3).map { coverage[(y * w + x) * 4 + it].toInt() and 0xFF }

    @Test
    fun `the system font gives colour emoji and GSUB flags`() {
        // Because the outlines callback throws, the system face has to produce rasters without
        // asking for outlines.
        val face = EmojiFace.system { error("a CBDT font needs no outlines") }!!
        val grin = face.glyph(0x1F600)
        assertNotEquals(0, grin)
        val raster = face.raster(grin, 32f)!!
        // At 32 px the bitmap width falls in 28..40, with four bytes per pixel.
        assertTrue(raster.color && raster.w in 28..40 && raster.coverage.size == raster.w * raster.h * 4)
        assertTrue(face.advance(grin) > 0.5f)
        // Two regional indicators form a flag glyph, while a regional indicator followed by a
        // non-indicator gives 0.
        assertNotEquals(0, face.pair(0x1F1FA, 0x1F1F8))
        assertEquals(0, face.pair(0x1F1FA, 0x1F600))
    }

    @Test
    fun `sbix bitmaps, dupes followed once, and flags from post names`() {
        val image = png(0xFFFF0000.toInt())
        val strike = bytes {
            // The strike is at 20 ppem and 72 ppi. It is followed by five offsets, for four glyphs
            // plus the end, so data begins at 4 + 5·4 = 24.
            writeShort(20); writeShort(72)
            val data = 24
            // Glyph 0 is empty, glyph 1 is an 8-byte header plus the PNG, and glyphs 2 and 3 are
            // 10-byte dupe records.
            for (end in listOf(data, data, data + 8 + image.size, data + 18 + image.size, data + 28 + image.size)) writeInt(end)
            writeInt(0); writeBytes("png "); write(image)
            writeInt(0); writeBytes("dupe"); writeShort(1)
            writeInt(0); writeBytes("dupe"); writeShort(2)
        }
        val names = listOf("u1F1F3_u1F1F4")
        val post = bytes {
            // This is post version 2.0 with its header zeroed and four name indices. Index 258 is
            // the first custom name, so glyph 3 is named u1F1F3_u1F1F4.
            writeInt(0x20000); write(ByteArray(28)); writeShort(4)
            for (id in 0..3) writeShort(if (id == 3) 258 else 0)
            for (n in names) { writeByte(n.length); writeBytes(n) }
        }
        // The sbix header holds version 1, flags 0, and one strike at byte 12.
        val face = EmojiFace(font(4, mapOf("sbix" to bytes { writeShort(1); writeShort(0); writeInt(1); writeInt(12); write(strike) }, "post" to post)))
        assertEquals(2, face.glyph(0x1F601))
        // Glyph 2's advance is 1000 units over unitsPerEm 1000, which is one em.
        assertEquals(1f, face.advance(2))
        val raster = face.raster(1, 20f)!!
        assertEquals(listOf(0, -2, 2, 2), listOf(raster.offX, raster.offY, raster.w, raster.h))
        assertEquals(listOf(255, 0, 0, 255), raster.pixel(1, 1))
        // At 10 px the 20 ppem strike is halved to 1 x 1, and the dupe glyph 2 resolves to glyph
        // 1's image.
        assertEquals(listOf(1, 1), face.raster(2, 10f)!!.let { listOf(it.w, it.h) })
        // Glyph 3 is a dupe of a dupe, and only one level is followed, so it has no raster.
        assertNull(face.raster(3, 20f))
        assertNull(face.raster(0, 20f))
        // Norway's flag, and Bouvet Island's, which is Norway's.
        assertEquals(3, face.pair(0x1F1F3, 0x1F1F4))
        assertEquals(3, face.pair(0x1F1E7, 0x1F1FB))
    }

    @Test
    fun `COLR layers are tinted from CPAL and laid back to front`() {
        // Stands in for outlines: layer glyph g gives an opaque 2 x 2 block at offX g − 2.
        val layers = object : PolyGlyphPage.Face {
            override fun glyph(codepoint: Int) = 0
            override fun advance(glyph: Int) = 0f
            override fun raster(glyph: Int, pixelSize: Float) =
                PolyGlyphPage.Raster(glyph - 2, -2, 2, 2, ByteArray(4) { -1 })
        }
        val colr = bytes {
            // COLR version 0 has one base glyph record at byte 14 and two layer records at byte
            // 20.
            writeShort(0); writeShort(1); writeInt(14); writeInt(20); writeShort(2)
            // Base glyph 1 uses two layers, starting at layer 0.
            writeShort(1); writeShort(0); writeShort(2)
            // Layer 0 is glyph 2 with palette entry 0, and layer 1 is glyph 3 with 0xFFFF, the
            // foreground colour.
            writeShort(2); writeShort(0); writeShort(3); writeShort(0xFFFF)
        }
        // CPAL has one entry in one palette, with the records at byte 14. Records are B, G, R, A,
        // so entry 0 is opaque red.
        val cpal = bytes { writeShort(0); writeShort(1); writeShort(1); writeShort(1); writeInt(14); writeShort(0); write(byteArrayOf(0, 0, -1, -1)) }
        val face = EmojiFace(font(4, mapOf("COLR" to colr, "CPAL" to cpal)), outlines = { layers })
        val raster = face.raster(face.glyph(0x1F600), 16f)!!
        // The layers at offX 0 and 1 are each 2 wide, so together they span a width of 3.
        assertEquals(listOf(0, -2, 3, 2), listOf(raster.offX, raster.offY, raster.w, raster.h))
        assertEquals(listOf(255, 0, 0, 255), raster.pixel(0, 0))
        // Both layers cover column 1, and it reads white, so the later foreground layer lies over
        // the red one.
        assertEquals(listOf(255, 255, 255, 255), raster.pixel(1, 0))
        // Glyph 2 has no base record in COLR and yields no raster.
        assertNull(face.raster(2, 16f))
    }
}
