package androidx.compose.ui.graphics

import org.melmevik.compose.backend.PolyBlurEffect

/** BlurEffect keeps its radius private. */
private val blurRadius = BlurEffect::class.java.getDeclaredField("radiusX").apply { isAccessible = true }

/**
 * The renderer's own form of this effect: a [PolyBlurEffect] for a [BlurEffect], whose sigma is
 * the blur radius; null for effects the renderer does not draw.
 */
val RenderEffect.platformRenderEffect: Any?
    get() = if (this is BlurEffect) PolyBlurEffect(blurRadius.getFloat(this)) else null
