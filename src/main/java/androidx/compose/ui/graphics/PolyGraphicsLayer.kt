/*
 * Records a draw block into a RecordingCanvas and plays it back onto a PolyCanvas, applying
 * translation, rotation and scale around a pivot, alpha, a shadow and clipping. When the renderer
 * is a CapturingRenderer, the played-back output is split into segments and cached. Later draws
 * then append those segments instead of rerunning the recording, as long as the version, the
 * renderer state key and the tracked properties still match. Nested layers and dynamic ops are
 * kept as references that are rerun under their saved renderer state. A shared stack tracks the
 * capture in progress, so each child layer hands its output boundary to its parent.
 */
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.platform.PlatformGraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import org.melmevik.compose.backend.DynamicOp
import org.melmevik.compose.backend.PolyBlurEffect
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.RecordingCanvas
import org.melmevik.compose.backend.clipTo
import org.melmevik.compose.backend.imageBlur
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyShadow

class PolyGraphicsLayer : PlatformGraphicsLayer {
    var compositingStrategy: CompositingStrategy = CompositingStrategy.Auto
    var pivotOffset: Offset = Offset.Unspecified
    var alpha: Float = 1f
    var scaleX: Float = 1f
    var scaleY: Float = 1f
    var translationX: Float = 0f
    var translationY: Float = 0f
    var shadowElevation: Float = 0f
    var ambientShadowColor: Color = Color.Black
    var spotShadowColor: Color = Color.Black
    var blendMode: BlendMode = BlendMode.SrcOver
    var colorFilter: ColorFilter? = null
    var rotationX: Float = 0f
    var rotationY: Float = 0f
    var rotationZ: Float = 0f
    var cameraDistance: Float = DefaultCameraDistance
    var renderEffect: RenderEffect? = null

    private var left = 0f
    private var top = 0f
    private var size: IntSize = IntSize.Zero
    private var outline: Outline? = null
    private var clip = false

    private val recording = RecordingCanvas()
    private val drawScope = CanvasDrawScope()
    /**
     * Incremented by record and discardDisplayList, so any cache built before either call fails
     * the version check and is never replayed.
     */
    private var version = 0

    /**
     * True only while the scale differs from 1 and changed since the previous drawNow. For
     * example, scaleX going 1→1.2 gives true on that draw, then false if the next draw is still
     * 1.2.
     */
    private var animating = false
    private var lastScaleX = 1f
    private var lastScaleY = 1f

    /**
     * mark is the renderer position where the next captured segment starts. segs holds captured
     * pieces, ChildRef and DynamicRef entries in draw order.
     */
    private class Capture(var mark: Any) { val segs = ArrayList<Any>() }

    private class LayerCache(
        val version: Int,
        val props: List<Any?>,
        val key: Any,
        val segs: List<Any>,
    )
    /**
     * Both references pair something to rerun with the renderer state saved at the point it
     * appeared in the capture.
     */
    private class ChildRef(val layer: PolyGraphicsLayer, val state: Any)
    private class DynamicRef(val op: DynamicOp, val state: Any)

    private var cache: LayerCache? = null

    /**
     * Outsets are ignored, so drawing extent depends only on setBounds.
     */
    override fun setOutsets(left: Int, top: Int, right: Int, bottom: Int) {}

    override fun setBounds(topLeft: IntOffset, size: IntSize) {
        left = topLeft.x.toFloat(); top = topLeft.y.toFloat()
        this.size = size
    }

    fun setOutline(outline: Outline?, clip: Boolean) {
        this.outline = outline; this.clip = clip
    }

