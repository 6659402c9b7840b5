package org.melmevik.compose.backend

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.util.Objects

/**
 * A font whose bytes come from [getData], read only when it is loaded. Sources are equal when
 * their [identity], weight and style are.
 */
class PolyFontSource(
    val identity: String,
    val getData: () -> ByteArray,
    override val weight: FontWeight,
    override val style: FontStyle,
) : Font {
    override fun equals(other: Any?): Boolean =
        other is PolyFontSource && identity == other.identity && weight == other.weight && style == other.style

    override fun hashCode(): Int = Objects.hash(identity, weight, style)

    override fun toString(): String = "PolyFontSource($identity, $weight, $style)"
}
