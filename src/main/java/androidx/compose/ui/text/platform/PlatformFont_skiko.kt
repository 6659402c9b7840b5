/*
 * Builds fonts from in-memory bytes, which are either given directly or produced on demand by a
 * supplier.
 */
package androidx.compose.ui.text.platform

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.melmevik.compose.backend.PolyFontSource

/**
 * The identity is prefixed with bytes:, which is the same key form the supplier overload uses.
 */
fun Font(
  identity: String,
  data: ByteArray,
  weight: FontWeight = FontWeight.Normal,
  style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("bytes:$identity", { data }, weight, style)

/**
 * getData is handed unchanged to PolyFontSource to call.
 */
fun Font(
  identity: String,
  getData: () -> ByteArray,
  weight: FontWeight = FontWeight.Normal,
  style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("bytes:$identity", getData, weight, style)
