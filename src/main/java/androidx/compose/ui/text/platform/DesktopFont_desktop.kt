package androidx.compose.ui.text.platform

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import org.melmevik.compose.backend.PolyFontSource

/** [Font] read from a classpath resource, looked up through the context class loader first. */
fun Font(
  resource: String,
  weight: FontWeight = FontWeight.Normal,
  style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("res:" + resource, {
  // The context loader can be null, so this library's loader is used instead, and it is tried
  // again when the context loader lacks the resource.
  val cl = Thread.currentThread().contextClassLoader ?: PolyFontSource::class.java.classLoader
  ((cl.getResourceAsStream(resource) ?: PolyFontSource::class.java.classLoader.getResourceAsStream(resource))
    ?.use { it.readBytes() }
    ?: error("font resource not found: $resource"))
}, weight, style)

/** [Font] read from the given [file]. */
fun Font(
  file: File,
  weight: FontWeight = FontWeight.Normal,
  style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("file:${file.absolutePath}", { file.readBytes() }, weight, style)
