package org.melmevik.compose.render

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The shared glyph atlas. Rasterized glyphs land here as alpha coverage; sprite
 * [PolyBitmap]s land here too as RGBA with a clamped one-texel rim, so they share
 * the same pages. Callers supply the [Rasterizer]; this object owns the placement policy.
 */
object PolyGlyphPage {
    const val SIZE = 1024

    /** A rasterized face. All metrics are in pixels at the requested size. */
    interface Face {
        /** Codepoint -> glyph id in this face (0 if missing). */
        fun glyph(codepoint: Int): Int

        /** Advance in pixels at the size the glyph id came from. */
        fun advance(glyph: Int): Float

        /**
         * Coverage raster: tight bytes + left/top bearings. `color == true` means the
         * bytes are four RGBA bytes per texel; [PolyMaskGamma] only applies to mask coverage.
         */
        fun raster(glyph: Int, pixelSize: Float): Raster?

        /**
         * The same raster with a sub-pixel x [shiftX] in [0, 1) folded into the
         * rasterization itself, so the bytes and the bearing move together. Faces
         * without sub-pixel support ignore it.
         */
        fun raster(glyph: Int, pixelSize: Float, shiftX: Float): Raster? = raster(glyph, pixelSize)

        /** Literal-match substitution: two cps -> a ligature glyph (0 if none). */
        fun pair(first: Int, second: Int): Int = 0
    }

    /** Supplies the faces the atlas rasterizes from. */
    interface Rasterizer {
        /** Faces by name, e.g. "unifont". */
        fun face(name: String): Face?

        fun emoji(): Face? = null
    }

    /** Installed by the host; while null there are no fallback faces. */
    @JvmStatic
    var rasterizer: Rasterizer? = null

    /**
     * coverage holds w*h bytes, or w*h*4 RGBA bytes when color is set.
     */
    class Raster @JvmOverloads constructor(
        val offX: Int,
        val offY: Int,
        val w: Int,
        val h: Int,
        val coverage: ByteArray,
        /** [w]*[h] RGBA texels — a colour-emoji hit instead of a coverage bitmap. */
        val color: Boolean = false,
    )

    /** A placed glyph. UVs are page-normalized texel edges. */
    class Glyph @JvmOverloads constructor(
        val page: Page,
        val offX: Int,
        val offY: Int,
        val w: Int,
        val h: Int,
        val u0: Float,
        val v0: Float,
        val u1: Float,
        val v1: Float,
        /** RGBA bytes, not coverage (see [Raster.color]). */
        val color: Boolean = false,
    ) {
        fun u(t: Float) = u0 + (u1 - u0) * t
        fun v(t: Float) = v0 + (v1 - v0) * t
    }

    /** Bumps on every allocation and every new page. */
    @JvmStatic
    var revision = 0L
        private set

    /** UV of the centre of the white square at the page's top-left corner. */
    const val WHITE_UV = 1f / (SIZE / 2f)
    private const val PAD = 1
    /**
     * The white square is WHITE x WHITE texels at (1,1)..(2,2). Its centre lies on texel edge 2,
     * which gives WHITE_UV = 2/1024.
     */
    private const val WHITE = PAD + 1

    /** Top-left pixel region of the page is opaque white; overlapping it is a broken pen. */
    private val _pages = ArrayList<Page>().apply { add(Page()) }

    @JvmStatic
    val pages: List<Page> get() = _pages

    /** Interior glyph rasters, keyed by quarter-pixel phase (`id * SUBPIXELS + phase`). */
    private val atlases = HashMap<Triple<Face, Int, Int>, HashMap<Int, Glyph?>>()

    /** Outline rasters, keyed by quarter-pixel radius (negative = square dilation). */
    private val outlineAtlases = HashMap<Triple<Face, Int, Int>, HashMap<Int, Glyph?>>()

    /** Sub-pixel phases kept per glyph (quarter pixel). */
    const val SUBPIXELS = 4

    /**
     * bucket is the pixel size in quarter pixels, so 48 means 12 px. lum -1 means no mask gamma.
     */
    fun atlas(face: Face, bucket: Int, lum: Int = -1): HashMap<Int, Glyph?> =
        atlases.getOrPut(Triple(face, bucket, lum)) { HashMap() }

    /** [outlinePx]: <= 0 -> the interior atlas; else the dilated [outlineAtlases] slot. */
    fun atlas(face: Face, bucket: Int, outlinePx: Float, round: Boolean, lum: Int = -1): HashMap<Int, Glyph?> =
        if (outlinePx <= 0f) atlas(face, bucket, lum)
        else outlineAtlases.getOrPut(Triple(face, bucket, if (round) max(1, (outlinePx * SUBPIXELS).roundToInt()) else -max(1, (outlinePx * SUBPIXELS).roundToInt()))) { HashMap() }

