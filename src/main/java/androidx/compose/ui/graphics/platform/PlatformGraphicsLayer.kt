package androidx.compose.ui.graphics.platform

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/**
 * The platform side of a [GraphicsLayer]: it keeps the layer's bounds and recorded drawing, and
 * draws them into a canvas.
 */
interface PlatformGraphicsLayer {
    fun setOutsets(left: Int, top: Int, right: Int, bottom: Int)

    fun setBounds(topLeft: IntOffset, size: IntSize)

    /** Records [block] as the layer's content, replacing what was recorded before. */
    fun record(
        density: Density,
        layoutDirection: LayoutDirection,
        layer: GraphicsLayer,
        block: DrawScope.() -> Unit,
    )

    fun discardDisplayList()

    fun draw(canvas: Canvas)
}
