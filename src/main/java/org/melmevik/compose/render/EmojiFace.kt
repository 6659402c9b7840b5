/*
 * Parses an OpenType font or the first font of a collection from a ByteBuffer, and serves colour
 * emoji glyphs through PolyGlyphPage.Face. The constructor indexes the table directory once. After
 * that, every lookup reads fields straight from the buffer by absolute offset and keeps no other
 * mutable state. glyph maps code points through a format 12 cmap. pair resolves regional indicator
 * pairs through a flag map built on first use. raster picks sbix, CBDT or COLR by which tables
 * exist. Bitmaps are decoded as PNG, box-filtered to size and returned as straight-alpha RGBA.
 * COLR layers are drawn by a second outline face, tinted from CPAL and blended.
 */
package org.melmevik.compose.render

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Reads colour emoji for a [PolyGlyphPage]. Three storages are understood:
 * `sbix` (Apple), `CBDT` (Google) and COLR-paint, tried in that order.
 *
 * The bitmap strike chosen is the smallest one at least as large as the pixel
 * size, falling back to the largest, so bitmaps are usually scaled down.
 *
 * COLR fonts are drawn by rasterising each layer with the outline
 * [PolyGlyphPage.Face] and tinting the result from `CPAL`.
 */
class EmojiFace(
    private val font: ByteBuffer,
    outlines: ((ByteArray) -> PolyGlyphPage.Face)? = null,
) : PolyGlyphPage.Face {
    /**
     * Maps each table tag to its absolute offset. The tag plus ".length" maps to the table's byte
     * length, so both share one map.
     */
    private val tables = HashMap<String, Int>()
    private val unitsPerEm: Int
    /**
     * Number of long metrics in hmtx; glyphs at or past it reuse the last record's advance.
     */
    private val metricCount: Int
    private val glyphCount: Int
    /**
     * Absolute offset of the format 12 cmap subtable that glyph searches.
     */
    private val cmap: Int
    /**
     * Outline face built over a full copy of the font, used only to rasterise COLR layers.
     */
    private val layers: PolyGlyphPage.Face?

    init {
        // A collection begins with the tag ttcf and holds its first font's directory offset at
        // byte 12, so only that face is read; a single font's directory starts at 0.
        val dir = if (tag(0) == "ttcf") u32(12) else 0
        val count = u16(dir + 4)
        for (index in 0 until count) {
            // Table records are 16 bytes after the 12-byte directory header: tag, checksum,
            // offset, length.
            val entry = dir + 12 + index * 16
            tables[tag(entry)] = u32(entry + 8)
            tables["${tag(entry)}.length"] = u32(entry + 12)
        }
        unitsPerEm = u16(table("head") + 18)
        metricCount = u16(table("hhea") + 34)
        glyphCount = u16(table("maxp") + 4)

        val map = table("cmap")
        // Encoding records are 8 bytes, with a 32-bit offset relative to the cmap start at +4. The
        // first subtable whose format is 12 wins, whatever its platform.
        val records = (0 until u16(map + 2)).map { map + u32(map + 8 + it * 8) }
        cmap = records.firstOrNull { u16(it) == 12 } ?: error("no format 12 cmap")
        layers = if ("COLR" in tables && outlines != null) {
            // Absolute bulk get copies from index 0 up to capacity without moving the buffer's
            // position.
            val bytes = ByteArray(font.capacity())
            font.get(0, bytes)
            outlines(bytes)
        } else null
        require("sbix" in tables || "CBDT" in tables || layers != null) { "no supported colour table" }
    }

    /**
     * Binary search over sequential map groups of 12 bytes each: start code, end code, start
     * glyph. Example: a group 0x1F600..0x1F64F starting at glyph 500 maps 0x1F602 to 502.
     */
    override fun glyph(codepoint: Int): Int {
        var lo = 0
        var hi = u32(cmap + 12) - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val group = cmap + 16 + mid * 12
            when {
                codepoint < u32(group) -> hi = mid - 1
                codepoint > u32(group + 4) -> lo = mid + 1
                else -> return u32(group + 8) + codepoint - u32(group)
            }
        }
        // Unmapped code points give glyph 0.
        return 0
    }

    // Nation flags have no single code point, they are two regional
    // indicators. Their glyphs are found through the `post` glyph names and
    // the ligatures of the GSUB table.
    override fun pair(first: Int, second: Int): Int =
        if (first in REGIONAL && second in REGIONAL) (flags[flagKey(first, second)] ?: 0) else 0

    /**
     * Built on first use. GSUB entries replace post entries with the same key because they are
     * added last. Any exception while parsing leaves an empty map, so pair then returns 0.
     */
    private val flags: Map<Int, Int> by lazy { runCatching { postFlags() + gsubFlags() }.getOrElse { emptyMap() } }

    /**
     * Packs two indicators into 0..675. Example: U+1F1FA and U+1F1F8, the letters U and S, give
     * 20*26+18 = 538.
     */
    private fun flagKey(first: Int, second: Int): Int =
        (first - REGIONAL.first) * 26 + second - REGIONAL.first

    // Key of a two-letter region code, as the pair of its regional indicators.
    private fun regionKey(region: String): Int =
        flagKey(REGIONAL.first + (region[0] - 'A'), REGIONAL.first + (region[1] - 'A'))

    private fun postFlags(): Map<Int, Int> {
        val post = tables["post"] ?: return emptyMap()
        // Only post version 2.0 carries per-glyph name indices and the string pool parsed below.
        if (u32(post) != 0x00020000) return emptyMap()

        // The glyph count sits at +32, 16-bit name indices start at +34, and the length-prefixed
        // strings follow them until the table ends.
        val glyphs = u16(post + 32)
        val extra = ArrayList<String>()
        val end = post + tables.getValue("post.length")
        var at = post + 34 + glyphs * 2
        while (at < end) {
            val length = u8(at)
            extra += String(CharArray(length) { u8(at + 1 + it).toChar() })
            at += 1 + length
        }

        val flags = HashMap<Int, Int>()
        for (id in 0 until glyphs) {
            val index = u16(post + 34 + id * 2)
            // Indices below 258 give a negative list position, which getOrNull turns into null, so
            // only custom names are considered.
            val name = extra.getOrNull(index - STANDARD_MAC_NAMES) ?: continue
            // A name such as u1F1FA_u1F1F8 yields two hex code points.
            val match = FLAG_NAME.matchEntire(name) ?: continue
            flags[flagKey(match.groupValues[1].toInt(16), match.groupValues[2].toInt(16))] = id
        }
        // Regions that fly another country's flag reuse that country's glyph.
        for ((code, other) in FLAG_ALIASES) {
            // An alias is skipped when the country it borrows from has no glyph.
            flags[regionKey(code)] = flags[regionKey(other)] ?: continue
        }
        return flags
    }

    private fun gsubFlags(): Map<Int, Int> {
        val gsub = tables["GSUB"] ?: return emptyMap()
        // Reverse map from an indicator's glyph ID to its code point. Indicators the cmap lacks
        // map to glyph 0 and are dropped.
        val regional = REGIONAL.associateBy { glyph(it) }.filterKeys { it != 0 }
        val flags = HashMap<Int, Int>()

        // The LookupList offset sits at +8 of the GSUB header. Each lookup holds its type at 0,
        // subtable count at +4 and subtable offsets from +6.
        val lookupList = gsub + u16(gsub + 8)
        for (index in 0 until u16(lookupList)) {
            val lookup = lookupList + u16(lookupList + 2 + index * 2)
            for (sub in 0 until u16(lookup + 4)) {
                var table = lookup + u16(lookup + 6 + sub * 2)
                var kind = u16(lookup)

                // Extension lookups hold the real subtable behind a 32-bit offset.
                if (kind == EXTENSION) {
                    // An extension subtable stores the real lookup type at +2 and a 32-bit offset,
                    // relative to itself, at +4.
                    kind = u16(table + 2)
                    table += u32(table + 4)
                }
                if (kind != LIGATURE) continue

                // In a ligature subtable, the coverage offset is at +2 and the set offsets start
                // at +6. The n-th covered glyph owns the n-th ligature set.
                coverage(table + u16(table + 2)).forEachIndexed { position, first ->
                    val firstFlag = regional[first] ?: return@forEachIndexed
                    val set = table + u16(table + 6 + position * 2)
                    for (entry in 0 until u16(set)) {
                        // A ligature holds its output glyph at 0, its component count at +2 and
                        // the components after the first from +4. Only two-component ligatures of
                        // two indicators are kept.
                        val ligature = set + u16(set + 2 + entry * 2)
                        val secondFlag = regional[u16(ligature + 4)] ?: continue
                        if (u16(ligature + 2) != 2) continue
                        flags[flagKey(firstFlag, secondFlag)] = u16(ligature)
                    }
                }
            }
        }
        return flags
    }

    // Coverage lists the glyphs a rule applies to, in either of the two layouts
    // the specification allows, and ligature sets are written in the same order.
    private fun coverage(at: Int): List<Int> =
        if (u16(at) == 1) (0 until u16(at + 2)).map { u16(at + 4 + it * 2) }
        else (0 until u16(at + 2)).flatMap { range ->
            val base = at + 4 + range * 6
            (u16(base)..u16(base + 2)).toList()
        }

    /**
     * hmtx records are 4 bytes, advance first. The result is in ems: for example, 2550 units over
     * 2048 gives about 1.245.
     */
    override fun advance(glyph: Int): Float =
        u16(table("hmtx") + minOf(glyph, metricCount - 1) * 4) / unitsPerEm.toFloat()

    /**
     * The storage is chosen only by which tables exist, not by whether this glyph is in it.
     * Exceptions from bad offsets or missing tables become null.
     */
    override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? = runCatching {
        when {
            "sbix" in tables -> sbix(glyph, pixelSize)
            "CBDT" in tables -> cbdt(glyph, pixelSize)
            else -> colr(glyph, pixelSize)
        }
    }.getOrNull()

    private fun sbix(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val sbix = table("sbix")
        // Strike offsets start at +8 of sbix. Strikes are sorted by their 16-bit ppem so the first
        // one reaching pixelSize is the nearest larger.
        val strikes = (0 until u32(sbix + 4))
            .map { sbix + u32(sbix + 8 + it * 4) }.sortedBy { u16(it) }
        // Example: strikes of 20, 40, 64 and 160 with pixelSize 44 choose 64; a pixelSize of 200
        // falls back to 160.
        val strike = strikes.firstOrNull { u16(it) >= pixelSize } ?: strikes.last()

        var id = glyph
        // Two passes allow one dupe redirect to another glyph's record. A second dupe ends in
        // null.
        repeat(2) {
            val start = u32(strike + 4 + id * 4)
            // Data offsets run from +4 of the strike, one per glyph plus one. A record's length is
            // the gap to the next offset, minus its 8-byte header of origin x, origin y and
            // graphic type.
            val size = u32(strike + 8 + id * 4) - start - 8
            if (size <= 0 || id >= glyphCount) return null
            val at = strike + start
            when (tag(at + 4)) {
                "dupe" -> id = u16(at + 8)
                "png " -> return image(at + 8, size, pixelSize / u16(strike), s16(at), s16(at + 2), above = true)
                else -> return null // other image formats are not decoded
            }
        }
        return null
    }

    private fun cbdt(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val cblc = table("CBLC")
        // BitmapSize records are 48 bytes from +8 of CBLC; the byte at +45 is the vertical ppem.
        val sizes = (0 until u32(cblc + 4)).map { cblc + 8 + it * 48 }.sortedBy { u8(it + 45) }
        val size = sizes.firstOrNull { u8(it + 45) >= pixelSize } ?: sizes.last()

        // The subtable array offset is at 0 of the size record and the subtable count at +8. Each
        // array entry gives a first glyph, a last glyph and an offset relative to the array.
        val array = cblc + u32(size)
        val count = u32(size + 8)
        for (index in 0 until count) {
            val entry = array + index * 8
            if (glyph !in u16(entry)..u16(entry + 2)) continue

            val sub = array + u32(entry + 4)
            // Only index format 1 with image format 17 (small metrics, PNG data)
            // is read.
            if (u16(sub) != 1 || u16(sub + 2) != 17) return null
            // Format 1 stores a 32-bit data offset per glyph from +8. Equal neighbouring offsets
            // mean the glyph has no image.
            val offsets = sub + 8 + (glyph - u16(entry)) * 4
            if (u32(offsets) == u32(offsets + 4)) return null

            // Format 17 data starts with 5 bytes of small metrics (bearing x and y are signed
            // bytes at +2 and +3), then a 32-bit length at +5, then PNG bytes at +9.
            val at = table("CBDT") + u32(sub + 4) + u32(offsets)
            val ppem = u8(size + 45).toFloat()
            return image(at + 9, u32(at + 5), pixelSize / ppem, font.get(at + 2).toInt(), font.get(at + 3).toInt(), above = false)
        }
        return null
    }

    /** `x`/`y` place the bitmap in font pixels; with `above`, `y` is its bottom edge. */
    private fun image(at: Int, size: Int, scale: Float, x: Int, y: Int, above: Boolean): PolyGlyphPage.Raster? {
        val png = ByteArray(size).also { font.get(at, it) }
        val bitmap = PolyBitmap.decode(png) ?: return null

        // Example: a 160-pixel bitmap from a 160 ppem strike at pixelSize 40 has scale 0.25 and
        // becomes 40 by 40.
        val w = max(1, (bitmap.width * scale).roundToInt())
        val h = max(1, (bitmap.height * scale).roundToInt())
        // offY counts down from the baseline to the top edge. In sbix, y is the bottom edge, so
        // the height is added; in CBDT, y is already the top edge's height above the baseline.
        val offY = -((y + if (above) bitmap.height else 0) * scale).roundToInt()
        return PolyGlyphPage.Raster(
            (x * scale).roundToInt(), offY, w, h, scaled(bitmap, w, h), color = true,
        )
    }

    private fun colr(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val layers = layers ?: return null
        val colr = table("COLR")
        // COLR keeps base-record count at +2, base-record offset at +4 and layer-record offset at
        // +8. Base records are 6 bytes (glyph, first layer, layer count) and must be sorted by
        // glyph for this search.
        val base = colr + u32(colr + 4)
        var lo = 0
        var hi = u16(colr + 2) - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val id = u16(base + mid * 6)
            when {
                id < glyph -> lo = mid + 1
                id > glyph -> hi = mid - 1
                else -> {
                    val first = colr + u32(colr + 8) + u16(base + mid * 6 + 2) * 4
                    // Layers the outline face cannot rasterise are dropped, and each kept raster
                    // is paired with its palette index.
                    return (0 until u16(base + mid * 6 + 4)).mapNotNull { index ->
                        layers.raster(u16(first + index * 4), pixelSize)?.let { it to u16(first + index * 4 + 2) }
                    }.composite()
                }
            }
        }
        return null
    }

    /** Layers arrive back to front, bottom first, which is the order to lay them. */
    private fun List<Pair<PolyGlyphPage.Raster, Int>>.composite(): PolyGlyphPage.Raster? {
        if (isEmpty()) return null
        val left = minOf { it.first.offX }
        val top = minOf { it.first.offY }
        // The output covers the union of all layer boxes. Example: boxes at offX -2 width 10 and
        // offX 1 width 12 give left -2 and width 15.
        val width = maxOf { it.first.offX + it.first.w } - left
        val height = maxOf { it.first.offY + it.first.h } - top

        // Layers are blended over each other premultiplied, then converted to
        // straight alpha.
        val out = FloatArray(width * height * 4)
        val cpal = table("CPAL")
        // The colour records offset is at +8 of CPAL, and the first palette's starting index is at
        // +12, so only palette 0 is used.
        val colours = cpal + u32(cpal + 8) + u16(cpal + 12) * 4
        for ((layer, palette) in this) {
            // Colour records are stored blue, green, red, alpha, hence the byte offsets.
            val red = if (palette == FOREGROUND) 1f else u8(colours + palette * 4 + 2) / 255f
            val green = if (palette == FOREGROUND) 1f else u8(colours + palette * 4 + 1) / 255f
            val blue = if (palette == FOREGROUND) 1f else u8(colours + palette * 4) / 255f
            val alpha = if (palette == FOREGROUND) 1f else u8(colours + palette * 4 + 3) / 255f
            for (y in 0 until layer.h) for (x in 0 until layer.w) {
                val coverage = (layer.coverage[y * layer.w + x].toInt() and 0xFF) / 255f * alpha
                val at = ((y + layer.offY - top) * width + x + layer.offX - left) * 4
                // Premultiplied source over: red 1 at coverage 0.5 over an existing 0.2 gives 0.5
                // + 0.1 = 0.6.
                out[at] = red * coverage + out[at] * (1 - coverage)
                out[at + 1] = green * coverage + out[at + 1] * (1 - coverage)
                out[at + 2] = blue * coverage + out[at + 2] * (1 - coverage)
                out[at + 3] = coverage + out[at + 3] * (1 - coverage)
            }
        }
        return PolyGlyphPage.Raster(left, top, width, height, straight(out), color = true)
    }

    /**
     * Throws IllegalStateException; inside raster this becomes null, and in the constructor it
     * fails construction.
     */
    private fun table(name: String): Int =
        tables[name] ?: error("no $name table")

    private fun tag(at: Int) = String(CharArray(4) { (font.get(at + it).toInt() and 0xFF).toChar() })
    private fun u8(at: Int) = font.get(at).toInt() and 0xFF
    private fun u16(at: Int) = font.getShort(at).toInt() and 0xFFFF
    private fun s16(at: Int) = font.getShort(at).toInt()
    /**
     * Returns the field as a signed Int, which is also the type ByteBuffer indices take.
     */
    private fun u32(at: Int) = font.getInt(at)

    companion object {
        // GSUB lookup type 7 is the extension type and type 4 the ligature type.
        private const val EXTENSION = 7

        // Palette index that stands for the text's foreground colour, drawn as white.
        private const val FOREGROUND = 0xFFFF
        private const val LIGATURE = 4

        // The first 258 selectors of the 'post' table name the standard Macintosh
        // order rather than carrying a string of their own.
        private const val STANDARD_MAC_NAMES = 258

        // The 26 regional indicators, standing for A to Z.
        private val REGIONAL = 0x1F1E6..0x1F1FF

        // Regions mapped to the country whose flag they share.
        private val FLAG_ALIASES = mapOf("BV" to "NO", "SJ" to "NO", "HM" to "AU", "MF" to "FR", "UM" to "US")

        private val FLAG_NAME = Regex("u(1F1[EF][0-9A-F])_u(1F1[EF][0-9A-F])")

        // Box filter: each output pixel averages the block of source pixels that maps to it, never
        // fewer than one. Colour is weighted by alpha so that transparent pixels add no colour.
        // Example: scaling 160 to 40 makes output x 3 cover source 12 to 15.
        private fun scaled(image: PolyBitmap, w: Int, h: Int): ByteArray {
            val out = FloatArray(w * h * 4)
            for (y in 0 until h) for (x in 0 until w) {
                val x0 = x * image.width / w
                val y0 = y * image.height / h
                val x1 = max((x + 1) * image.width / w, x0 + 1)
                val y1 = max((y + 1) * image.height / h, y0 + 1)
                val at = (y * w + x) * 4
                for (sy in y0 until y1) for (sx in x0 until x1) {
                    val from = (sy * image.width + sx) * 4
                    val alpha = (image.pixels[from + 3].toInt() and 0xFF) / 255f
                    for (channel in 0 until 3) {
                        out[at + channel] += (image.pixels[from + channel].toInt() and 0xFF) / 255f * alpha
                    }
                    out[at + 3] += alpha
                }
                // Divides by the block's pixel count, so colour and alpha stay premultiplied
                // averages until straight runs.
                val n = (x1 - x0) * (y1 - y0)
                for (channel in 0 until 4) out[at + channel] /= n
            }
            return straight(out)
        }

        /** Converts premultiplied RGBA floats to straight-alpha bytes. */
        private fun straight(premultiplied: FloatArray) = ByteArray(premultiplied.size) { channel ->
            val alpha = premultiplied[channel or 3]
            val value = when {
                (channel and 3) == 3 -> alpha
                alpha > 0f -> premultiplied[channel] / alpha
                else -> 0f
            }
            (value.coerceIn(0f, 1f) * 255f).roundToInt().toByte()
        }

        /** Locates the platform's colour emoji font, if it is installed. */
        private fun systemFont(): File? {
            val os = System.getProperty("os.name")!!
            return when {
                os.startsWith("Mac") ->
                    File("/System/Library/Fonts/Apple Color Emoji.ttc")
                // Platforms other than Mac and Windows search /usr/share/fonts up to four levels
                // deep for the file by name.
                !os.startsWith("Windows") ->
                    File("/usr/share/fonts")
                        .walkTopDown().maxDepth(4).firstOrNull { it.name == "NotoColorEmoji.ttf" }
                else -> File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts\\seguiemj.ttf")
            }?.takeIf { it.isFile }
        }

        @JvmStatic
        fun system(outlines: (ByteArray) -> PolyGlyphPage.Face): EmojiFace? {
            val file = systemFont() ?: return null
            // Maps the file read-only. The mapping stays valid after use closes the channel.
            val mapped = FileChannel.open(file.toPath(), StandardOpenOption.READ).use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, it.size())
            }
            return EmojiFace(mapped, outlines)
        }
    }
}