    override fun record(
        density: Density,
        layoutDirection: LayoutDirection,
        layer: GraphicsLayer,
        block: DrawScope.() -> Unit,
    ) {
        version++
        recording.ops.clear()
        val recordSize = this.size.toSize()
        // The shared drawScope's params are pointed at the recording canvas and layer size for the
        // block, then put back to their previous values.
        drawScope.drawParams.let { p ->
            val pDensity = p.density
            val pLayoutDirection = p.layoutDirection
            val pCanvas = p.canvas
            val pSize = p.size
            p.density = density
            p.layoutDirection = layoutDirection
            p.canvas = recording
            p.size = recordSize
            // The save/restore pair keeps transforms and clips made by the block from leaking past
            // the recorded ops.
            recording.save()
            drawScope.block()
            recording.restore()
            p.density = pDensity
            p.layoutDirection = pLayoutDirection
            p.canvas = pCanvas
            p.size = pSize
        }
    }

    override fun discardDisplayList() {
        version++
        cache = null
        recording.ops.clear()
    }

    /**
     * On a RecordingCanvas the layer is deferred as an op that calls drawNow when replayed. On a
     * PolyCanvas it draws immediately. Other canvases draw nothing.
     */
    override fun draw(canvas: Canvas) {
        when (canvas) {
            is RecordingCanvas -> canvas.polyOp { this.drawNow(it) }
            is PolyCanvas -> drawNow(canvas)
        }
    }

    internal fun drawNow(c: PolyCanvas) {
        animating = (scaleX != 1f || scaleY != 1f) && (scaleX != lastScaleX || scaleY != lastScaleY)
        lastScaleX = scaleX; lastScaleY = scaleY
        val r = c.renderer
        // Renderers that cannot capture get a plain live draw with no caching.
        if (r !is CapturingRenderer) { drawLive(c); return }
        // Register this layer as a child segment of the enclosing capture, if any
        val parent = capturing.lastOrNull()
        // The parent first takes the output since its mark as a segment, then a ChildRef with the
        // current state. Its mark is moved after this layer's output, so that output is not
        // captured twice.
        if (parent != null) {
            parent.segs.add(r.since(parent.mark))
            parent.segs.add(ChildRef(this, r.saveState()))
        }
        try {
            drawCached(c, r)
        } finally {
            if (parent != null) parent.mark = r.mark()
        }
    }

    private fun drawCached(c: PolyCanvas, r: CapturingRenderer) {
        // Alpha is applied here around the cached content. drawLive is called with layered=true so
        // it does not apply alpha a second time.
        if (alpha <= 0f) return
        if (alpha >= 1f) { drawCachedInLayer(c, r); return }
        c.renderer.saveLayerAlpha(alpha)
        try { drawCachedInLayer(c, r) } finally { c.renderer.restore() }
    }

    private fun drawCachedInLayer(c: PolyCanvas, r: CapturingRenderer) {
        val props = props()
        val hit = cache
        // Replay the cached segments when nothing affecting the output has changed
        if (hit != null && hit.version == version && r.sameState(hit.key) && hit.props == props &&
            hit.segs.all { it is ChildRef || it is DynamicRef || r.valid(it) }) {
            // Pushing null makes children drawn through ChildRef see no capture, so they do not
            // register segments while replaying.
            capturing.add(null)
            try {
                for (seg in hit.segs) when (seg) {
                    is ChildRef -> { val s = r.saveState(); try { r.restoreState(seg.state); seg.layer.drawNow(c) } finally { r.restoreState(s) } }
                    is DynamicRef -> { val s = r.saveState(); try { r.restoreState(seg.state); seg.op(c) } finally { r.restoreState(s) } }
                    else -> r.append(seg)
                }
            } finally { capturing.removeLast() }
            return
        }
        // The state key is taken before drawing, so a later replay only matches when the renderer
        // state at entry is the same.
        val key = r.stateKey()
        val cap = Capture(r.mark())
        capturing.add(cap)
        try { drawLive(c, layered = true) } finally { capturing.removeLast() }
        // Closes the trailing segment after the last child or dynamic op.
        cap.segs.add(r.since(cap.mark))
        cache = LayerCache(version, props, key, cap.segs)
    }

