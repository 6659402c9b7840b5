package androidx.compose.ui.graphics.platform

/**
 * Makes the platform side of graphics layers.
 */
abstract class PlatformGraphicsContext {
    abstract fun createPlatformGraphicsLayer(): PlatformGraphicsLayer
}
