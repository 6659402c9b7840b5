/*
 * Gives Compose a graphics context that hands out a fresh PolyGraphicsLayer each time a platform
 * layer is requested.
 */
package androidx.compose.ui.graphics

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.platform.PlatformGraphicsContext
import androidx.compose.ui.graphics.platform.PlatformGraphicsLayer

/**
 * Graphics context whose layers are backed by [PolyGraphicsLayer].
 */
@StabilityInferred(parameters = 0)
class SkiaGraphicsContext(
    measureDrawBounds: Boolean = false,
    snapshotCache: Boolean = true,
): PlatformGraphicsContext() {
  /**
   * Each call builds a new layer instance, and layers are not pooled here.
   */
  override fun createPlatformGraphicsLayer(): PlatformGraphicsLayer = PolyGraphicsLayer()
}
