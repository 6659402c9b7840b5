package org.melmevik.compose.backend

import java.util.concurrent.ConcurrentHashMap
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

/**
 * cached per-codepoint horizontal advances, one map per font.
 * emoji-presented clusters append U+FE0F to force their presentation.
 */
internal object Advances {
  /** font -> (index -> advance); the index is the cluster's first codepoint (complemented for emoji) */
  private val cache = ConcurrentHashMap<PolyFont, ConcurrentHashMap<Int, Float>>()

  /** font revision the cache was built against; any revision change invalidates every entry */
  @Volatile private var cachedRevision = -1

  /** the advance of the cluster starting at [cp], measured standalone */
  fun of(font: PolyFont, cp: Int, emoji: Boolean): Float {
    val revision = FontManager.revision
    if (revision != cachedRevision) { cache.clear(); cachedRevision = revision }
    return cache.getOrPut(font) { ConcurrentHashMap() }
      .getOrPut(if (emoji) cp.inv() else cp) {
        val cluster = String(Character.toChars(cp))
        // U+FE0F requests emoji presentation, so the same codepoint can measure differently with
        // and without it.
        font.measureTextWidth(if (emoji) cluster + '\uFE0F' else cluster)
      }
  }
}
