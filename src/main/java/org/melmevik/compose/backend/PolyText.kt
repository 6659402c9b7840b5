package org.melmevik.compose.backend

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.PlatformFontLoader
import org.melmevik.compose.render.FontManager

/** Text services: the typefaces of [PolyFontSource]s and the font family resolver over them. */
object PolyText {
    fun createFontFamilyResolver(): FontFamily.Resolver = FontFamilyResolverImpl(typefaces)

    /** Loads a [PolyFontSource] into its typeface through [FontManager]; other fonts give null. */
    internal val typefaces: PlatformFontLoader = object : PlatformFontLoader {
        override fun loadBlocking(font: Font): Any? =
            (font as? PolyFontSource)?.let { FontManager.load(it.identity, it.getData) }

        override suspend fun awaitLoad(font: Font): Any? = loadBlocking(font)

        override val cacheKey: Any? = null
    }
}
