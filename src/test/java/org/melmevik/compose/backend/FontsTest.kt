/*
 * Checks FontLoader: loading fonts from a file, a classpath resource and bytes into java.awt.Font,
 * resolving a family by weight, the error for a missing resource, typeface sharing between equal
 * sources, and the Advances cache, which is keyed by font and cluster and emptied when
 * FontManager.revision rises. The fonts are read from the system DejaVu directory, so these tests
 * need those files to be present.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.FontLoader
import java.io.File
import java.net.URLClassLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

class FontsTest {
    private val dejavu = File("/usr/share/fonts/truetype/dejavu")
    private val loader = FontLoader()

    private fun load(font: androidx.compose.ui.text.font.Font) = loader.load(font) as java.awt.Font

    @Test
    fun `fonts load from a file, a resource and bytes, and a family resolves`() {
        assertEquals("DejaVu Sans", load(Font(File(dejavu, "DejaVuSans.ttf"))).fontName)
        val thread = Thread.currentThread()
        val before = thread.contextClassLoader
        // The resource name is looked up through the thread's context class loader, so that loader
        // is pointed at the DejaVu directory and restored in finally for later code.
        thread.contextClassLoader = URLClassLoader(arrayOf(dejavu.toURI().toURL()))
        try {
            assertEquals("DejaVu Sans Mono", load(Font("DejaVuSansMono.ttf")).fontName)
        } finally {
            thread.contextClassLoader = before
        }
        val bold = Font("dejavu-bold", File(dejavu, "DejaVuSans-Bold.ttf").readBytes(), FontWeight.Bold)
        assertEquals("DejaVu Sans Bold", load(bold).fontName)

        val family = FontFamily(Font(File(dejavu, "DejaVuSans.ttf")), bold)
        // Asking the family for Bold picks the font built from bytes that was declared with
        // FontWeight.Bold.
        assertEquals("DejaVu Sans Bold", (loader.fontFamilyResolver.resolve(family, FontWeight.Bold).value as java.awt.Font).fontName)
    }

    @Test
    fun `a missing resource fails with its message`() {
        val e = assertThrows<IllegalStateException> { loader.load(Font("no/such/font.ttf")) }
        assertEquals("font resource not found: no/such/font.ttf", e.message)
    }

    @Test
    fun `equal sources share a typeface, read once`() {
        var reads = 0
        // Counts its calls, so the test can tell when the bytes are read.
        val data = { reads++; File(dejavu, "DejaVuSerif.ttf").readBytes() }
        val a = Font("serif", data)
        // Creating the font does not read the data; the lambda runs only at load time.
        assertEquals(0, reads)
        assertEquals(a, Font("serif", data))
        // Equality covers the name, the data source and the weight, so a different weight gives an
        // unequal font.
        assertNotEquals(a, Font("serif", data, FontWeight.Bold))
        assertSame(load(a), load(Font("serif", data)))
        assertEquals(1, reads)
    }

    @Test
    fun `advances are measured once per font and cluster until a new typeface loads`() {
        val typeface = load(Font(File(dejavu, "DejaVuSans.ttf")))
        // Advances.of must agree with a direct width measurement of the same character.
        assertEquals(PolyFont(typeface, 20f).measureTextWidth("W"), Advances.of(PolyFont(typeface, 20f), 'W'.code, false))

        val measured = ArrayList<String>()
        val font = object : PolyFont(typeface, 20f) {
            override fun measureTextWidth(text: String): Float { measured += text; return super.measureTextWidth(text) }
        }
        // Each codepoint and emoji-flag pair is measured once over two rounds, and the emoji form
        // is measured with U+FE0F appended.
        repeat(2) { Advances.of(font, 0x263A, false); Advances.of(font, 0x263A, true) }
        assertEquals(listOf("\u263A", "\u263A\uFE0F"), measured)

        val revision = FontManager.revision
        // The unique name makes this a new typeface, which raises FontManager.revision by one and
        // empties the cache, so the next lookup measures again.
        load(Font("advances-${System.nanoTime()}", File(dejavu, "DejaVuSansMono.ttf").readBytes()))
        assertEquals(revision + 1, FontManager.revision)
        Advances.of(font, 0x263A, false)
        assertEquals(3, measured.size)
    }
}