    /**
     * A change in any listed value forces a recapture. Fields not listed, such as rotationX,
     * blendMode or colorFilter, do not invalidate the cache.
     */
    private fun props(): List<Any?> = listOf(alpha, scaleX, scaleY, animating, translationX, rotationZ, translationY, left, top, size, outline, clip, shadowElevation, spotShadowColor, pivotOffset, renderEffect)

    private fun drawLive(c: PolyCanvas, layered: Boolean = false) {
        if (alpha <= 0f) return
        val r = c.renderer
        // In layered mode alpha was already applied by drawCached, so only a plain save is needed
        // to balance the restore below.
        if (alpha < 1f && !layered) r.saveLayerAlpha(alpha) else r.save()
        r.translate(left + translationX, top + translationY)
        if (scaleX != 1f || scaleY != 1f || rotationZ != 0f) {
            // The default pivot is the layer centre: size 100x40 gives (50, 20). Rotation and then
            // scale are applied about it.
            val pivot = if (pivotOffset.isUnspecified) Offset(size.width / 2f, size.height / 2f) else pivotOffset
            r.translate(pivot.x, pivot.y)
            if (rotationZ != 0f) r.rotate(rotationZ)
            if (scaleX != 1f || scaleY != 1f) {
                if (animating) r.animatedScale(scaleX, scaleY) else r.scale(scaleX, scaleY)
            }
            r.translate(-pivot.x, -pivot.y)
        }
        val o = outline
        // The shadow rectangle is shifted down by half the elevation and uses the spot color at a
        // quarter of its alpha. For example, elevation 8 shifts it by 4, and alpha 1 becomes 0.25.
        if (shadowElevation > 0f && o != null) {
            val b = o.bounds
            r.shadow(b.left, b.top + shadowElevation / 2f, b.right - b.left, b.bottom - b.top, radiusOf(o), PolyShadow(PolyColor(spotShadowColor.copy(alpha = spotShadowColor.alpha * 0.25f).toArgb()), shadowElevation, 0f, 0f, 0f))
        }
        // With no outline, the clip is the full layer bounds. A generic outline clips to its path,
        // and other outlines clip to a rounded rect.
        if (clip) when (o) {
            null -> r.clipRect(0f, 0f, size.width.toFloat(), size.height.toFloat())
            is Outline.Generic -> clipTo(r, o.path)
            else -> { val b = o.bounds; r.clipRRect(b.left, b.top, b.right - b.left, b.bottom - b.top, radiusOf(o)) }
        }
        val cap = capturing.lastOrNull()
        val cr = r as? CapturingRenderer
        val prevBlur = imageBlur
        // imageBlur takes this layer's blur sigma while its ops replay, otherwise keeps the
        // inherited value, and is always restored afterwards.
        imageBlur = (renderEffect?.platformRenderEffect as? PolyBlurEffect)?.sigma ?: prevBlur
        try {
            if (cap != null && cr != null) {
                // Dynamic ops are kept as separate segments so they are re-run on cache replay
                recording.replay(c) { op ->
                    cap.segs.add(cr.since(cap.mark)); cap.segs.add(DynamicRef(op, cr.saveState()))
                    try { op(c) } finally { cap.mark = cr.mark() }
                }
            } else recording.replay(c)
        } finally { imageBlur = prevBlur }
        r.restore()
    }

    /**
     * Only the top-left corner's x radius is used. Any non-rounded outline gives 0.
     */
    private fun radiusOf(o: Outline): Float = when (o) {
        is Outline.Rounded -> o.roundRect.topLeftCornerRadius.x
        else -> 0f
    }

    /**
     * This stack is shared by every instance, so nested layers see their enclosing layer's
     * capture.
     */
    private companion object {
        // Stack of captures in progress; a null entry marks a replay from cache
        val capturing = ArrayList<Capture?>()
    }
}