    /** ZWJ and the variation selectors U+FE00..U+FE0F. */
    @JvmStatic
    fun isIgnorable(cp: Int): Boolean = cp == 0x200D || cp in 0xFE00..0xFE0F

    /**
     * Fallback face for [cp]: the emoji face for emoji-presented codepoints it covers,
     * otherwise unifont; null without a [rasterizer].
     */
    @JvmStatic
    fun fallback(cp: Int, next: Int): Face? {
        val r = rasterizer ?: return null
        // && binds tighter than ||: this matches emoji-presented codepoints, or emoji codepoints
        // followed by U+FE0F.
        if (Character.isEmojiPresentation(cp) || next == EMOJI_VARIATION && Character.isEmoji(cp)) {
            // The emoji face is used only when it has the glyph; otherwise unifont is returned.
            r.emoji()?.let { if (it.glyph(cp) != 0) return it }
        }
        return r.face("unifont")
    }

    const val EMOJI_VARIATION = 0xFE0F
    private val REGIONAL = 0x1F1E6..0x1F1FF

    /** Whether [cp] and [next] are regional indicators the fallback face joins into a pair. */
    @JvmStatic
    fun isPair(cp: Int, next: Int): Boolean {
        // Both must be regional indicators. The pair lookup uses the same face that fallback
        // picks.
        if (cp !in REGIONAL || next !in REGIONAL) return false
        val f = fallback(cp, next) ?: return false
        return f.pair(cp, next) != 0
    }

    /**
     * phase is the x shift in quarter pixels, so phase 2 rasterizes 0.5 px over. Phase 0 uses the
     * plain overload.
     */
    private fun raster(face: Face, bucket: Int, id: Int, phase: Int): Raster? =
        if (phase == 0) face.raster(id, bucket / SUBPIXELS.toFloat())
        else face.raster(id, bucket / SUBPIXELS.toFloat(), phase / SUBPIXELS.toFloat())

    /** Drops the prerastered cache for good and returns how many entries it held. */
    @JvmStatic
    fun dropPrerastered(): Int { prerasterDropped = true; val n = prerastered.size; prerastered.clear(); return n }

    @JvmStatic
    fun prerasterize(face: Face, bucket: Int, id: Int, phase: Int) {
        if (prerasterDropped) return
        val key = RasterKey(face, bucket, id * SUBPIXELS + phase)
        if (prerastered.containsKey(key)) return
        // ConcurrentHashMap rejects null values, so a glyph with no raster is stored as the BLANK
        // sentinel.
        prerastered.putIfAbsent(key, raster(face, bucket, id, phase) ?: BLANK)
        // Dropped concurrently between the check and the put — don't leak an entry
        // the clear already ran past.
        if (prerasterDropped) prerastered.remove(key)
    }

    fun glyph(atlas: HashMap<Int, Glyph?>, face: Face, bucket: Int, id: Int, outlinePx: Float = 0f, round: Boolean = false, phase: Int = 0, lum: Int = -1): Glyph? {
        val slot = id * SUBPIXELS + phase
        atlas[slot]?.let { return it }
        // A stored null means this glyph already failed to raster or place, so it is not retried.
        // The get above can't tell a stored null from a missing key.
        if (slot in atlas) return null
        return newGlyph(face, bucket, id, outlinePx, round, phase, lum).also { atlas[slot] = it }
    }

    private val BLANK = Raster(0, 0, 0, 0, ByteArray(0))
    private fun newGlyph(face: Face, bucket: Int, id: Int, outlinePx: Float, round: Boolean, phase: Int, lum: Int): Glyph? {
        if (outlinePx > 0f) {
            val src = raster(face, bucket, id, phase) ?: return null
            if (src.color) return null // CPU dilation is coverage-only
            // The radius is rounded to the quarter pixel the outline atlas is keyed by: 1.3 px ->
            // 5 -> 1.25 px. This path bypasses the shared raster caches.
            return place(dilate(src, max(1, (outlinePx * SUBPIXELS).roundToInt()) / SUBPIXELS.toFloat(), round))
        }
        // One rasterization per key, shared by every atlas that asks for it.
        val key = RasterKey(face, bucket, id * SUBPIXELS + phase)
        // The key has no lum, so every gamma variant of a glyph reuses one rasterization. The
        // recorder fires only on a miss.
        val r = rasters.getOrPut(key) {
            recorder?.invoke(face, bucket, id, phase)
            // Takes the prerastered entry out, so afterwards it lives only in rasters. A cached
            // BLANK still yields no glyph.
            prerastered.remove(key) ?: raster(face, bucket, id, phase) ?: BLANK
        }
        if (r === BLANK) return null
        // The gamma is applied to mask coverage only; colour rasters are placed as-is.
        val shaped = if (lum >= 0 && !r.color) PolyMaskGamma.apply(r, lum) else r
        return place(shaped)
    }

