/*
 * Connects the Poly text backend to Compose's font loading interfaces. Family resolution comes
 * from PolyText's resolver, and the deprecated load path reads a typeface synchronously through
 * PolyText's typeface store.
 */
package androidx.compose.ui.text.platform

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontResourceLoaderWithResolver
import org.melmevik.compose.backend.PolyText

/**
 * Platform specific font loader backed by [PolyText]
 */
@StabilityInferred(parameters = 0)
internal class FontLoader : Font.ResourceLoader, FontResourceLoaderWithResolver {
  override val fontFamilyResolver: FontFamily.Resolver = PolyText.createFontFamilyResolver()

  @Deprecated(
    message = "Replaced by FontFamily.Resolver"
  )
  /**
   * Blocks until the typeface is loaded, and a null result throws IllegalStateException naming the
   * font.
   */
  override fun load(font: Font): Any = checkNotNull(PolyText.typefaces.loadBlocking(font)) { "cannot load $font" }
}
