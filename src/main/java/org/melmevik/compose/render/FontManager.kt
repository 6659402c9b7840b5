package org.melmevik.compose.render

import java.awt.Font
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Typefaces by identity. Each identity's bytes are read and parsed once, by the JDK's TrueType
 * reader.
 */
object FontManager {
    /** Bumps whenever a new typeface loads, so measurements cached against the old set can go. */
    @Volatile
    var revision = 0
        private set

    private val typefaces = ConcurrentHashMap<String, Font>()

    /** The typeface of [identity]; [getData] is called only the first time. */
    fun load(identity: String, getData: () -> ByteArray): Font =
        typefaces.computeIfAbsent(identity) {
            Font.createFont(Font.TRUETYPE_FONT, ByteArrayInputStream(getData())).also { revision++ }
        }
}