    /** Coverage dilation by a disc (round) or a square (round=false), max-coverage fill. */
    private fun dilate(r: Raster, radius: Float, round: Boolean): Raster {
        val e = ceil(radius).toInt()
        val w = r.w + e * 2
        val h = r.h + e * 2
        val k = (e * 2 + 1) * (e * 2 + 1)
        val weights = FloatArray(k) { i ->
            val dx = abs(i % (e * 2 + 1) - e).toFloat()
            val dy = abs(i / (e * 2 + 1) - e).toFloat()
            // One-pixel falloff ramp at the edge of the radius.
            (radius + 1 - if (round) sqrt(dx * dx + dy * dy) else max(dx, dy)).coerceIn(0f, 1f)
        }
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var best = 0f
                for (ky in 0..e * 2) for (kx in 0..e * 2) {
                    val sy = y - ky
                    val sx = x - kx
                    if (sy !in 0 until r.h || sx !in 0 until r.w) continue
                    val v = (r.coverage[sy * r.w + sx].toInt() and 0xFF) * weights[ky * (e * 2 + 1) + kx]
                    // Keeps the maximum rather than a sum, so overlapping strokes never exceed the
                    // brightest weighted source texel and the result fits in 0..255.
                    if (v > best) best = v
                }
                out[y * w + x] = best.roundToInt().toByte()
            }
        }
        // The raster grows by e on each side, so the bearings shift by -e and the glyph stays in
        // place.
        return Raster(r.offX - e, r.offY - e, w, h, out)
    }

    private const val BITMAP_PAGES = 4
    private val bitmaps = WeakHashMap<PolyBitmap, Glyph>()
    private var bitmapPages = 0
    private var placedSince = 0L
    private var placed = 0

    /**
     * Places a sprite bitmap on the shared atlas, cached per bitmap. Bitmaps larger than
     * [BITMAP_MAX], placements beyond the per-second budget, and bitmaps that find no room
     * once [BITMAP_PAGES] extra pages exist return null.
     */
    @JvmStatic
    fun bitmap(b: PolyBitmap): Glyph? {
        // Keys are weak, so the entry goes when the bitmap is collected, but its texels stay in
        // the page.
        bitmaps[b]?.let { return it }
        if (b.width > BITMAP_MAX || b.height > BITMAP_MAX) return null
        // At most 128 new placements per second.
        val now = System.nanoTime()
        if (now - placedSince > 1_000_000_000L) {
            placedSince = now
            placed = 0
        }
        // Counts attempts in the window, including ones that then find no room. The window
        // restarts once more than a second has passed.
        placed++
        if (placed > 128) return null
        // Only bitmap() is capped at BITMAP_PAGES extra pages. A page it opens becomes the last
        // page, so glyphs are placed there too.
        val g = _pages.last().place(b)
            ?: (if (bitmapPages < BITMAP_PAGES) Page().also { _pages.add(it); bitmapPages++ }.place(b) else null)
            ?: return null
        bitmaps[b] = g
        return g
    }

    private fun place(r: Raster): Glyph? {
        // A colour raster goes through the RGBA path with its bleed rim, so it reserves a wider edge.
        val bleed = if (r.color) 2 else PAD
        // Rejects what alloc could never fit, even on a fresh shelf. A colour raster takes w + 2
        // rim texels plus PAD on each side, so w + 4 must not exceed SIZE.
        if (r.w <= 0 || r.h <= 0 || r.w + bleed * 2 > SIZE || r.h + bleed * 2 > SIZE) return null
        return _pages.last().place(r) ?: Page().also { _pages.add(it) }.place(r)
    }

    private const val BITMAP_MAX = 256

    class Page {
        @JvmField
        val pixels = IntArray(SIZE * SIZE)
        var version = 1
            private set
        private val rowVersions = IntArray(SIZE) // version at each row's last write
        /**
         * 4 = pad + white square + pad. rowH starts at the white square's height, so the first shelf
         * shares its row.
         */
        private var penX = PAD + WHITE + PAD // textured glyphs start after the white square
        private var penY = PAD
        private var rowH = WHITE

        init {
            for (y in 0 until WHITE) for (x in 0 until WHITE) pixels[(PAD + y) * SIZE + PAD + x] = -1
            // Marks the white square's rows 1..2 at version 1, so dirtyRows(0) on a fresh page
            // reports them.
            java.util.Arrays.fill(rowVersions, 1, PAD + WHITE, 1)
            revision++
        }

        /** Rows written after version [since]; returns that dirty Y range (inclusive). */
        fun dirtyRows(since: Int): IntRange {
            var first = -1
            var last = -1
            for (y in 0 until SIZE) if (rowVersions[y] > since) {
                if (first < 0) first = y
                last = y
            }
            // Clean rows between the first and last dirty row are included; writes to rows 5 and
            // 900 give 5..900.
            return if (first < 0) IntRange.EMPTY else IntRange(first, last)
        }

        private fun alloc(w: Int, h: Int): Int {
            var x = penX
            var y = penY
            var row = rowH
            // Shelf packing: wrap to a new row below the tallest entry of the current one. Space
            // is never freed, and only the last page gets new placements.
            if (x + w + PAD > SIZE) {
                x = PAD
                y += row + PAD
                row = 0
            }
            if (y + h + PAD > SIZE) return -1
            penX = x + w + PAD
            penY = y
            rowH = max(row, h)
            version++
            revision++
            java.util.Arrays.fill(rowVersions, y, y + h, version)
            // Packs x into the high 16 bits and y into the low. Both stay below SIZE, so the
            // result is never negative and -1 can mean "full".
            return (x shl 16) or y
        }

        /** Alpha coverage as white-in-alpha texels. A colour raster routes to the RGBA [place] overload instead. */
        internal fun place(r: Raster): Glyph? {
            if (r.color) return place(PolyBitmap(r.w, r.h, r.coverage), r.offX, r.offY, color = true)
            val at = alloc(r.w, r.h)
            if (at < 0) return null
            val px = at ushr 16
            val py = at and 0xFFFF
            for (y in 0 until r.h) for (x in 0 until r.w) {
                val a = r.coverage[y * r.w + x].toInt() and 0xFF
                pixels[(py + y) * SIZE + px + x] = (a shl 24) or 0xFFFFFF
            }
            // UVs are texel edges: a glyph 10 texels wide at x 4 spans 4/1024..14/1024.
            return Glyph(this, r.offX, r.offY, r.w, r.h, px.toFloat() / SIZE, py.toFloat() / SIZE, (px + r.w).toFloat() / SIZE, (py + r.h).toFloat() / SIZE)
        }

        /** RGBA bytes, with a clamped one-texel rim. */
        internal fun place(b: PolyBitmap, offX: Int = 0, offY: Int = 0, color: Boolean = false): Glyph? {
            val w = b.width
            val h = b.height
            val at = alloc(w + 2, h + 2)
            if (at < 0) return null
            // Skips the rim, so the UVs cover only the bitmap's own texels.
            val px = (at ushr 16) + 1
            val py = (at and 0xFFFF) + 1
            val src = b.pixels
            for (y in -1..h) for (x in -1..w) {
                // Clamping repeats the edge texels into the rim, so filtered sampling at the
                // sprite edge doesn't pick up a neighbour.
                val sx = x.coerceIn(0, w - 1)
                val sy = y.coerceIn(0, h - 1)
                val i = (sy * w + sx) * 4
                // Source bytes are R, G, B, A. The int holds A in the top byte and R in the
                // bottom.
                pixels[(py + y) * SIZE + px + x] =
                    ((src[i + 3].toInt() and 0xFF) shl 24) or
                        ((src[i + 2].toInt() and 0xFF) shl 16) or
                        ((src[i + 1].toInt() and 0xFF) shl 8) or (src[i].toInt() and 0xFF)
            }
            return Glyph(
                this, offX, offY, w, h,
                px.toFloat() / SIZE, py.toFloat() / SIZE,
                (px + w).toFloat() / SIZE, (py + h).toFloat() / SIZE,
                color,
            )
        }
    }

    // Keyed by (face, bucket, glyph slot): rasterizing a glyph is the expensive part of a cold run.
    private data class RasterKey(val face: Face, val bucket: Int, val slot: Int)
    private val prerastered = ConcurrentHashMap<RasterKey, Raster>()
    private val rasters = HashMap<RasterKey, Raster>()
    /** Set once the prerastered cache is dropped; later [prerasterize] calls do nothing. */
    @Volatile
    private var prerasterDropped = false

    /** Hook observing each rasterization-cache miss. */
    @JvmStatic
    var recorder: ((Face, Int, Int, Int) -> Unit)? = null
}
